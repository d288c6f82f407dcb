/*
 * Plugs the no-internet icon, title and message resources into the overridable properties of
 * RetryAndOrderBottomSheet.
 */
package com.landaza.generic.ui

import com.landaza.generic.R

class NoInternetBottomSheet : RetryAndOrderBottomSheet() {

    override var iconRes: Int = R.drawable.ic_no_internet

    override var titleRes: Int = R.string.networking_noInternet_title

    override var descriptionRes: Int = R.string.networking_noInternet_message
}
