/*
 * Decides how an image message holder looks once a Pair of strings arrives. When the first string
 * is empty, it looks up the file named by the message content in FilesManager's image store and
 * loads it asynchronously with ImageLoaderManager, falling back to a stock photo icon if no bitmap
 * comes back. Otherwise it shows that icon with the download icon visible. Either way the progress
 * bar ends hidden.
 */
package com.alretix.gui.custom.adapter

import android.graphics.Bitmap
import android.view.View

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.util.Pair

import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.image.ImageLoaderManager.OnImageLoaded
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R

internal class ImageFileCallback(
    private val conversation: AdapterChatConversation,
    private val message: ChatMessageModel,
    private val holder: AdapterChatConversation.ImageACCVH,
    @DrawableRes private val defaultImage: Int
) : Callback<Pair<String, String>> {
    override fun done(result: Pair<String, String>) {
        // The !! throws NullPointerException if first is null; the second string of the pair is
        // never read.
        if (result.first!!.isEmpty()) {
            FilesManager.images("")
                .getFile(message.content)
                .also { file ->
                    ImageLoaderManager(holder.itemView.context)
                        .setDefaultImage(defaultImage)
                        .setSource(file.absolutePath)
                        .loadImageAsync(object : OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                if (bitmap != null)
                                    holder.contentIv.setImageBitmap(bitmap)
                                else {
                                    holder.contentIv.setImageDrawable(
                                        AppCompatResources.getDrawable(conversation.context, R.drawable.ic_image_photo_black))
                                }
                                // Runs after both the bitmap and the fallback branch, so the
                                // download icon and spinner are hidden once loading returns.
                                holder.downloadIv.visibility = View.GONE
                                holder.loadingPbar.visibility = View.GONE
                            }
                        })
                }
        } else {
            holder.contentIv.setImageDrawable(
                AppCompatResources.getDrawable(conversation.context, R.drawable.ic_image_photo_black))
            holder.downloadIv.visibility = View.VISIBLE
            holder.loadingPbar.visibility = View.GONE
        }
    }
}
