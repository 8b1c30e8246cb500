/*
 * Handles the archive download result for UiOpenFileDownloadListener, turning off the download
 * indicator first. If the first element of the pair is empty, the message is refreshed in the UI
 * and its file is opened. Otherwise that element is passed to errorGeneric.
 */
package com.alretix.gui.main.chat

import androidx.core.util.Pair

import com.alretix.core.utility.Callback

class UiOpenFileDownloadCallback(private val owner: UiOpenFileDownloadListener): Callback<Pair<String, String>> {
    override fun done(result: Pair<String, String>) {
        owner.activity.loadingDownloadFile(false)
        if (result.first.isEmpty()) {
            owner.activity.uiUpdateMessage(owner.realMessage, owner.realMessage.idMessage)
            owner.activity.uiOpenFile(owner.realMessage)
        } else {
            owner.activity.errorGeneric(result.first)
        }
    }
}
