package com.landaza.generic.interfaces

/**
 * Called on the main thread once a ticket is on disk.
 */
interface TicketDownloadCallback {

    fun done()

}
