package com.alretix.gui.activity.base

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base network status activity.
 */

abstract class BaseNetworkStatusActivity : AppCompatActivity(), NetworkStateReceiverListener {

    // region global variables
    private lateinit var networkStateReceiver : NetworkStateReceiver
    //endregion

    //region override methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is created here so that it exists before onResume registers it; the
        // lateinit field would throw if onResume ran first.
        startNetworkBroadcastReceiver(this)
    }

    override fun onResume() {
        registerNetworkBroadcastReceiver(this)
        super.onResume()
    }

    override fun onPause() {
        // unregisterReceiver throws if the receiver is not registered, so every pause relies on
        // the registration made in onResume.
        unregisterNetworkBroadcastReceiver(this)
        super.onPause()
    }
    // endregion

    //region private methods
    /**
     * Starts the broadcast receiver for the network status.
     *
     * @param currentContext The current activity context
     */
    private fun startNetworkBroadcastReceiver(currentContext: Context) {
        networkStateReceiver = NetworkStateReceiver()
        // The cast always holds, because this class implements NetworkStateReceiverListener and so
        // does every subclass.
        networkStateReceiver.addListener((currentContext as NetworkStateReceiverListener))
    }

    /**
     * Registers the broadcast receiver for the network status.
     *
     * @param currentContext The current activity context
     */
    private fun registerNetworkBroadcastReceiver(currentContext: Context) {
        currentContext.registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Unregisters the broadcast receiver for the network status.
     *
     * @param currentContext The current activity context
     */
    private fun unregisterNetworkBroadcastReceiver(currentContext: Context) {
        currentContext.unregisterReceiver(networkStateReceiver)
    }
    //endregion
}
