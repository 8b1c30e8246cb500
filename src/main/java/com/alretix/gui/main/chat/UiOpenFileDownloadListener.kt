/*
 * Dialog button handler that closes the dialog, shows the download indicator and asks Logic for
 * the message's archive by content and message id. It keeps no existing local file in play, and
 * UiOpenFileDownloadCallback finishes the flow.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

import com.alretix.core.Logic
import com.alretix.core.model.ChatMessageModel

class UiOpenFileDownloadListener(val activity: ChatConversationActivity, val realMessage: ChatMessageModel): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val logic = Logic.get(activity)
        activity.loadingDownloadFile(true)
        logic.downloadFileArchive(realMessage.content, realMessage.idMessage, UiOpenFileDownloadCallback(this))
    }
}
