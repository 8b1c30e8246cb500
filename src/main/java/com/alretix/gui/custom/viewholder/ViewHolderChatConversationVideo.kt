/*
 * Binds a chat message carrying a video to a reused list row, filling in the owner name and photo,
 * time and header date, forwarded label, quoted reply preview, and a video thumbnail with a play
 * button. The child views are looked up once at construction, and draw runs on every bind. Because
 * rows are recycled, draw resets each view it touches before it may replace it. A bind counter is
 * raised at the start of each draw and captured by every asynchronous image callback, so a bitmap
 * that arrives after the row has been rebound is dropped. Taps on the photo, reply quote and
 * thumbnail go to the callbacks passed to draw, or to the inherited click listener.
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
import androidx.core.util.Pair

import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings

/**
 * meExtension is handed to the base class and compared with owner extensions in draw to decide
 * when to show the "you" label instead of a sender name.
 */
class ViewHolderChatConversationVideo(meExtension: String, itemView: View) : ViewHolderChatConversationBase(meExtension, itemView) {

    lateinit var dateTv: AppCompatTextView
    lateinit var headerDateTv: AppCompatTextView
    lateinit var ownerPhotoIv: MaddogCircleImageView
    lateinit var ownerNameTv: AppCompatTextView
    lateinit var contentIv: SquareImageView
    lateinit var playBtn: AppCompatImageView
    /**
     * Kept nullable and null-checked in draw, so a layout without the offline indicator view still
     * binds.
     */
    var offlineIndicatorIv: AppCompatImageView? = null
    lateinit var containerReplyFrom: LinearLayout
    lateinit var replySenderTv: AppCompatTextView
    lateinit var replyContentTextTv: AppCompatTextView
    lateinit var replyContentImageIv: AppCompatImageView
    lateinit var forwardedTv: AppCompatTextView

    /**
     * Counts binds of this holder. For example, a draw for message A sets it to 1 and a rebind to
     * message B sets it to 2, so A's late thumbnail callback sees 1 != 2 and returns without
     * touching the views.
     */
    private var bindGeneration = 0

    init {
        dateTv = itemView.findViewById(R.id.tv_item_date)
        headerDateTv = itemView.findViewById(R.id.tv_item_date_header)
        ownerPhotoIv = itemView.findViewById(R.id.iv_item_owner_photo)
        ownerNameTv = itemView.findViewById(R.id.tv_item_owner_name)
        contentIv = itemView.findViewById(R.id.iv_item_content)
        playBtn = itemView.findViewById(R.id.iv_item_chat_conversation_video_play)
        offlineIndicatorIv = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        containerReplyFrom = itemView.findViewById(R.id.layout_container_reply_text)
        replySenderTv = itemView.findViewById(R.id.tv_item_reply_owner)
        replyContentTextTv = itemView.findViewById(R.id.tv_item_reply_content_text)
        replyContentImageIv = itemView.findViewById(R.id.iv_item_reply_content_image)
        forwardedTv = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * GONE rather than INVISIBLE, so a hidden header takes no space in the row.
     */
    override fun showHeaderDate(wantVisible: Boolean) {
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(context: Context, chatMessage: ChatMessageModel,
                      previousMessage: ChatMessageModel?, replyMessage: ChatMessageModel?,
                      query: String, callbackExtension: Callback<String>?,
                      callbackLongClick: Callback<ChatMessageModel>?,
                      callbackPreviousMessage: Callback<ChatMessageModel>?,
                      callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?) {
        // Captured in a local so each callback below compares the value from its own bind against
        // the holder's current counter.
        val generation = ++bindGeneration

        // The reply visibility below is a var because it is lowered to GONE later when the message
        // points at a reply but no replyMessage was supplied.
        val isMessageFromMe = chatMessage.extensionOwner == meExtension
        //offline indicator
        val visibilityOffline = if (isOfflineMessage(chatMessage)) View.VISIBLE else View.GONE
        // if the message is reply
        var visibilityContainerReplied = if (chatMessage.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE


        // if this view is displaying offline message, show an indicator
        if (offlineIndicatorIv != null) offlineIndicatorIv!!.visibility = visibilityOffline

        // The name text is always set, even when the owner block is hidden further down, so a
        // recycled row never shows a previous sender's name.
        ownerNameTv.text = if (isMessageFromMe) context.getString(R.string.label_you) else chatMessage.nameOwner

        // if the message it comes from same owner, don't show any owner details
        if (previousMessage != null) {
            // The owner name and photo are hidden only when an earlier row exists and comes from
            // the same owner. When previousMessage is null, they are shown.
            if (adapterPosition > 0 && isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
                ownerNameTv.visibility = View.GONE
                ownerPhotoIv.visibility = View.GONE
            } else {
                ownerNameTv.visibility = View.VISIBLE
                ownerPhotoIv.visibility = View.VISIBLE
            }
        } else {
            ownerNameTv.visibility = View.VISIBLE
            ownerPhotoIv.visibility = View.VISIBLE
        }
        // load user image
        ownerPhotoIv.setOnClickListener { if (callbackExtension != null) callbackExtension.done(if (chatMessage.extensionOwner != null) chatMessage.extensionOwner else "000000") }
        // Resets to the placeholder first, so a recycled row does not keep the previous owner's
        // photo while loading, or when no photo is loaded at all.
        ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        // A network load only starts when the photo is visible, the message has an owner URL, and
        // that URL is not the default threads photo.
        if (ownerPhotoIv.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {
            ImageLoaderManager(itemView.context)
                    .setDefaultImage(R.drawable.ic_person_support_night)
                    .setSource(chatMessage.imageUrlOwner)
                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            // Drops results from an older bind of this recycled holder.
                            if (generation != bindGeneration) return
                            // A null bitmap falls back to the same placeholder set before the
                            // load.
                            if (bitmap != null) ownerPhotoIv.setImageBitmap(bitmap) else ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))

                        }
                    })
        }

