/*
 * Dialog button handler that closes the dialog and deletes the given local file before it requests
 * the message's archive again. The new download is keyed by the message content and id. The
 * indicator is turned on here and turned off in UiOpenFileDeleteDownloadCallback, which opens the
 * freshly fetched file.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

import com.alretix.core.Logic
import com.alretix.core.model.ChatMessageModel

import java.io.File

class UiOpenFileDeleteDownloadListener(val activity: ChatConversationActivity, private val fFile: File, val realMessage: ChatMessageModel): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        fFile.delete()
        val logic = Logic.get(activity)
        activity.loadingDownloadFile(true)
        logic.downloadFileArchive(realMessage.content, realMessage.idMessage, UiOpenFileDeleteDownloadCallback(this))
    }
}
