/*
 * Dialog button handler that closes the dialog, shows the download indicator and asks Logic to
 * download the message content. It keeps the activity, the message and the image view so that
 * ProcessOnMessageFirstDownloadCallback can repeat the click handling once the file is there.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface
import android.widget.ImageView

import com.alretix.core.Logic
import com.alretix.core.model.ChatMessageModel

class ProcessOnMessageFirstDownloadListener(val activity: ChatConversationActivity, val message: ChatMessageModel, val imageView: ImageView): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val logic = Logic.get(activity)
        activity.loadingDownloadFile(true)
        logic.downloadFile(this.message.content, ProcessOnMessageFirstDownloadCallback(this))
    }
}
