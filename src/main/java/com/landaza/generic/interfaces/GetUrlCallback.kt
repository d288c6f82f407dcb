package com.landaza.generic.interfaces

/**
 * Answer of a URL directory lookup (DnsManager), on the main thread.
 */
interface GetUrlCallback {

    fun onUrlFound(url: String)

    fun onError(errorMessage: String)

}
