/*
 * Puts a bitmap loaded by ImageLoaderManager into an image holder's main content view, leaving the
 * progress bar and download icon untouched.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap

import com.alretix.core.image.ImageLoaderManager.OnImageLoaded

class ImageContentLoadedListener internal constructor(
    private val holder: AdapterChatConversation.ImageACCVH
) : OnImageLoaded {
    override fun onLoaded(bitmap: Bitmap?) {
        holder.contentIv.setImageBitmap(bitmap)
    }
}
