/*
 * Handles the download result for ProcessOnMessageFirstDownloadListener, turning off the download
 * indicator first. If the first element of the pair is empty, the message is refreshed in the UI.
 * The activity's click handling then runs again with the same message and image view. Otherwise
 * that element is shown through errorGeneric.
 */
package com.alretix.gui.main.chat

import androidx.core.util.Pair

import com.alretix.core.utility.Callback

class ProcessOnMessageFirstDownloadCallback(private val owner: ProcessOnMessageFirstDownloadListener): Callback<Pair<String, String>> {
    override fun done(result: Pair<String, String>) {
        owner.activity.loadingDownloadFile(false)
        if (result.first.isEmpty()) {
            owner.activity.uiUpdateMessage(owner.message, owner.message.idMessage)
            owner.activity.processOnMessageClickListener(owner.message, owner.imageView)
        } else {
            owner.activity.errorGeneric(result.first)
        }
    }
}
