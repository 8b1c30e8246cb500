/*
 * Shows a bitmap delivered through Callback in a video holder's reply preview image; a null result
 * clears it.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap

import com.alretix.core.utility.Callback

internal class VideoReplyBitmapCallback(
    private val holder: AdapterChatConversation.VideoACCVH
) : Callback<Bitmap> {
    override fun done(result: Bitmap?) {
        holder.replyContentImageIv.setImageBitmap(result)
    }
}
