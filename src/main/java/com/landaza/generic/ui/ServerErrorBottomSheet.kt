/*
 * Plugs the server-error icon and the dns_missing_url title and message resources into the
 * overridable properties of RetryAndOrderBottomSheet.
 */
package com.landaza.generic.ui

import com.landaza.generic.R

class ServerErrorBottomSheet : RetryAndOrderBottomSheet() {

    override var iconRes: Int = R.drawable.ic_server_error

    override var titleRes: Int = R.string.dns_missing_url_title

    override var descriptionRes: Int = R.string.dns_missing_url_message
}
