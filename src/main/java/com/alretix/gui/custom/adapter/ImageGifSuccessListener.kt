/*
 * Hides the download icon and progress bar of an image holder whenever a GIF load reports success,
 * whatever isCompleted says.
 */
package com.alretix.gui.custom.adapter

import android.view.View

import com.alretix.core.image.ImageLoaderManager.OnGifLoaded

class ImageGifSuccessListener internal constructor(
    private val holder: AdapterChatConversation.ImageACCVH
) : OnGifLoaded {
    override fun onSuccess(isCompleted: Boolean) {
        holder.downloadIv.visibility = View.GONE
        holder.loadingPbar.visibility = View.GONE
    }
}
