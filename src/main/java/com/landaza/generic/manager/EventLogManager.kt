/*
 * Writes each usage event as one info-level logcat line under the EventLog tag: a fixed event
 * name, followed for some events by a URL or origin.
 */
package com.landaza.generic.manager

import android.util.Log

/**
 * Usage events, one log line each.
 */
object EventLogManager {

    private const val TAG = "EventLog"

    fun logNewsTabTap() = log("tab.news")

    fun logOrdersTabTap() = log("tab.orders")

    fun logActivitiesTabTap() = log("tab.activities")

    fun logAccountTabTap() = log("tab.account")

    fun logBenefitsTabTap() = log("tab.benefits")

    fun logWorkCouncilWebsite(url: String) = log("work.council.website $url")

    /**
     * Null arguments print as the word null.
     */
    fun logWebViewOpening(comingFrom: String?, url: String?) = log("webview $comingFrom $url")

    private fun log(event: String) {
        Log.i(TAG, event)
    }
}
