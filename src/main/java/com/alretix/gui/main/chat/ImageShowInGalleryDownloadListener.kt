/*
 * Dialog button handler that closes the dialog, turns on the activity's download indicator and
 * asks Logic to download the message content. It keeps the activity and message so that
 * ImageShowInGalleryDownloadCallback can use them, and that callback is the only place the
 * indicator is turned off.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

import com.alretix.core.Logic
import com.alretix.core.model.ChatMessageModel

class ImageShowInGalleryDownloadListener(val activity: ChatConversationActivity, val message: ChatMessageModel): DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val logic = Logic.get(activity)
        activity.loadingDownloadFile(true)
        logic.downloadFile(this.message.content, ImageShowInGalleryDownloadCallback(this))
    }
}
