/*
 * When ImageLoaderManager reports a loaded bitmap, shows it as the image message's main content
 * and hides both the progress bar and the download icon, so the holder looks finished.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap
import android.view.View

import com.alretix.core.image.ImageLoaderManager.OnImageLoaded

class ImageCompleteLoadedListener internal constructor(
    private val holder: AdapterChatConversation.ImageACCVH
) : OnImageLoaded {
    override fun onLoaded(bitmap: Bitmap?) {
        holder.contentIv.setImageBitmap(bitmap)
        holder.loadingPbar.visibility = View.GONE
        holder.downloadIv.visibility = View.GONE
    }
}
