/*
 * Binds one broadcast comment row: the owner's round photo, and one text line with the owner name
 * in bold followed by the content. The photo starts as a person placeholder and is replaced
 * asynchronously only when Strings.isStringImageUrl accepts the owner's image URL. A per-holder
 * generation counter lets the loader callback drop results that arrive after the holder has been
 * bound to another message.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.util.Strings

class ViewHolderBroadcastComment(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var ownerPhotoIv: MaddogCircleImageView = itemView.findViewById(R.id.iv_item_owner_photo)
    private var contentTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_content)
    /**
     * Incremented on each draw. A load callback compares the value it captured with this field to
     * tell whether the row still shows the same message.
     */
    private var bindGeneration = 0


    fun draw(context: Context, message: ChatMessageModel) {

        val generation = ++bindGeneration
        // The placeholder is set before any load starts, so a recycled row does not keep the
        // previous owner's photo while the new one loads.
        ownerPhotoIv.setImageDrawable(
            AppCompatResources.getDrawable(context, R.drawable.ic_person))

        if (Strings.isStringImageUrl(message.imageUrlOwner)) {

            ImageLoaderManager(context)
                .setDefaultImage(R.drawable.ic_person)
                .setSource(message.imageUrlOwner)
                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        // Example: draw for message A sets generation 1, then a rebind for message
                        // B raises bindGeneration to 2. A's late callback sees 1 != 2 and returns
                        // without touching the view.
                        if (generation != bindGeneration) return
                        if (bitmap != null) {
                            ownerPhotoIv.setImageBitmap(bitmap)
                        } else {
                            // A null bitmap from the loader puts the person placeholder back.
                            ownerPhotoIv.setImageDrawable(
                                AppCompatResources.getDrawable(context, R.drawable.ic_person))
                        }
                    }
                })
        } else {
            ownerPhotoIv.setImageDrawable(
                AppCompatResources.getDrawable(context, R.drawable.ic_person))
        }

        // The "<EMPTY>" marker replaces the whole line with a bold not-secured indicator, and no
        // owner name is shown.
        if (message.content == "<EMPTY>") {

            contentTv.text = Strings.CharSequenceStyle()
                .addBold(context.getString(R.string.indicator_message_not_secured))
                .build()
        } else {

            // A null name or a null content is replaced by fixed fallback text, so the line is
            // never built from null.
            val nameOwner = message.nameOwner ?: "<NO NAME>"
            val messageContent = message.content ?: "000000"

            contentTv.text = Strings.CharSequenceStyle()
                .addBold(nameOwner)
                .addNormal(" ")
                .addNormal(messageContent)
                .build()
        }
    }
}
