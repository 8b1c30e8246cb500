package com.alretix.gui.main.chat

import com.alretix.core.utility.Callback

/**
 * Receives the Uri of a GIF committed by the keyboard and sends it down the same path as a GIF
 * picked by url: download, copy into GIF storage, confirm, send.
 */
class MediaSelectionCallback(val activity: ChatConversationActivity) : Callback<String> {
    override fun done(uri: String) {
        GifSelectedCallback(activity).done(uri)
    }
}
