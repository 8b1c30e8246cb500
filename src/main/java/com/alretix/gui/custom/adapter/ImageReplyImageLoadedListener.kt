/*
 * Listener for ImageLoaderManager that puts the loaded bitmap into an image holder's reply preview
 * image, as ImageReplyBitmapCallback does through Callback.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap

import com.alretix.core.image.ImageLoaderManager.OnImageLoaded

class ImageReplyImageLoadedListener internal constructor(
    private val holder: AdapterChatConversation.ImageACCVH
) : OnImageLoaded {
    override fun onLoaded(bitmap: Bitmap?) {
        holder.replyContentImageIv.setImageBitmap(bitmap)
    }
}
