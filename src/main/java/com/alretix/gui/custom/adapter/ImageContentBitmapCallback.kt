/*
 * Callback that first hides the image holder's progress bar and then shows the delivered bitmap as
 * main content; unlike ImageCompleteLoadedListener it leaves the download icon as it is.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap
import android.view.View

import com.alretix.core.utility.Callback

internal class ImageContentBitmapCallback(
    private val holder: AdapterChatConversation.ImageACCVH
) : Callback<Bitmap> {
    override fun done(result: Bitmap?) {
        holder.loadingPbar.visibility = View.GONE
        holder.contentIv.setImageBitmap(result)
    }
}
