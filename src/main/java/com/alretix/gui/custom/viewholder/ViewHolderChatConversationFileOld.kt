/*
 * Binds one file message of a chat conversation into a card row, fills its views in draw, and
 * wires its click callbacks. draw sets the owner name and photo, the time, the day header, the
 * forwarded label, the optional reply preview and the file label. The row's owner sets
 * callbackFile before binding. The base class supplies messageClickListener, isGroup and the day,
 * owner and offline checks. Each draw bumps bindGeneration. Image loads that finish after a later
 * draw has rebound the holder compare their captured generation with it and do nothing.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.util.Pair
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.util.Strings

/**
 * meExtension is compared with each message's extensionOwner to tell the user's own messages from
 * others. For the user's own messages the owner name and photo are hidden.
 */
class ViewHolderChatConversationFileOld(meExtension: String, itemView: View)
    : ViewHolderChatConversationBase(meExtension, itemView) {

    //region Widgets
    var containerCard: CardView = itemView.findViewById(R.id.card_item_adapter_chat_file)
    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    /**
     * The owner photo, owner name and offline indicator are nullable because the lookup may find
     * no such view in the layout. Every use goes through ?. or a null check.
     */
    var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
    var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
    var containerClickFile: RelativeLayout = itemView.findViewById(R.id.container_file_click)
    var labelTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_conversation_label)
    var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)

    //Reply
    var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
    var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
    var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
    var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)

    //Forwarded
    var forwardedTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    //endregion

    //region Callbacks
    var callbackFile: Callback<String>? = null
    //endregion

    private var bindGeneration = 0

    //region ViewHolderChatConversationBase Methods
    override fun showHeaderDate(wantVisible: Boolean) {
        // Only toggles visibility. The header text is written in draw.
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(context: Context, chatMessage: ChatMessageModel, previousMessage: ChatMessageModel?, replyMessage: ChatMessageModel?, query: String, callbackExtension: Callback<String>?, callbackLongClick: Callback<ChatMessageModel>?, callbackPreviousMessage: Callback<ChatMessageModel>?, callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?) {
        // Each bind gets a new number that the async callbacks capture. For example, the first
        // bind captures 1, and a rebind for another message makes it 2. A bitmap from the first
        // load arriving later sees 1 != 2 and is dropped instead of overwriting the new row.
        val generation = ++bindGeneration
        //Common
        val isMe = chatMessage.extensionOwner == meExtension
        val diffDay = !isPreviousDayEqual(chatMessage, adapterPosition, previousMessage)
        val ownerNameVisibility = if (isMe) View.GONE else View.VISIBLE
        val offlineIndicatorVisibility = if (isOfflineMessage(chatMessage)) View.VISIBLE else View.GONE
        // This is a var because the reply container is downgraded to GONE below when a reply id
        // exists but no reply message was passed in.
        var replyVisibility = if (chatMessage.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        //Offline
        offlineIndicatorIv?.visibility = offlineIndicatorVisibility

        //Owner
        ownerNameTv?.visibility = ownerNameVisibility
        // The name text is written even when the view ends up hidden.
        ownerNameTv?.text = chatMessage.nameOwner

        //Date
        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)

        //Forwarded
        forwardedTv.visibility = if (chatMessage.forward ?: false) View.VISIBLE else View.GONE

        //HeaderDate
        headerDateTv.visibility = if (diffDay) View.VISIBLE else View.GONE
        // The header text is refreshed on every bind, even when the header is hidden.
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        //Hide ownerNameTv outside groups or for consecutive messages from the same owner
        if (!isGroup || (previousMessage != null && isPreviousMessageFromSameOwner(chatMessage, previousMessage))) {
            // This overrides the visibility set earlier. The photo below still uses
            // ownerNameVisibility, so other people's consecutive messages keep their photo but
            // lose the repeated name.
            ownerNameTv?.visibility = View.GONE
        }

        //OwnerPhoto
        ownerPhotoIv?.visibility = ownerNameVisibility
        ownerPhotoIv?.setOnClickListener {
            // If the owner extension is null, a fixed fallback string is passed to the callback
            // instead.
            val extensionOwner = chatMessage.extensionOwner ?: "000000"
            callbackExtension?.done(extensionOwner)
        }

        //Draw image for ownerPhotoIv
        if (ownerPhotoIv != null &&
                ownerPhotoIv?.visibility == View.VISIBLE &&
                chatMessage.hasUserImageUrl() &&
                !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {

            // The placeholder is set before the async load, so a recycled view doesn't keep
            // showing the previous owner's photo while loading.
            ownerPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))

            ImageLoaderManager(context)
                    .setDefaultImage(R.drawable.ic_person_support_night)
                    .setSource(chatMessage.imageUrlOwner)
                    .loadImageAsyncWithFitCenter(object: ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (generation != bindGeneration) return
                            if (bitmap != null) {
                                ownerPhotoIv!!.setImageBitmap(bitmap)
                            }
                            else {
                                // A null bitmap means the load gave nothing, so the default avatar
                                // is restored.
                                ownerPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                            }
                        }
                    })
        }
        else {
            // The default avatar is used when the photo is hidden, there is no image URL, or the
            // URL is the default threads photo.
            ownerPhotoIv?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        }

        //Reply container
        if (replyVisibility == View.VISIBLE) {
            if (replyMessage != null) {
                val replyOwner = when {
                    // When the quoted message is the user's own, the localized "you" label
                    // replaces its owner name.
                    replyMessage.extensionOwner == meExtension -> context.getString(R.string.label_you)
                    else -> replyMessage.nameOwner
                }

                replySenderTv.text = replyOwner
                // Types 1 and 5 both show the image label, and 4, 6 and 7 show the video, voice
                // and file labels. Any other type shows the quoted message's raw content.
                replyContentTextTv.text = when(replyMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    5 -> context.getString(R.string.label_image)
                    else -> replyMessage.content
                }

                //If content type == image, we download and show the preview
                if (replyMessage.contentType == 1) {
                    replyContentImageIv.visibility = View.VISIBLE
                    // A .png reference is fetched through FilesManager, keyed by the quoted
                    // message id. Any other reference is only shown if a local copy already
                    // exists.
                    if (replyMessage.content.endsWith(".png")) {
                        FilesManager
                                .images(replyMessage.idMessage)
                                .callbackBitmap {
                                    if (generation == bindGeneration) replyContentImageIv.setImageBitmap(it)
                                }
                                .source(replyMessage.content)
                                .start(itemView.context)
                    }
                    else {
                        //Check if is in local storage
                        if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                            val file = FilesManager.images("").getFile(replyMessage.content)
                            ImageLoaderManager(context).setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsyncWithFitCenter(object: ImageLoaderManager.OnImageLoaded {
                                        override fun onLoaded(bitmap: Bitmap?) {
                                            if (generation != bindGeneration) return
                                            replyContentImageIv.setImageBitmap(bitmap)
                                        }
                                    })
                        }
                        else {
                            // The reference is not in local storage and this branch starts no
                            // download, so a placeholder icon is shown.
                            replyContentImageIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }
                }
                else {
                    replyContentImageIv.visibility = View.GONE
                    replyContentTextTv.visibility = View.VISIBLE
                }
            }
            else {
                // A reply id with no resolved reply message hides the container and attaches no
                // click listener.
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE && replyMessage != null) {
                containerReplyFrom.setOnClickListener {
                    // Tapping the quoted block hands the quoted message to the caller, for example
                    // to jump to it.
                    callbackPreviousMessage?.done(replyMessage)
                }
            }
        }

        //Msg
        val contentSize = chatMessage.contentSizeOriginal
        // The size text is shown when present. If it is empty, the generic file label is shown
        // instead.
        if (contentSize.isNotEmpty()) {
            labelTv.text = chatMessage.contentSizeOriginal
        }
        else {
            labelTv.setText(R.string.label_file)
        }

        //Reply Show/Hide
        containerReplyFrom.visibility = replyVisibility

        //Click
        containerCard.setOnClickListener {
            // The message content goes to callbackFile. The base listener then receives the
            // message paired with a null ImageView, since a file row has no image to share.
            callbackFile?.done(chatMessage.content)
            messageClickListener?.done(Pair<ChatMessageModel, ImageView>(chatMessage, null))
        }
    }
    //endregion
}
