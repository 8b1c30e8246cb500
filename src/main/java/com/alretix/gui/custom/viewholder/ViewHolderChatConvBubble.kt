/*
 * Binds one chat message into a conversation bubble row: day header, hour, forward tag, sender
 * name, quoted reply, and one of three content areas. The content area is either an image or video
 * preview, a voice or file row, or plain text. The constructor looks up every child view once and
 * keeps it in a nullable field, and draw guards most uses with null checks. draw picks a branch by
 * content type, sets the visibility of each area, and starts asynchronous loads through
 * FilesManager, ImageLoaderManager and Logic whose callbacks write back into the same views. It
 * also installs click listeners that pass the message to the supplied callbacks or to the
 * inherited messageClickListener, while showHeaderDate only toggles the day header.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.util.Pair

import com.google.android.material.textview.MaterialTextView
import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.EmphasisTextView
import com.alretix.gui.utility.Navigator
import com.alretix.util.Strings

/**
 * meExtension identifies the local user; draw compares it with each message's extensionOwner to
 * tell outgoing bubbles from incoming ones.
 */
class ViewHolderChatConvBubble(meExtension: String, itemView: View) :
        ViewHolderChatConversationBase(meExtension, itemView) {
    /**
     * All view fields are nullable because findViewById returns null when the inflated layout has
     * no view with that id, so every use in draw sits behind a null check or follows one.
     */
    var card: LinearLayout? = null
    var dateTv: MaterialTextView? = null
    var hourTv: MaterialTextView? = null
    var forwardTv: MaterialTextView? = null
    var ownerNameTv: MaterialTextView? = null
    var replyLayout: LinearLayout? = null
    var replyPhotoIv: AppCompatImageView? = null
    var replyFrom: MaterialTextView? = null
    var replyContent: MaterialTextView? = null
    var messageTextTv: EmphasisTextView? = null
    var imageVideoLayout: RelativeLayout? = null
    var imageVideoPreviewIv: AppCompatImageView? = null
    var imageVideoPlayIv: AppCompatImageView? = null
    var imageVideoLoadingPBar: ProgressBar? = null
    var audioFileLayout: LinearLayout? = null
    var audioFileIconIv: AppCompatImageView? = null
    var audioFileLabelTv: MaterialTextView? = null
    /**
     * Lookups run once per holder, but the same holder is rebound to many messages, so draw has to
     * reset any visibility, drawable or listener that an earlier message may have changed.
     */
    init {
        card = itemView.findViewById(R.id.layout_chat_conv_bubble_content)
        dateTv = itemView.findViewById(R.id.tv_item_date_header)
        hourTv = itemView.findViewById(R.id.tv_chat_conv_bubble_date)
        forwardTv = itemView.findViewById(R.id.tv_chat_conv_bubble_forward)
        ownerNameTv = itemView.findViewById(R.id.tv_chat_conv_bubble_owner)
        replyLayout = itemView.findViewById(R.id.layout_chat_conv_bubble_reply)
        replyPhotoIv = itemView.findViewById(R.id.iv_chat_conv_bubble_reply_photo)
        replyFrom = itemView.findViewById(R.id.tv_chat_conv_bubble_reply_from)
        replyContent = itemView.findViewById(R.id.tv_chat_conv_bubble_reply_content)
        messageTextTv = itemView.findViewById(R.id.tv_chat_conv_bubble_message_text)
        imageVideoLayout = itemView.findViewById(R.id.layout_chat_conv_bubble_image_video)
        imageVideoPreviewIv = itemView.findViewById(R.id.iv_chat_conv_bubble_message_img_vid_prev)
        imageVideoPlayIv = itemView.findViewById(R.id.iv_chat_conv_bubble_message_img_vid_play)
        imageVideoLoadingPBar = itemView.findViewById(R.id.pbar_chat_conv_bubble_message_img_vid_loading)
        audioFileLayout = itemView.findViewById(R.id.layout_chat_conv_bubble_audio_file)
        audioFileIconIv = itemView.findViewById(R.id.iv_chat_conv_bubble_message_aud_file_icon)
        audioFileLabelTv = itemView.findViewById(R.id.tv_chat_conv_bubble_message_aud_file_label)
    }

    /**
     * Shows or removes the day header; when the layout has no header view this does nothing.
     */
    override fun showHeaderDate(wantVisible: Boolean) {
        val dateTvHeader = dateTv
        if (dateTvHeader == null) return
        dateTvHeader.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    // Content types: 0 text, 1 image, 4 video, 5 animated image, 6 voice message, 7 file, 8 deleted message
    override fun draw(context: Context,
                      chatMessage: ChatMessageModel,
                      previousMessage: ChatMessageModel?,
                      replyMessage: ChatMessageModel?,
                      query: String,
                      callbackExtension: Callback<String>?,
                      callbackLongClick: Callback<ChatMessageModel>?,
                      callbackPreviousMessage: Callback<ChatMessageModel>?,
                      callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?) {
        // Ownership drives several details. For an outgoing message (extensionOwner equals
        // meExtension), the sender name is hidden and links are drawn white. For an incoming one,
        // the name is shown and links use colorPrimary.
        val amIOwner = chatMessage.extensionOwner == meExtension
        val nameVisibility = if (amIOwner) View.GONE else View.VISIBLE
        val textColorRes = if (amIOwner) android.R.color.white else R.color.colorPrimary
        // A non-empty replyMessageId is the only sign that this message quotes another; for
        // example, an empty id gives GONE whatever replyMessage holds.
        val replyVisibility = if (!chatMessage.replyMessageId.isEmpty()) View.VISIBLE else View.GONE
        if (dateTv != null) {
            // The header appears only on the first message of a day, as decided by
            // isPreviousDayEqual against previousMessage at this adapter position. The date text
            // is set even while hidden, so a later showHeaderDate(true) displays the right day.
            val isVisive = !isPreviousDayEqual(chatMessage, getAdapterPosition(), previousMessage)
            dateTv!!.visibility = if (isVisive) View.VISIBLE else View.GONE
            dateTv!!.text = Strings.parseChatConversationDate(chatMessage.date)
        }
        if (hourTv != null) {
            hourTv!!.text = Strings.parseChatConversationHour(context, chatMessage.date)
            // The offline indicator goes after the hour on outgoing bubbles and before it on
            // incoming ones. The else branch clears all compound drawables, because a rebound view
            // may still carry the icon from an earlier offline message.
            if (isOfflineMessage(chatMessage)) {
                val offlineDrawable = AppCompatResources.getDrawable(
                        itemView.context, R.drawable.ic_offline_message_indicator_mini)
                if (amIOwner) {
                    hourTv!!.setCompoundDrawablesWithIntrinsicBounds(null, null, offlineDrawable, null)
                } else {
                    hourTv!!.setCompoundDrawablesWithIntrinsicBounds(offlineDrawable, null, null, null)
                }
            } else hourTv!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // A null forward flag is treated as not forwarded.
        val forward = if (chatMessage.forward != null) chatMessage.forward else false
        if (forwardTv != null) forwardTv!!.visibility = if (forward) View.VISIBLE else View.GONE
        if (ownerNameTv != null) {
            ownerNameTv!!.visibility = nameVisibility
            ownerNameTv!!.text = chatMessage.nameOwner
            // This line overrides the ownership rule above. Outside a group, or when the previous
            // message came from the same owner, the name is hidden, so a run of messages from one
            // sender shows the name only on its first bubble.
            if (!isGroup || previousMessage != null && isPreviousMessageFromSameOwner(chatMessage, previousMessage)) ownerNameTv!!.visibility = View.GONE
            ownerNameTv!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                        // Tapping the name reports the owner's extension, or the fixed fallback
                        // string when extensionOwner is null; nothing is reported without
                        // callbackExtension.
                        if (callbackExtension != null) callbackExtension.done(if (chatMessage.extensionOwner != null) chatMessage.extensionOwner else "000000")
                }

            })
        }
        if (replyLayout != null) {
            // The reply block is hidden when the replied-to message was not resolved.
            replyLayout!!.visibility = if (replyMessage != null) replyVisibility else View.GONE
            if (replyVisibility == View.VISIBLE && replyMessage != null) {
                if (replyFrom != null) replyFrom!!.text = if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                if (replyContent != null) {
                    // Media replies are summarised by a label rather than their content string;
                    // images (1) and animated images (5) share the image label. Text, deleted and
                    // unknown types fall back to the raw content.
                    val replyMessageContent: String? = when (replyMessage.contentType) {
                        1 -> context.getString(R.string.label_image)
                        4 -> context.getString(R.string.label_video)
                        5 -> context.getString(R.string.label_image)
                        6 -> context.getString(R.string.label_voice_message)
                        7 -> context.getString(R.string.label_file)
                        else -> replyMessage.content
                    }
                    replyContent!!.text = replyMessageContent
                }
                if (replyPhotoIv != null && replyLayout != null) {
                    // The click listener sits on the whole quoted block, not just the thumbnail,
                    // and hands the replied-to message to callbackPreviousMessage.
                    replyLayout!!.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            if (callbackPreviousMessage != null) callbackPreviousMessage.done(replyMessage)
                        }

                    })
                    // INVISIBLE, unlike GONE, keeps the thumbnail's space in the layout for
                    // replies that are not images.
                    replyPhotoIv!!.visibility = if (replyMessage.contentType == 1) View.VISIBLE else View.INVISIBLE
                    if (replyMessage.contentType == 1) {
                        // Only image replies (type 1) get a thumbnail, tried in this order. First,
                        // .png content is fetched through FilesManager keyed by the replied-to
                        // message id. Next, a file already in image storage is decoded with a
                        // fit-center load. Otherwise the black photo icon is shown.
                        if (replyMessage.content.endsWith(".png")) {
                            FilesManager
                                    .images(replyMessage.idMessage)
                                    .callbackBitmap(object : Callback<Bitmap>{
                                        override fun done(bitmap: Bitmap?) {
                                            replyPhotoIv!!.setImageBitmap(bitmap)
                                        }

                                    })
                                    .source(replyMessage.content)
                                    .start(itemView.context)
                        } else if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                            val file = FilesManager.images("").getFile(replyMessage.content)
                            ImageLoaderManager(itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded{
                                        override fun onLoaded(bitmap: Bitmap?) {
                                            replyPhotoIv!!.setImageBitmap(bitmap)
                                        }

                                    })
                        } else replyPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                    }
                }
            }
        }
        // Types 1, 4 and 5 share the media area: it is shown, the voice/file row and text are
        // hidden, and the spinner starts visible until a load path hides it. The overlay icon is a
        // play sign for video and a download arrow for images.
        if (chatMessage.contentType == 4 || chatMessage.contentType == 1 || chatMessage.contentType == 5) {
            if (imageVideoLayout != null) imageVideoLayout!!.visibility = View.VISIBLE
            if (audioFileLayout != null) audioFileLayout!!.visibility = View.GONE
            if (messageTextTv != null) messageTextTv!!.visibility = View.GONE
            if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.VISIBLE
            if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.GONE
            if (imageVideoPlayIv != null) imageVideoPlayIv!!.setImageDrawable(AppCompatResources.getDrawable(context, if (chatMessage.contentType == 4) R.drawable.ic_play_black else R.drawable.ic_file_download_black))
            // The preview first gets a placeholder, camera for video and photo otherwise, so a
            // rebound view drops the previous message's picture before any load begins.
            if (imageVideoPreviewIv != null) imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, if (chatMessage.contentType == 4) R.drawable.ic_videocam_black else R.drawable.ic_photo_chat_conversation_default))
            if (imageVideoPreviewIv != null) {
                // Only video (type 4) reaches this branch, and the spinner is removed at once. A
                // preview frame is decoded only when the video file is already in storage, and
                // only then is the play icon shown. Empty content or a missing file leaves the
                // camera placeholder.
                if (chatMessage.contentType != 1 && chatMessage.contentType != 5) {
                    if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                    if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.GONE
                    if (chatMessage.content.isNotEmpty()) {
                        if (chatMessage.contentType == 4) {
                            val videosManager = FilesManager.videos()
                            if (videosManager.isVideoInStorage(chatMessage.content)) {
                                val file = videosManager.getFile(chatMessage.content)
                                ImageLoaderManager(itemView.context)
                                        .setDefaultImage(R.drawable.ic_videocam_black)
                                        .setSource(file.absolutePath)
                                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded{
                                            override fun onLoaded(bitmap: Bitmap?) {
                                                imageVideoPreviewIv!!.setImageBitmap(bitmap)
                                            }

                                        })
                                if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.VISIBLE
                            } else imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
                        } else imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
                    } else imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black))
                    // A click passes the message and preview view to callbackImage only when
                    // content is non-empty, but always to messageClickListener when it is set.
                    if (card != null) card!!.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            if (chatMessage.content.isNotEmpty()) if (callbackImage != null) callbackImage.done(Pair.create(chatMessage, imageVideoPreviewIv))
                            if (messageClickListener != null) messageClickListener!!.done(Pair.create(chatMessage, imageVideoPreviewIv))
                        }

                    })
                } else {
                    if (chatMessage.content.isNotEmpty()) {
                        // The placeholder shown while an image loads depends on direction: accent
                        // colour for outgoing bubbles, black for incoming ones.
                        val resDefImg = if (amIOwner) R.drawable.ic_image_photo_accent else R.drawable.ic_image_photo_black
                        if (chatMessage.contentType == 1) {
                            // For .png content, if no image is stored for this message id, the
                            // content string is first loaded as a quick preview. FilesManager is
                            // then started with contentSizeOriginal as source, and its bitmap
                            // replaces the preview and hides the spinner.
                            if (chatMessage.content.endsWith(".png")) {
                                if (!FilesManager.images(chatMessage.idMessage).isImageInStorage()) {
                                    ImageLoaderManager(context)
                                            .setDefaultImage(resDefImg)
                                            .setSource(chatMessage.content)
                                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded{
                                                override fun onLoaded(bitmap: Bitmap?) {
                                                    imageVideoPreviewIv!!.setImageBitmap(bitmap)
                                                }

                                            })
                                }
                                FilesManager
                                        .images(chatMessage.idMessage)
                                        .callbackBitmap(object : Callback<Bitmap>{
                                            override fun done(bitmap: Bitmap?) {
                                                if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                                imageVideoPreviewIv!!.setImageBitmap(bitmap)
                                            }

                                        })
                                        .source(chatMessage.contentSizeOriginal)
                                        .start(itemView.context)
                            } else if (FilesManager.images("").isImageInStorage(chatMessage.content)) {
                                val file = FilesManager.images("").getFile(chatMessage.content)
                                ImageLoaderManager(context)
                                        .setDefaultImage(resDefImg)
                                        .setSource(file.absolutePath)
                                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded{
                                            override fun onLoaded(bitmap: Bitmap?) {
                                                imageVideoPreviewIv!!.setImageBitmap(bitmap)
                                                if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                                if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.GONE
                                            }

                                        })
                            } else if (SettingsPreference(context).isTypeAvailableForAutoDownload("image")) Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String?, String?>?>{
                                override fun done(pair: Pair<String?, String?>?) {
                                    // The download callback treats an empty first element of the
                                    // pair as success and decodes the file now in image storage,
                                    // using the black photo icon if the bitmap comes back null. A
                                    // non-empty first element is treated as failure: the photo
                                    // icon stays and the download arrow is shown.
                                    if (pair!!.first!!.isEmpty()) {
                                        val file = FilesManager.images("").getFile(chatMessage.content)
                                        ImageLoaderManager(context)
                                                .setDefaultImage(resDefImg)
                                                .setSource(file.absolutePath)
                                                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded{
                                                    override fun onLoaded(bitmap: Bitmap?) {
                                                        if (bitmap != null) imageVideoPreviewIv!!.setImageBitmap(bitmap) else imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                                                        if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                                        if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.GONE
                                                    }

                                                })
                                    } else {
                                        imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                                        if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.VISIBLE
                                        if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                    }
                                }

                            }) else {
                                imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                                if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.VISIBLE
                                if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                            }
                        } else {
                            // Type 5 content ending in .gif is handed to FilesManager.withGifs,
                            // which fills the preview view itself. Its Boolean result hides the
                            // spinner when true and keeps it visible otherwise.
                            if (chatMessage.content.endsWith(".gif")) FilesManager.withGifs().loadToImageView(context, chatMessage.idMessage, chatMessage.content, imageVideoPreviewIv!!, object : Callback<Boolean>{
                                override fun done(isImageToByte: Boolean?) {
                                    if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = if (isImageToByte!!) View.GONE else View.VISIBLE
                                }

                            }) else {
                                // Other animated content follows the image pattern: a stored file
                                // is played directly, otherwise it is downloaded first when the
                                // gif auto-download setting allows, and otherwise the download
                                // arrow is shown.
                                if (FilesManager.withGifs().isGifInStorage(chatMessage.content)) {
                                    val file = FilesManager.withGifs().getFile(chatMessage.content)
                                    ImageLoaderManager(context)
                                            .setDefaultImage(resDefImg)
                                            .loadGifInImageViewAsync(file.absolutePath, imageVideoPreviewIv!!, object : ImageLoaderManager.OnGifLoaded {
                                                override fun onSuccess(isCompleted: Boolean) {
                                                    if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.GONE
                                                    if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                                }

                                            })
                                } else if (SettingsPreference(context).isTypeAvailableForAutoDownload("gif")) Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String?, String?>?>{
                                    // As with images, an empty first element means the file is now
                                    // in gif storage and can be played. Anything else shows the
                                    // download arrow and stops the spinner.
                                    override fun done(pair: Pair<String?, String?>?) {
                                        if (pair!!.first!!.isEmpty()) {
                                            val file = FilesManager.withGifs().getFile(chatMessage.content)
                                            ImageLoaderManager(context)
                                                    .setDefaultImage(resDefImg)
                                                    .loadGifInImageViewAsync(file.absolutePath, imageVideoPreviewIv!!, object : ImageLoaderManager.OnGifLoaded {
                                                        override fun onSuccess(isCompleted: Boolean) {
                                                            if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.GONE
                                                            if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                                        }

                                                    })
                                        } else {
                                            if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.VISIBLE
                                            if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                        }
                                    }

                                }) else {
                                    if (imageVideoPlayIv != null) imageVideoPlayIv!!.visibility = View.VISIBLE
                                    if (imageVideoLoadingPBar != null) imageVideoLoadingPBar!!.visibility = View.GONE
                                }
                            }
                        }
                    } else imageVideoPreviewIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                    if (!chatMessage.content.endsWith(".png") ||
                            !chatMessage.content.endsWith(".gif")) if (card != null) card!!.setOnClickListener(object : View.OnClickListener{
                        // Same forwarding as for video: callbackImage gets the message only when
                        // content is non-empty, while messageClickListener gets it whenever it is
                        // set.
                        override fun onClick(v: View?) {
                            if (chatMessage.content.isNotEmpty()) if (callbackImage != null) callbackImage.done(Pair.create(chatMessage, imageVideoPreviewIv))
                            if (messageClickListener != null) messageClickListener!!.done(Pair.create(chatMessage, imageVideoPreviewIv))
                        }

                    })
                }
            }
        } else if (chatMessage.contentType == 6
                || chatMessage.contentType == 7) {
            // Types 6 and 7 use the icon-and-label row. A voice message gets the voice recorder
            // icon and voice label, and a file gets the attachment icon and file label, before the
            // type-specific steps below adjust them.
            if (imageVideoLayout != null) imageVideoLayout!!.visibility = View.GONE
            if (audioFileLayout != null) audioFileLayout!!.visibility = View.VISIBLE
            if (messageTextTv != null) messageTextTv!!.visibility = View.GONE
            if (audioFileIconIv != null) audioFileIconIv!!.setImageDrawable(AppCompatResources.getDrawable(context, if (chatMessage.contentType == 6) R.drawable.ic_voice_recorder else R.drawable.ic_attach_file))
            if (audioFileLabelTv != null) audioFileLabelTv!!.setText(if (chatMessage.contentType == 6) R.string.label_voice_message else R.string.label_file)
            if (chatMessage.contentType == 6) {
                // For voice, the icon shows whether the audio is available locally. The recorder
                // icon means it is stored, and the download arrow means it is not. With audio
                // auto-download on, the arrow turns back into the recorder icon once the download
                // callback reports an empty first element.
                if (FilesManager.audios().isAudioInStorage(chatMessage.content)) {
                    if (audioFileIconIv != null) audioFileIconIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder))
                } else {
                    if (audioFileIconIv != null) audioFileIconIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black))
                    if (SettingsPreference(context).isTypeAvailableForAutoDownload("audio")) Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String?, String?>?>{
                        override fun done(pair: Pair<String?, String?>?) {
                            if (pair!!.first!!.isEmpty()) {
                                if (audioFileIconIv != null) audioFileIconIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder))
                            } else {
                                if (audioFileIconIv != null) audioFileIconIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black))
                            }
                        }

                    }) else if (audioFileIconIv != null) audioFileIconIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black))
                }
                // Voice and file clicks pass only the message, with a null view in the pair, since
                // there is no preview image to share.
                if (card != null) card!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (messageClickListener != null) messageClickListener!!.done(Pair.create(chatMessage, null))
                    }

                })
            } else {
                // Files show contentSizeOriginal as their label when it is non-empty. An empty
                // value keeps the generic file label.
                if (chatMessage.contentSizeOriginal.isNotEmpty()) {
                    if (audioFileLabelTv != null) audioFileLabelTv!!.text = chatMessage.contentSizeOriginal
                } else if (audioFileLabelTv != null) audioFileLabelTv!!.setText(R.string.label_file)
                if (card != null) card!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (messageClickListener != null) messageClickListener!!.done(Pair.create(chatMessage, null))
                    }

                })
            }
        } else if (chatMessage.contentType == 0 || chatMessage.contentType == 8) {
            // Text (0) and deleted (8) messages show only the text view; both media areas are
            // hidden.
            if (imageVideoLayout != null) imageVideoLayout!!.visibility = View.GONE
            if (audioFileLayout != null) audioFileLayout!!.visibility = View.GONE
            if (messageTextTv != null) messageTextTv!!.visibility = View.VISIBLE
            // The exact marker string "<EMPTY>" replaces the text with a bold notice, and the
            // whole bubble then opens a help page in the browser. No link colouring or search
            // highlighting is applied in this case.
            if (chatMessage.content == "<EMPTY>") {
                if (messageTextTv != null) messageTextTv!!.text = Strings.CharSequenceStyle().addBold(context.getString(R.string.indicator_message_not_secured)).build()
                if (card != null) card!!.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        val faq = "https://www.messenger.example/faq.asp?e=1#msginseg"
                        val intent = Navigator.intentOpenBrowser(context, faq)
                        // The activity is started from the context passed to draw, which need not
                        // be an Activity. Android requires FLAG_ACTIVITY_NEW_TASK when starting an
                        // activity from a non-Activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }

                })
            } else {
                // Clearing the listener removes any click a rebound bubble kept from an earlier
                // message, such as the help-page link or a media click.
                if (card != null) card!!.setOnClickListener(null)
                if (messageTextTv != null) messageTextTv!!.setLinkTextColor(ContextCompat.getColor(context, textColorRes))
                // A deleted message (8) shows a bold label instead of its content, and still goes
                // through link and highlight handling below.
                if (chatMessage.contentType == 8) {
                    if (messageTextTv != null) messageTextTv!!.text = Strings.CharSequenceStyle().addBold(context.getString(R.string.label_deleted_message)).build()
                } else if (messageTextTv != null) messageTextTv!!.text = chatMessage.content
                // Links are added after the text is set because addLinks scans the view's current
                // text; only web URLs are turned into links.
                if (messageTextTv != null) LinkifyCompat.addLinks(messageTextTv!!, Linkify.WEB_URLS)
                // The query, case-insensitive matching and green highlight colour are set on every
                // bind, but highlight() runs only for a non-empty query. For example, an empty
                // query leaves the plain text and its links unmarked.
                if (messageTextTv != null) messageTextTv!!.setTextToHighlight(query)
                if (messageTextTv != null) messageTextTv!!.setCaseInsensitive(true)
                if (messageTextTv != null) messageTextTv!!.setTextHighlightColorValue(ContextCompat.getColor(context, R.color.my_green))
                if (!query.isEmpty()) if (messageTextTv != null) messageTextTv!!.highlight()
            }
        }
    }

}
