/*
 * Handles the result of the download that ImageShowInGalleryDownloadListener starts. It first
 * hides the download indicator. An empty first element of the pair counts as success, so the
 * message is refreshed in the chat UI and then opened in the gallery. Any other first element is
 * passed to errorGeneric as the error to show.
 */
package com.alretix.gui.main.chat

import androidx.core.util.Pair

import com.alretix.core.utility.Callback

class ImageShowInGalleryDownloadCallback(private val owner: ImageShowInGalleryDownloadListener): Callback<Pair<String, String>> {
    override fun done(result: Pair<String, String>) {
        owner.activity.loadingDownloadFile(false)
        if (result.first.isEmpty()) {
            owner.activity.uiUpdateMessage(owner.message, owner.message.idMessage)
            owner.activity.imageShowInGallery(owner.message)
        } else {
            owner.activity.errorGeneric(result.first)
        }
    }
}
