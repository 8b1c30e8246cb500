/*
 * Binds one audio message into a chat conversation row: owner name and photo, time and day header,
 * forwarded and offline markers, an optional quoted reply preview, and the play or download icon.
 * draw fills every view from the message, the message before it and the replied-to message, and
 * wires click listeners that pass the message, its content or the owner's extension back through
 * the callbacks. The owner photo, reply thumbnail and audio download finish later; each result is
 * checked against the bind generation captured at the start of draw and dropped if the row has
 * been bound again since. A card tap reaches audio handling only if callbackAudio is set.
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
import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.util.Strings
import java.io.File

/**
 * meExtension is compared with each message's extensionOwner to tell the local user's messages
 * from others'.
 */
class ViewHolderChatConversationAudioOld(meExtension: String, itemView: View) : ViewHolderChatConversationBase(meExtension, itemView) {

    /**
     * Receives the message content when the card is tapped; while null, taps reach only
     * messageClickListener.
     */
    var callbackAudio: Callback<String>? = null

    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat_audio)
    /**
     * Nullable so layouts without this view can use the holder; uses are guarded with ?. except in
     * the photo branch, entered only when the view is visible.
     */
    var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
    var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
    var containerClickAudio: RelativeLayout = itemView.findViewById(R.id.container_audio_click)
    var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
    var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
    var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
    var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
    var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
    val playPauseBtn: AppCompatImageView = itemView.findViewById(R.id.ib_item_adapter_chat_conversation_new_play)
    var forwardedTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)

    /**
     * Raised on every draw so late callbacks can detect reuse. Example: message A binds with
     * generation 3, the row is rebound to B as 4, then A's photo arrives; 3 differs from 4, so it
     * is ignored.
     */
    private var bindGeneration = 0

    override fun showHeaderDate(wantVisible: Boolean) {
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(context: Context, chatMessage: ChatMessageModel, previousMessage: ChatMessageModel?, replyMessage: ChatMessageModel?, query: String, callbackExtension: Callback<String>?, callbackLongClick: Callback<ChatMessageModel>?, callbackPreviousMessage: Callback<ChatMessageModel>?, callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?) {
        // Must be taken before any async load starts, so each callback captures the value of this
        // bind.
        val generation = ++bindGeneration
        val isMeOwner: Boolean = chatMessage.extensionOwner == meExtension
        // The day header shows only when this message falls on a different day from the previous
        // one.
        val isPreviousDayDifferent = !isPreviousDayEqual(chatMessage, getAdapterPosition(), previousMessage)
        val visibilityHide = if (isMeOwner) View.GONE else View.VISIBLE
        val visibilityOffline = if (isOfflineMessage(chatMessage)) View.VISIBLE else View.GONE

        var visibilityReply = View.GONE
        // A non-empty replyMessageId asks for a preview, but it is hidden again below if no
        // replyMessage is supplied.
        if (chatMessage.replyMessageId.length > 0) {
            visibilityReply = View.VISIBLE
        }

        offlineIndicatorIv?.visibility = visibilityOffline
        ownerNameTv?.visibility = visibilityHide
        ownerNameTv?.text = chatMessage.nameOwner
        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        val forwarded: Boolean = chatMessage.forward ?: false
        forwardedTv.visibility = if (forwarded) View.VISIBLE else View.GONE
        headerDateTv.visibility = if (isPreviousDayDifferent) View.VISIBLE else View.GONE
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // In groups the name set above is hidden for consecutive messages from the same owner;
        // outside groups it is always hidden.
        if (isGroup) {
            if (previousMessage != null) {
                if (isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
                    ownerNameTv?.visibility = View.GONE
                }
            }
        } else {
            ownerNameTv?.visibility = View.GONE
        }
        // The photo follows ownership only: hidden for the local user's messages, shown for
        // everyone else's, in groups or not.
        ownerPhotoIv?.visibility = visibilityHide

        ownerPhotoIv?.setOnClickListener {
            // A null owner extension is passed on as a fixed fallback string, never as null.
            val extensionOwner: String = chatMessage.extensionOwner ?: "000000"
            callbackExtension?.done(extensionOwner)
        }

        // The placeholder is set before the async load so a reused row does not show the previous
        // owner's photo while loading.
        if (ownerPhotoIv?.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {
            ownerPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
            ImageLoaderManager(context).setDefaultImage(R.drawable.ic_person_support_night).setSource(chatMessage.imageUrlOwner).loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                override fun onLoaded(bitmap: Bitmap?) {
                    // Stale result for an earlier bind of this row; discard it.
                    if (generation != bindGeneration) return
                    if (bitmap != null) {
                        ownerPhotoIv!!.setImageBitmap(bitmap)
                    } else {
                        ownerPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                    }
                }
            })
        } else {
            ownerPhotoIv?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person))
        }

        if (visibilityReply != View.GONE) {
                if (replyMessage != null) {

                    // Replies to one's own message show the "you" label instead of a name.
                    val senderReplyName: String = if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                    replySenderTv.text = senderReplyName

                    var contentText: CharSequence? = null
                    // Media types show a type label in place of their raw content; any other type
                    // shows the content text itself, e.g. type 6 shows the voice message label.
                    when (replyMessage.contentType) {
                        1 -> contentText = context.getString(R.string.label_image)
                        4 -> contentText = context.getString(R.string.label_video)
                        5 -> contentText = context.getString(R.string.label_image)
                        6 -> contentText = context.getString(R.string.label_voice_message)
                        7 -> contentText = context.getString(R.string.label_file)
                        else -> contentText = replyMessage.content
                    }

                    replyContentTextTv.text = contentText

                    // Only type 1 gets a thumbnail; type 5 gets the image label but the thumbnail
                    // view is hidden.
                    if (replyMessage.contentType == 1) {
                        replyContentImageIv.visibility = View.VISIBLE

                        // A .png content is fetched through FilesManager keyed by the reply's
                        // idMessage; otherwise a stored local copy is loaded; failing both, a
                        // placeholder image is shown.
                        if (replyMessage.content.endsWith(".png")) {
                            val imageFileManager = FilesManager.images(replyMessage.idMessage)
                            imageFileManager.callbackBitmap(object : Callback<Bitmap> {
                                override fun done(bitmapGot: Bitmap?) {
                                    if (generation != bindGeneration) return
                                    replyContentImageIv.setImageBitmap(bitmapGot)
                                }
                            }).source(replyMessage.content).start(itemView.context)

                        } else if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                            val file: File = FilesManager.images("").getFile(replyMessage.content)
                            ImageLoaderManager(context).setDefaultImage(R.drawable.ic_image_photo_black).setSource(file.absolutePath).loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                override fun onLoaded(bitmap: Bitmap?) {
                                    if (generation != bindGeneration) return
                                    replyContentImageIv.setImageBitmap(bitmap)
                                }
                            })
                        } else {
                            replyContentImageIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    } else {
                        replyContentImageIv.visibility = View.GONE
                        replyContentTextTv.visibility = View.VISIBLE
                    }
                } else {
                    // A reply was expected but not supplied, so the preview container will be
                    // hidden.
                    visibilityReply = View.GONE
                }

                // The tap-to-jump listener is attached only when the preview is actually shown.
                if (visibilityReply != View.GONE) {
                    if (replyMessage != null) {
                        containerReplyFrom.setOnClickListener(View.OnClickListener { callbackPreviousMessage?.done(replyMessage) })
                    }
                }
        }

        // A stored audio file shows the play icon at once; otherwise an auto-download is started
        // only when settings allow audio, and the icon is set from its result.
        if (FilesManager.audios().isAudioInStorage(chatMessage.content)) {
            playPauseBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder))
        } else {
            if (SettingsPreference(context).isTypeAvailableForAutoDownload("audio")) {
                Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String, String>> {
                    override fun done(pairFileName: Pair<String, String>) {
                        if (generation != bindGeneration) return
                        // An empty first name in the result pair shows the play icon; any other
                        // value shows the download icon.
                        if (pairFileName.first!!.isEmpty()) {
                            playPauseBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder))
                        } else {
                            playPauseBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black))
                        }
                    }
                })
            } else {
                playPauseBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black))
            }
        }

        // Applied after the reply block so the GONE forced there for a missing reply takes effect.
        containerReplyFrom.visibility = visibilityReply

        // A tap first hands the content to callbackAudio, then passes the message with a null
        // second element to messageClickListener.
        card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callbackAudio?.done(chatMessage.content)

                messageClickListener?.done(Pair.create(chatMessage, null))
            }
        })
    }
}
