/*
 * Puts a bitmap loaded by ImageLoaderManager into a video holder's main content image view; a null
 * bitmap clears it.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap

import com.alretix.core.image.ImageLoaderManager.OnImageLoaded

class VideoContentLoadedListener internal constructor(
    private val holder: AdapterChatConversation.VideoACCVH
) : OnImageLoaded {
    override fun onLoaded(bitmap: Bitmap?) {
        holder.contentIv.setImageBitmap(bitmap)
    }
}
