/*
 * Broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.alretix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Sin acción
    }
}