        // Placeholder first; the content branch below may later replace it with a thumbnail.
        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
        // The row shows the hour, while the header, when visible, shows the date of the same
        // timestamp.
        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // if the message is forwarded
        val isMessageForwarded = chatMessage.forward ?: false
        // A null forward flag counts as not forwarded.
        forwardedTv.visibility = if (isMessageForwarded) View.VISIBLE else View.GONE

        // if the message has reply
        if (visibilityContainerReplied == View.VISIBLE) {
            // draw the depending of message
            if (replyMessage != null) {
                // Same "you" rule as the main owner name, applied to the quoted message.
                val replyOwner = if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                replySenderTv.text = replyOwner
                // Codes 1 and 5 both map to the image label, 4 to video, 6 to voice message and 7
                // to file; any other code shows the reply's raw content as preview text.
                replyContentTextTv.text = if (replyMessage.contentType == 1) {
                    context.getString(R.string.label_image)
                } else if (replyMessage.contentType == 4) {
                    context.getString(R.string.label_video)
                } else if (replyMessage.contentType == 5) {
                    context.getString(R.string.label_image)
                } else if (replyMessage.contentType == 6) {
                    context.getString(R.string.label_voice_message)
                } else if (replyMessage.contentType == 7) {
                    context.getString(R.string.label_file)
                } else {
                    replyMessage.content
                }
                // if is other than image, show message text
                if (replyMessage.contentType == 1) {
                    // Only code 1 gets a thumbnail; code 5 keeps the image label but takes the
                    // else branch and hides the image view.
                    replyContentImageIv.visibility = View.VISIBLE
                    // Names ending in .png are fetched through the images manager keyed by the
                    // reply's message id, which must be non-null here or the !! throws.
                    if (replyMessage.content.endsWith(".png")) {
                        FilesManager.images(replyMessage.idMessage!!)
                                .callbackBitmap(object : Callback<Bitmap> {
                                    override fun done(element: Bitmap?) {
                                        if (generation != bindGeneration) return
                                        // Runs only if this holder has not been rebound since the
                                        // request.
                                        replyContentImageIv.setImageBitmap(element)
                                    }
                                }).source(replyMessage.content).start(itemView.context)
                    } else if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                        // Otherwise a copy already in local storage is decoded from its absolute
                        // file path.
                        ImageLoaderManager(itemView.context)
                                .setDefaultImage(R.drawable.ic_image_photo_black)
                                .setSource(FilesManager.images("").getFile(replyMessage.content).absolutePath)
                                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                    override fun onLoaded(bitmap: Bitmap?) {
                                        if (generation != bindGeneration) return
                                        replyContentImageIv.setImageBitmap(bitmap)
                                    }
                                })
                    } else {
                        // With no source available, a static image placeholder is shown.
                        replyContentImageIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                    }
                } else {
                    replyContentImageIv.visibility = View.GONE
                    replyContentTextTv.visibility = View.VISIBLE
                }
            } else visibilityContainerReplied = View.GONE
            //onclick to go to message
            if (visibilityContainerReplied == View.VISIBLE && replyMessage != null) {
                // A tap on the quote passes the replied message back, for example so the list can
                // jump to it.
                containerReplyFrom.setOnClickListener { if (callbackPreviousMessage != null) callbackPreviousMessage.done(replyMessage) }
            }
        }
        // Applied after the reply branch so that a missing replyMessage, which lowered the value
        // to GONE, hides the container.
        containerReplyFrom.setVisibility(visibilityContainerReplied)

        //load image
        playBtn.visibility = View.GONE
        // The play button starts hidden and is shown only for a type-4 message whose video file
        // exists locally; every other path leaves the camera placeholder.
        if (chatMessage.content.isNotEmpty()) {
            if (chatMessage.contentType == 4) {
                if (FilesManager.videos().isVideoInStorage(chatMessage.content)) {
                    // The thumbnail is decoded from the local video file's path, with the camera
                    // icon as the loader's default image.
                    ImageLoaderManager(itemView.context)
                            .setDefaultImage(R.drawable.ic_videocam_black)
                            .setSource(FilesManager.videos().getFile(chatMessage.content).absolutePath)
                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                override fun onLoaded(bitmap: Bitmap?) {
                                    if (generation != bindGeneration) return
                                    contentIv.setImageBitmap(bitmap)
                                }
                            })
                    // Shown straight away, before the asynchronous thumbnail arrives.
                    playBtn.visibility = View.VISIBLE
                } else {
                    // The video is not stored locally yet, so the placeholder stays and no play
                    // button appears.
                    contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
                }
            } else {
                contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
            }
        } else {
            contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
        }
        //on click
        contentIv.setOnClickListener {
            // callbackImage fires only for non-empty content, while the inherited listener below
            // fires on every tap, so one tap can reach both.
            if (callbackImage != null) {
                if (chatMessage.content.isNotEmpty()) {
                    callbackImage.done(Pair(chatMessage, contentIv))
                }
            }
            if (messageClickListener != null) {
                messageClickListener!!.done(Pair(chatMessage, contentIv))
            }
        }
    }
}
