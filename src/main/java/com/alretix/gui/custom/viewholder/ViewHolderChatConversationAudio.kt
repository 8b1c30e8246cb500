/*
 * Binds one audio chat message into a recycled list row. It fills the owner name and photo, the
 * time and date labels, the forwarded label, a reply preview and a play button whose icon depends
 * on whether the audio file is on local storage. Each call to draw increments bindGeneration.
 * Every asynchronous callback it starts (owner photo, reply image, file download) keeps that
 * number and ignores its result once the holder has been bound again, so a late result for an
 * earlier message cannot overwrite the row. Click listeners are cleared or set again on every draw
 * for the same reason. Taps reach playback only through callbackAudio, which the caller assigns
 * and which receives the message content.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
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

/**
 * Looks up every child view once in init and reuses the references on each draw; all ids except
 * the offline indicator are assumed to exist in the row layout.
 */
class ViewHolderChatConversationAudio(
    meExtension: String,
    itemView: View
) : ViewHolderChatConversationBase(meExtension, itemView) {

    var isPlaying = false

    lateinit var dateTv : AppCompatTextView
    lateinit var headerDateTv : AppCompatTextView
    lateinit var ownerPhotoIv : MaddogCircleImageView
    lateinit var ownerNameTv  : AppCompatTextView
    lateinit var playPauseBtn : AppCompatImageButton
    lateinit var labelTv      : AppCompatTextView
    lateinit var loadingPbar  : ProgressBar
    /**
     * Nullable and used with a safe call, so a row layout without this view still binds;
     * findViewById returns null when the id is not found.
     */
    var offlineIndicatorIv : AppCompatImageView? = null
    lateinit var containerReplyFrom : LinearLayout
    lateinit var replySenderTv      : AppCompatTextView
    lateinit var replyContentTextTv : AppCompatTextView
    lateinit var replyContentImageIv: AppCompatImageView
    lateinit var forwardedTv : AppCompatTextView

    /**
     * Invoked with chatMessage.content when the play button or the label is tapped on an audio
     * message; if it is left null, those taps only notify messageClickListener.
     */
    var callbackAudio : Callback<String>? = null

    /**
     * Bumped at the start of every draw; callbacks compare their captured copy with it, e.g. a
     * photo request started at generation 3 is dropped if the row has since reached generation 4.
     */
    private var bindGeneration = 0

    init {
        dateTv       = itemView.findViewById(R.id.tv_item_date)
        headerDateTv = itemView.findViewById(R.id.tv_item_date_header)
        ownerPhotoIv = itemView.findViewById(R.id.iv_item_owner_photo)
        ownerNameTv  = itemView.findViewById(R.id.tv_item_owner_name)
        playPauseBtn = itemView.findViewById(R.id.ib_item_adapter_chat_conversation_new_play)
        labelTv      = itemView.findViewById(R.id.tv_item_adapter_chat_conversation_label)
        loadingPbar  = itemView.findViewById(R.id.pbar_item_loading)
        offlineIndicatorIv  = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        containerReplyFrom  = itemView.findViewById(R.id.layout_container_reply_text)
        replySenderTv       = itemView.findViewById(R.id.tv_item_reply_owner)
        replyContentTextTv  = itemView.findViewById(R.id.tv_item_reply_content_text)
        replyContentImageIv = itemView.findViewById(R.id.iv_item_reply_content_image)
        forwardedTv         = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * GONE rather than INVISIBLE, so a hidden header takes no vertical space in the row.
     */
    override fun showHeaderDate(wantVisible: Boolean) = run {
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(
            context: Context,
            chatMessage: ChatMessageModel,
            previousMessage: ChatMessageModel?,
            replyMessage: ChatMessageModel?,
            query: String,
            callbackExtension: Callback<String>?,
            callbackLongClick: Callback<ChatMessageModel>?,
            callbackPreviousMessage: Callback<ChatMessageModel>?,
            callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?
    ) {
        // Captured by all callbacks below; it must be taken before any asynchronous work starts.
        val generation = ++bindGeneration
        val extensionOwner = chatMessage.extensionOwner
        val isMe = extensionOwner == meExtension
        val isOfflineMessage = isOfflineMessage(chatMessage)
        val visibilityOfflineIndicator = (if (isOfflineMessage) View.VISIBLE else View.GONE)
        // A var because the reply container can still be hidden later, when the row is at position
        // 0 or replyMessage is null.
        var visibilityReplyContainer = if (chatMessage.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE
        offlineIndicatorIv?.visibility = visibilityOfflineIndicator

        ownerNameTv.text = if (isMe) context.getString(R.string.label_you) else chatMessage.nameOwner
        if (previousMessage != null) {
            // Consecutive messages from the same owner show the name and photo only on the first
            // one; position 0 always shows them.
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
        // Set again on every bind so the click reports this message's owner and not one from an
        // earlier bind; a null owner is reported as the fixed fallback extension.
        ownerPhotoIv.setOnClickListener {
            if (callbackExtension != null) {
                // Fallback extension when the owner is unknown
                callbackExtension.done(
                        if (chatMessage.extensionOwner == null) "000000" else chatMessage.extensionOwner
                )
            }
        }
        // Resets to the placeholder before any load, so a recycled row never briefly shows the
        // previous owner's photo.
        ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        // Skips the network load when the photo is hidden by grouping or when the owner has no
        // picture or only the default threads photo.
        if (ownerPhotoIv.visibility == View.VISIBLE
                && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)
        ) {
            val imageLoaderManager = ImageLoaderManager(context)
            imageLoaderManager.setDefaultImage(R.drawable.ic_person_support_night)
                    .setSource(chatMessage.imageUrlOwner)
                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            // Stale result from an earlier bind; the newer bind owns the view.
                            if (generation != bindGeneration) return
                            if (bitmap != null) {
                                ownerPhotoIv.setImageBitmap(bitmap)
                            } else {
                                // A failed load falls back to the same placeholder drawable that
                                // was set before loading.
                                ownerPhotoIv.setImageDrawable(
                                        AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night)
                                )
                            }
                        }
                    })
        }

        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // forward is nullable; null counts as not forwarded.
        val visibilityForwarded = (if (chatMessage.forward ?: false) View.VISIBLE else View.GONE)
        forwardedTv.visibility = visibilityForwarded

        // The reply preview is filled only for a non-empty replyMessageId at a position above 0;
        // otherwise the container is hidden.
        if (visibilityReplyContainer == View.VISIBLE && adapterPosition > 0) {
            if (replyMessage != null) {
                // Replies to the local user's own messages show the "you" label instead of the
                // stored name.
                val senderName =
                        if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                replySenderTv.text = senderName
                // Content types: 1 and 5 image, 4 video, 6 audio, 7 file
                replyContentTextTv.text = when (replyMessage.contentType) {
                    1,
                    5 -> "${context.getString(R.string.label_image)}"
                    4 -> "${context.getString(R.string.label_video)}"
                    6 -> "${context.getString(R.string.label_voice_message)}"
                    7 -> "${context.getString(R.string.label_file)}"
                    else -> replyMessage.content
                }
                // Only content type 1 gets a thumbnail; type 5 and the other media types show just
                // their text label.
                if (replyMessage.contentType == 1) {
                    replyContentImageIv.visibility = View.VISIBLE
                    // PNG sources are fetched through FilesManager keyed by the reply's message
                    // id; any other source is shown only if it is already on storage.
                    if (replyMessage.content.endsWith(".png")) {
                        FilesManager.images(replyMessage.idMessage)
                                .callbackBitmap(object : Callback<Bitmap> {
                                    override fun done(item: Bitmap?) = run {
                                        if (generation == bindGeneration) replyContentImageIv.setImageBitmap(item)
                                    }
                                }).source(replyMessage.content)
                                .start(itemView.context)
                    } else {
                        // No download is started here; a missing file leaves the generic image
                        // placeholder.
                        if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                            val image = FilesManager.images("").getFile(replyMessage.content)
                            val imageLoaderManager = ImageLoaderManager(context)
                            imageLoaderManager.setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(image.absolutePath)
                                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                        override fun onLoaded(bitmap: Bitmap?) {
                                            if (generation != bindGeneration) return
                                            replyContentImageIv.setImageBitmap(bitmap)
                                        }
                                    })
                        } else {
                            replyContentImageIv.setImageDrawable(
                                    AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black)
                            )
                        }
                    }
                } else {
                    replyContentImageIv.visibility = View.GONE
                    replyContentTextTv.visibility = View.VISIBLE
                }
            } else {
                // A reply id without a loaded reply message hides the preview instead of showing
                // empty fields.
                visibilityReplyContainer = View.GONE
            }

            // Tapping the preview passes the replied-to message to callbackPreviousMessage.
            if (visibilityReplyContainer == View.VISIBLE && replyMessage != null) {
                containerReplyFrom.setOnClickListener {
                    if (callbackPreviousMessage != null) {
                        callbackPreviousMessage.done(replyMessage)
                    }
                }
            }
        } else {
            visibilityReplyContainer = View.GONE
        }
        // Applied once after all branches, so every path ends with a definite visibility.
        containerReplyFrom.visibility = visibilityReplyContainer

        // Always hidden here; draw never shows it.
        loadingPbar.visibility = View.GONE
        // Cleared first so a non-audio or empty message never keeps a previous bind's playback
        // listener.
        playPauseBtn.setOnClickListener(null)
        labelTv.setOnClickListener(null)
        // Type 6 is the voice-message type, matching the reply label mapping above.
        if (chatMessage.content.isNotEmpty() && chatMessage.contentType == 6) {
            // Both the button and the label start playback and also report the tap to
            // messageClickListener with no view attached.
            playPauseBtn.setOnClickListener {
                callbackAudio?.done(chatMessage.content)
                messageClickListener?.done(Pair.create(chatMessage, null))
            }
            labelTv.setOnClickListener {
                callbackAudio?.done(chatMessage.content)
                messageClickListener?.done(Pair.create(chatMessage, null))
            }
        }

        // Icon choice: a stored file shows the voice icon at once; otherwise a download may start
        // and the icon is chosen when it completes.
        if (FilesManager.audios().isAudioInStorage(chatMessage.content)) {
            playPauseBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder))
        } else {
            // The auto-download setting for "audio" decides whether a missing file is fetched now
            // or only marked as downloadable.
            if (SettingsPreference(context).isTypeAvailableForAutoDownload("audio")) {
                Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String, String>> {
                    override fun done(item: Pair<String, String>?) {
                        if (generation != bindGeneration) return
                        // An empty first value selects the voice icon and a non-empty one selects
                        // the download icon; until this callback runs, the button keeps whatever
                        // drawable it already had.
                        if (item!!.first!!.isEmpty()) {
                            playPauseBtn.setImageDrawable(
                                    AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder)
                            )
                        } else {
                            playPauseBtn.setImageDrawable(
                                    AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black)
                            )
                        }
                    }
                })
            } else {
                // Auto-download is off, so the button shows the download icon and no request is
                // made.
                playPauseBtn.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black))
            }
        }
    }
}
