/*
 * Plays an audio message once its file has been fetched. When a dialog button is pressed, the
 * dialog closes, a loading state is shown, and the core logic downloads the message content with a
 * callback.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback

internal class PlayAudioClickListener(private val activity: ChatConversationActivity, private val message: ChatMessageModel) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()

        activity.loadingDownloadFile(true)

        Logic.get(activity).downloadFile(message.content, object : Callback<Pair<String, String>> {

            override fun done(pair: Pair<String, String>) {
                // The loading state is cleared before branching, so it ends on both success and
                // error.
                activity.loadingDownloadFile(false)

                // An empty first value means the download succeeded; otherwise it holds the error
                if (pair.first!!.length == 0) {
                    // The message row is redrawn first, then the audio plays.
                    activity.uiUpdateMessage(message, message.idMessage)
                    activity.uiPlayAudio(message)
                } else {
                    activity.errorGeneric(pair.first!!)
                }

            }
        })
    }
}
