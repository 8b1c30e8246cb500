package com.alretix.gui.activity.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.alretix.util.InternetChecker

/**
 * Receives CONNECTIVITY_ACTION and tells its listeners whether the device is connected. Only a
 * change from the last state told is passed on, so registering again (which redelivers the
 * sticky broadcast) does not repeat it.
 */
class NetworkStateReceiver : BroadcastReceiver() {

    private val listeners = LinkedHashSet<NetworkStateReceiverListener>()
    private var connected: Boolean? = null

    fun addListener(listener: NetworkStateReceiverListener) {
        listeners.add(listener)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        val nowConnected = InternetChecker.isAvailable(context)
                && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        if (nowConnected == connected) return
        connected = nowConnected
        for (listener in listeners.toList()) {
            if (nowConnected) listener.networkAvailable() else listener.networkUnavailable()
        }
    }
}
