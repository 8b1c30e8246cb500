/*
 * Draws a broadcast conversation row whose content is a picture: a date header, an hour label
 * hidden when the previous message shows the same hour, and a square image with a loading spinner.
 * Content type 1 goes through FilesManager.images, and also through ImageLoaderManager when the
 * image is not yet in storage. Any other type goes to FilesManager.withGifs. boundMessage records
 * the message last drawn, so image callbacks that arrive after a rebind are ignored. A click on a
 * type 1 image passes the message and its view to the caller's callback.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.util.Pair

import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings

class ViewHolderBroadcastConversationImage(itemView: View) : ViewHolderBroadcastConversationBase(itemView) {

    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var hourTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_owner_name)
    var contentIv: SquareImageView = itemView.findViewById(R.id.iv_item_content)
    var loadingPbar: ProgressBar = itemView.findViewById(R.id.pbar_item_loading)
    /**
     * Compared by identity (!==) in the image callbacks. A callback started for an earlier message
     * finds a different object here and leaves the views alone.
     */
    private var boundMessage: ChatMessageModel? = null

    override fun showHeaderDate(wantVisible: Boolean) {

        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(
        context: Context, chatMessage: ChatMessageModel,
        previousMessage: ChatMessageModel?,
        callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?, name: String, photo: String
    ) {

        boundMessage = chatMessage
        // The default picture is set first so a recycled row does not show the previous message's
        // image while loading.
        contentIv.setImageDrawable(
            AppCompatResources.getDrawable(
                context, R.drawable.ic_photo_chat_conversation_default))
        hourTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        // Visibility is reset to VISIBLE on every draw so a recycled row that hid its hour shows
        // it again. It is only hidden below.
        hourTv.visibility = View.VISIBLE
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // The row at adapter position 0 keeps its hour even when a previous message is passed.
        if (previousMessage != null && adapterPosition > 0) {

            if (isPreviousMessageWithSameHour(context, chatMessage, previousMessage)) {

                hourTv.visibility = View.GONE
            }
        }

        // The spinner is hidden from a loader callback, or at once when there is no content.
        loadingPbar.visibility = View.VISIBLE

        if (chatMessage.content.isNotEmpty()) {

            if (chatMessage.contentType == 1) {

                // When the image is not in storage it is also fetched from the content URL. The
                // FilesManager request below runs in either case, so both callbacks may set the
                // bitmap, and each one is guarded by boundMessage.
                if (!FilesManager.images(chatMessage.idMessage).isImageInStorage()) {

                    ImageLoaderManager(context)
                        .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                        .setSource(chatMessage.content)
                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {

                                if (boundMessage !== chatMessage) return
                                loadingPbar.visibility = View.GONE
                                contentIv.setImageBitmap(bitmap)
                            }
                        })
                }

                FilesManager.images(chatMessage.idMessage)
                    .callbackBitmap(object : Callback<Bitmap> {
                        override fun done(bitmap: Bitmap?) {

                            if (boundMessage !== chatMessage) return
                            loadingPbar.visibility = View.GONE
                            contentIv.setImageBitmap(bitmap)
                        }
                    })
                    .source(chatMessage.content)
                    .start(itemView.context)
            } else {

                // For content types other than 1, the GIF loader gets the target view directly.
                // The Boolean it reports decides the spinner: true hides it and false keeps it
                // shown. Because of !!, a null value throws.
                FilesManager.withGifs()
                    .loadToImageView(itemView.context,
                        chatMessage.idMessage,
                        chatMessage.content,
                        contentIv,
                        object : Callback<Boolean> {
                            override fun done(data: Boolean?) {

                                loadingPbar.visibility =
                                    if (data!!) View.GONE else View.VISIBLE
                            }
                        })
            }
        } else {

            // With empty content no loader runs, so the spinner is hidden here and the default
            // picture is restored.
            loadingPbar.visibility = View.GONE
            contentIv.setImageDrawable(
                AppCompatResources.getDrawable(
                    context, R.drawable.ic_photo_chat_conversation_default))
        }

        // The listener is replaced on each draw and captures this draw's chatMessage, so a click
        // reports the message currently bound. Only content type 1 reaches callbackImage, and a
        // null callback ignores the click.
        contentIv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (chatMessage.contentType == 1) {

                    callbackImage?.done(Pair.create(chatMessage, contentIv))
                }
            }
        })
    }
}
