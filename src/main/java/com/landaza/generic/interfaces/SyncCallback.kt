package com.landaza.generic.interfaces

/**
 * Called once a synchronization has ended, whatever its status.
 */
interface SyncCallback {

    fun updateUI()

}
