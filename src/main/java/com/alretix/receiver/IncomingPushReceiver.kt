/*
 * Firebase messaging entry point. onNewToken passes a refreshed token to UpdateIdDeviceService,
 * but only while Logic holds a session. onMessageReceived reads the "ity_body" data field as JSON
 * and maps its action_type to a SealedPush. Known types are handed to PushProcessorAsyncTask, and
 * unknown ones are only logged. The task runs PushProcessor off the main thread and records any
 * exception in an error file.
 */
package com.alretix.receiver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.alretix.core.Logic
import com.alretix.core.files.GenericFileManager
import com.alretix.core.model.SealedPush
import com.alretix.service.UpdateIdDeviceService
import com.alretix.util.AppUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.TimeUtil

class IncomingPushReceiver : FirebaseMessagingService() {

    /**
     * Debug and error output appear only when AppUtil.isNetworkLogEnabled returns true.
     */
    private fun logDebug(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d("#Token", text)
        }
    }

    private fun logError(text: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.e("#Token", text)
        }
    }

    override fun onNewToken(token: String) {
        logDebug("onNewToken is $token")
        val context = this
        val logic = Logic.get(context)
        if (logic.session != null) {
            val intent = Intent(context, UpdateIdDeviceService::class.java)
            // UpdateIdDeviceService reads the token under this extra key.
            intent.putExtra("com.alretix.gui_paramToken", token)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        if (data.isEmpty().not()) {
            // A missing field becomes empty and the push is ignored.
            val stringPush = remoteMessage.data["ity_body"] ?: ""
            if (stringPush.isNotEmpty()) {
                logDebug("push: $stringPush")
                // parseString throws if the body is not valid JSON, asJsonObject throws if the
                // body is not an object, and asInt fails if action_type is absent or not numeric.
                val jsonPush = JsonParser.parseString(stringPush).asJsonObject
                val actionType = jsonPush.get("action_type").asInt
                // A null result means the code has no SealedPush match.
                val pushType = SealedPush.getByInt(actionType)
                if (pushType != null) {
                    val context = applicationContext
                    PushProcessorAsyncTask(context, stringPush, jsonPush, pushType).execute()
                } else {
                    logDebug("ACTION TYPE NO VALIDO: $actionType")
                }
            }
        }
    }

    /**
     * doInBackground returns an empty string on success and the exception text on failure;
     * onPostExecute then runs on the main thread with that value.
     */
    private class PushProcessorAsyncTask constructor(private val context: Context, private val sJsonPush: String, private val jsonPush: JsonObject, private val pushType: SealedPush) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String {
            return try {
                PushProcessor(context, sJsonPush).process(jsonPush, pushType)
                ""
            } catch (e: Exception) {
                e.toString()
            }
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (result.isNotEmpty()) {
                // The error file is written only if WRITE_EXTERNAL_STORAGE is granted; otherwise
                // the failure is not recorded.
                val checker = PermissionUtil.Checker(context).addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (checker.isPermissionsGranted) {
                    val now = TimeUtil.now()
                    // The current time in the file name gives each failure its own file, holding
                    // the raw push and the exception text.
                    GenericFileManager.errorWriteLine("error_by_push_$now", "$sJsonPush\n$result")
                }
            }
        }
    }
}
