/*
 * Binds one video chat message into a conversation row. It fills in the sender name and photo, the
 * time, the day header, the forwarded label, a reply preview and a video thumbnail. Each draw
 * first resets the image views to placeholders. It then starts asynchronous loads whose callbacks
 * write into the views only if no later draw has rebound this holder, which bindGeneration tracks.
 * Click listeners are set again on every draw and hand the message back through the callbacks
 * passed in or the base class listener. The thumbnail load and the play button happen only when
 * the video file is already in local storage.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings

/**
 * Row holder for video messages. meExtension is compared with each message's extensionOwner to
 * decide whether a message counts as the current user's own.
 */
class ViewHolderChatConversationVideoOld(meExtension: String,
                                         itemView: View
) : ViewHolderChatConversationBase(meExtension, itemView) {

    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat)
    /**
     * The owner photo, owner name and offline indicator are nullable, and every access to them
     * uses safe calls, so a layout without these views simply skips those steps.
     */
    var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
    var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
    var contentIv: SquareImageView = itemView.findViewById(R.id.iv_item_content)
    var playBtn: AppCompatImageView = itemView.findViewById(R.id.iv_item_chat_conversation_video_play)
    var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
    var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_image)
    var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
    var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
    var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
    var forwardedTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)

    /**
     * Raised on every draw, and each async callback captures the value of its own draw. Example:
     * drawing message A sets it to 1 and drawing B on the same holder sets it to 2, so A's late
     * bitmap arrives with 1 != 2 and is dropped.
     */
    private var bindGeneration = 0

    override fun showHeaderDate(wantVisible: Boolean) {
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(context: Context,
                      chatMessage: ChatMessageModel,
                      previousMessage: ChatMessageModel?,
                      replyMessage: ChatMessageModel?,
                      query: String,
                      callbackExtension: Callback<String>?,
                      callbackLongClick: Callback<ChatMessageModel>?,
                      callbackPreviousMessage: Callback<ChatMessageModel>?,
                      callbackImage: Callback<androidx.core.util.Pair<ChatMessageModel, ImageView>>?) {
        // Taken before any loader starts, so every callback created in this call compares against
        // the same value.
        val generation = ++bindGeneration
        val fromCurrentUser = chatMessage.extensionOwner == meExtension
        val isPreviousDayEqual = this.isPreviousDayEqual(chatMessage, this.adapterPosition, previousMessage)
        val ownerVisibility = if (fromCurrentUser) View.GONE else View.VISIBLE
        val offlineVisibility = if (isOfflineMessage(chatMessage)) View.VISIBLE else View.GONE
        var replyVisibility = if (chatMessage.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        offlineIndicatorIv?.visibility = offlineVisibility

        ownerNameTv?.visibility = ownerVisibility
        ownerNameTv?.text = chatMessage.nameOwner
        // The name is hidden in non-group chats and when the previous message has the same owner,
        // so a run of messages from one sender shows the name once. A null previous message keeps
        // the name visible for other users' messages.
        if (!isGroup || (previousMessage != null && isPreviousMessageFromSameOwner(chatMessage, previousMessage))) {
            ownerNameTv?.visibility = View.GONE
        }

        ownerPhotoIv?.visibility = ownerVisibility
        ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(chatMessage.extensionOwner ?: "000000")
        }
        // The placeholder is set before any load, so a recycled row does not keep the previous
        // sender's photo while the new one loads.
        ownerPhotoIv?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))

        // A remote photo is fetched only when the photo view is visible, the message has a URL and
        // that URL is not the default threads photo. Every other case keeps the placeholder.
        if (ownerPhotoIv?.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {
            ImageLoaderManager(itemView.context)
                    .setDefaultImage(R.drawable.ic_person_support_night)
                    .setSource(chatMessage.imageUrlOwner)
                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (generation != bindGeneration) return
                            if (bitmap != null) {
                                ownerPhotoIv?.setImageBitmap(bitmap)
                            } else {
                                // A null bitmap falls back to the placeholder instead of leaving
                                // the view empty.
                                ownerPhotoIv?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                            }
                        }
                    })
        } else {
            ownerPhotoIv?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        }

        // Resets the content view to the video placeholder so a recycled row shows no old
        // thumbnail before the branch below decides.
        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))

        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)

        val isForward = chatMessage.forward ?: false
        forwardedTv.visibility = if (isForward) View.VISIBLE else View.GONE
        // The day header is shown only when isPreviousDayEqual is false; its text is always set
        // from this message's date.
        headerDateTv.visibility = if (!isPreviousDayEqual) View.VISIBLE else View.GONE
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // The reply preview is filled at every adapter position; a null reply message
        // hides it.
        if (replyVisibility == View.VISIBLE) {
            if (replyMessage != null) {
                // The user's own replied-to messages are labelled with the localized "you" string
                // instead of the sender name.
                val from = if(replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                replySenderTv.text = from

                // Content types: 1 and 5 image, 4 video, 6 voice message, 7 file
                val text = when(replyMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> replyMessage.content
                }
                replyContentTextTv.text = text

                // Only content type 1 gets an image preview. Type 5 shows the image label as text
                // but hides the preview.
                if (replyMessage.contentType == 1) {
                    replyContentImageIv.visibility = View.VISIBLE

                    val matcher = replyMessage.content

                    // Content ending in .png is fetched through the image manager keyed by the
                    // reply's message id, which returns the bitmap by callback. Other names are
                    // looked up in local image storage and fall back to the photo placeholder when
                    // not found.
                    if (matcher.endsWith(".png")) {

                        FilesManager.images(replyMessage.idMessage)
                                .callbackBitmap(object : Callback<Bitmap> {
                                    override fun done(bitmap: Bitmap?) {
                                        if (generation != bindGeneration) return
                                        replyContentImageIv.setImageBitmap(bitmap)
                                    }
                                })
                                .source(matcher)
                                .start(itemView.context)

                    } else {

                        if(FilesManager.images("").isImageInStorage(matcher)) {
                            val file = FilesManager.images("").getFile(matcher)
                            ImageLoaderManager(itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                        override fun onLoaded(bitmap: Bitmap?) {
                                            if (generation != bindGeneration) return
                                            replyContentImageIv.setImageBitmap(bitmap)
                                        }
                                    })
                        } else {
                            replyContentImageIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }

                } else {
                    replyContentImageIv.visibility = View.GONE
                    replyContentTextTv.visibility = View.VISIBLE
                }
            }
            else replyVisibility = View.GONE

            // The reply container gets a click listener only when a reply message was found, and
            // the click passes that message to callbackPreviousMessage.
            if(replyVisibility == View.VISIBLE && replyMessage != null) {
                containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(replyMessage)
                }
            }
        }
        // Applied after the block so that a missing reply message, which downgrades
        // replyVisibility to GONE, actually hides the container.
        containerReplyFrom.visibility = replyVisibility


        // The play button starts hidden and is shown only after a local video file is found and
        // its thumbnail load has started.
        playBtn.visibility = View.GONE
        val chatContent = chatMessage.content
        // Empty content, a content type other than 4, or a video not yet in storage each end on
        // the videocam placeholder.
        if(chatContent.isNotEmpty()) {

            if(chatMessage.contentType == 4) {
                val videoManager = FilesManager.videos()
                if(videoManager.isVideoInStorage(chatContent)) {
                    val file = videoManager.getFile(chatContent)

                    // The thumbnail is decoded from the stored file's absolute path, not from the
                    // raw content value.
                    ImageLoaderManager(itemView.context)
                        .setDefaultImage(R.drawable.ic_videocam_black)
                        .setSource(file.absolutePath)
                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                if (generation != bindGeneration) return
                                contentIv.setImageBitmap(bitmap)
                            }
                        })

                    playBtn.visibility = View.VISIBLE

                } else contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
            } else contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
        } else contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))

        // callbackImage fires only for messages with non-empty content, while the base class
        // messageClickListener fires on every click; both receive the message paired with the
        // content view.
        card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (chatMessage.content.isNotEmpty()) {
                    callbackImage?.done(androidx.core.util.Pair.create(chatMessage, contentIv))
                }

                messageClickListener?.done(androidx.core.util.Pair.create(chatMessage, contentIv))
            }
        })
    }
}
