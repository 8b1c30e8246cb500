/*
 * Like ImageFileCallback but for GIF messages: an empty first string in the result pair loads the
 * GIF file named by the message content straight into the content view through ImageLoaderManager,
 * while any other value shows the download icon instead. The progress bar is hidden in both
 * branches.
 */
package com.alretix.gui.custom.adapter

import android.view.View

import androidx.annotation.DrawableRes
import androidx.core.util.Pair

import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.image.ImageLoaderManager.OnGifLoaded
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback

internal class ImageGifCallback(
    private val message: ChatMessageModel,
    private val holder: AdapterChatConversation.ImageACCVH,
    @DrawableRes private val defaultImage: Int
) : Callback<Pair<String, String>> {
    override fun done(result: Pair<String, String>) {
        if (result.first!!.isEmpty()) {
            val file = FilesManager.withGifs().getFile(message.content)
            ImageLoaderManager(holder.itemView.context)
                .setDefaultImage(defaultImage)
                .loadGifInImageViewAsync(file.absolutePath, holder.contentIv, object : OnGifLoaded {
                    // isCompleted is not checked; the icons are hidden on every success report.
                    override fun onSuccess(isCompleted: Boolean) {
                        holder.downloadIv.visibility = View.GONE
                        holder.loadingPbar.visibility = View.GONE
                    }
                })
        } else {
            holder.downloadIv.visibility = View.VISIBLE
            holder.loadingPbar.visibility = View.GONE
        }
    }
}
