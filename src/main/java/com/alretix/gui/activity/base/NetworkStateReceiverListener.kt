package com.alretix.gui.activity.base

/**
 * Listener for the network status.
 */
interface NetworkStateReceiverListener {

    /**
     * Method called when the network is available.
     */
    fun networkAvailable()

    /**
     * Method called when the network is not available.
     */
    fun networkUnavailable()
}
