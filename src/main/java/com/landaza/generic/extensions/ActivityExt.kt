/*
 * Extension functions on FragmentActivity that build one of three error bottom sheets, set its
 * callbacks and flags, and show it through the support fragment manager, tagged with the sheet's
 * class name. The two retry variants differ only in the sheet class. Their visibility flags
 * default to hidden and the orders callback defaults to null.
 */
package com.landaza.generic.extensions

import android.support.v4.app.FragmentActivity

import com.landaza.generic.ui.NoInternetBottomSheet
import com.landaza.generic.ui.ServerErrorBottomSheet
import com.landaza.generic.ui.SimpleErrorBottomSheet

fun FragmentActivity.showNoInternetError(retry: () -> Unit, showEBilletsClick: (() -> Unit)? = null, showCancelButton: Boolean = false, showOrdersButton: Boolean = false) {
    val error = NoInternetBottomSheet()
    error.onRetryClick = retry
    // Passing null replaces the sheet's default empty lambda, so the orders button then only
    // dismisses the sheet.
    error.onShowEBilletsClick = showEBilletsClick
    error.shouldShowCancelButton = showCancelButton
    error.shouldShowOrdersButton = showOrdersButton
    // Each call creates and adds a new sheet, so repeated calls can stack several sheets under the
    // same tag.
    error.show(this.supportFragmentManager, "NoInternetBottomSheet")
}

fun FragmentActivity.showServerError(retry: () -> Unit, showEBilletsClick: (() -> Unit)? = null, showCancelButton: Boolean = false, showOrdersButton: Boolean = false) {
    val error = ServerErrorBottomSheet()
    error.onRetryClick = retry
    error.onShowEBilletsClick = showEBilletsClick
    error.shouldShowCancelButton = showCancelButton
    error.shouldShowOrdersButton = showOrdersButton
    error.show(this.supportFragmentManager, "ServerErrorBottomSheet")
}

fun FragmentActivity.showSimpleError(error: String) {
    val errorMessage = SimpleErrorBottomSheet()
    errorMessage.title = error
    errorMessage.show(this.supportFragmentManager, "SimpleErrorBottomSheet")
}
