/*
 * Listener for ImageLoaderManager that puts the loaded bitmap into an audio holder's reply preview
 * image, as AudioReplyBitmapCallback does through Callback.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap

import com.alretix.core.image.ImageLoaderManager.OnImageLoaded

class AudioReplyImageLoadedListener internal constructor(
    private val holder: AdapterChatConversation.AudioACCVH
) : OnImageLoaded {
    override fun onLoaded(bitmap: Bitmap?) {
        holder.replyContentImageIv.setImageBitmap(bitmap)
    }
}
