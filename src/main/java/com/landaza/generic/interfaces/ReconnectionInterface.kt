/*
 * Called once for each tryReconnect: onSuccess after a new token is saved, otherwise onFailure.
 */
package com.landaza.generic.interfaces

/**
 * Result of ConnectionManager.tryReconnect.
 */
interface ReconnectionInterface {

    fun onSuccess()

    fun onFailure()

}
