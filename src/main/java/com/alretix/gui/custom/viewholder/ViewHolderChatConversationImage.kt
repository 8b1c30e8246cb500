/*
 * Binds one image or GIF chat message into a recycled list row. It fills in the owner name and
 * photo, the time and date labels, the forwarded label, an optional quoted-reply preview and the
 * message picture, then sets the click handlers. Every draw call increments bindGeneration, and
 * each asynchronous callback (image loader, FilesManager, file download) compares the value it
 * captured against the current one before touching any view. Results that arrive after the row was
 * re-bound to another message are therefore dropped. The content is loaded along one of several
 * paths, chosen by content type, file extension, local storage and the auto-download setting; each
 * path ends by hiding the progress bar or by showing the download icon.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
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
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings
import java.io.File

/**
 * Members used below but not declared here, such as meExtension, isOfflineMessage,
 * isPreviousMessageFromSameOwner and messageClickListener, come from
 * ViewHolderChatConversationBase; all views are looked up once, when the holder is built.
 */
class ViewHolderChatConversationImage(meExtension: String, itemView: View) : ViewHolderChatConversationBase(meExtension, itemView) {

    var ownerPhotoIv: MaddogCircleImageView = itemView.findViewById(R.id.iv_item_owner_photo)
    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var ownerNameTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_owner_name)
    var contentIv: SquareImageView = itemView.findViewById(R.id.iv_item_content)
    var loadingPbar: ProgressBar = itemView.findViewById(R.id.pbar_item_loading)
    /**
     * Nullable because findViewById returns null when the inflated layout has no offline
     * indicator, so the visibility update below uses a safe call.
     */
    var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
    var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
    var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
    var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
    var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
    var downloadIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_chat_conversation_download)
    var forwardedTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)

    /**
     * Bind counter shared by all callbacks of this holder. For example, the row is bound to
     * message A (generation 1) and then recycled for message B (generation 2) before A's bitmap
     * arrives; A's callback sees 1 != 2 and returns without drawing over B.
     */
    private var bindGeneration = 0

    override fun showHeaderDate(wantVisible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden header takes no space in the row.
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun draw(context: Context, chatMessage: ChatMessageModel, previousMessage: ChatMessageModel?, replyMessage: ChatMessageModel?, query: String, callbackExtension: Callback<String>?, callbackLongClick: Callback<ChatMessageModel>?, callbackPreviousMessage: Callback<ChatMessageModel>?, callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?) {
        // Captured by value in every callback created during this bind, so a later bind can
        // invalidate them.
        val generation = ++bindGeneration
        val isOwnerMessage = chatMessage.extensionOwner == meExtension
        val isOfflineMessage = isOfflineMessage(chatMessage)
        val replyMessageId: String = chatMessage.replyMessageId
        // Only a first guess: it is turned off further down when the reply message is null or the
        // row is at adapter position 0.
        var showReplyMessage = replyMessageId.isNotEmpty()

        offlineIndicatorIv?.visibility = if (isOfflineMessage) View.VISIBLE else View.GONE
        ownerNameTv.text = if (isOwnerMessage) context.getString(R.string.label_you) else chatMessage.nameOwner

        // Name and photo are hidden only for a later message from the same owner; otherwise shown.
        if (previousMessage != null && adapterPosition > 0 && isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
            ownerNameTv.visibility = View.GONE
            ownerPhotoIv.visibility = View.GONE
        } else {
            ownerNameTv.visibility = View.VISIBLE
            ownerPhotoIv.visibility = View.VISIBLE
        }

        ownerPhotoIv.setOnClickListener {
            // Replaced on every bind, so the click reports the owner of the message now shown; a
            // null extensionOwner falls back to a fixed string.
            callbackExtension?.done(chatMessage.extensionOwner ?: "000000")
        }

        // Reset to the placeholder before any async load, so a recycled row never keeps the
        // previous owner's photo while the new one loads or when no load starts.
        ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))

        // Hidden photos (repeated owner) skip the network load entirely and keep the placeholder.
        if (ownerPhotoIv.visibility == View.VISIBLE) {
            // No load when the message has no owner image or the URL is the default photo
            // recognised by Strings; the placeholder set above stays.
            if (chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {
                ImageLoaderManager(context)
                    .setDefaultImage(R.drawable.ic_person_support_night)
                    .setSource(chatMessage.imageUrlOwner)
                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            if (generation != bindGeneration) return
                            if (bitmap != null) {
                                ownerPhotoIv.setImageBitmap(bitmap)
                            } else {
                                ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                            }
                        }
                    })
            }
        }

        // Placeholder first, so the previous message's picture is cleared before the loaders below
        // run.
        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)
        // A null forward flag counts as not forwarded.
        val wasForwarded: Boolean = chatMessage.forward ?: false
        forwardedTv.visibility = if (wasForwarded) View.VISIBLE else View.GONE

        if (showReplyMessage) {
            // A reply preview is never shown on the row at adapter position 0, even when
            // replyMessageId is set.
            if (adapterPosition > 0) {
                if (replyMessage != null) {
                    var replyOwner = replyMessage.nameOwner
                    val me = replyMessage.extensionOwner == meExtension
                    replyOwner = if (me) context.getString(R.string.label_you) else replyOwner
                    replySenderTv.text = replyOwner
                    // Content types: 1 and 5 image, 4 video, 6 voice message, 7 file
                    var contentText = replyMessage.content
                    // Content types other than those listed keep the reply's raw content as the
                    // preview text.
                    if (replyMessage.contentType == 1 || replyMessage.contentType == 5) {
                        contentText = context.getString(R.string.label_image)
                    } else if (replyMessage.contentType == 4) {
                        contentText = context.getString(R.string.label_video)
                    } else if (replyMessage.contentType == 6) {
                        contentText = context.getString(R.string.label_voice_message)
                    } else if (replyMessage.contentType == 7) {
                        contentText = context.getString(R.string.label_file)
                    }
                    replyContentTextTv.text = contentText
                    // Only type 1 gets a thumbnail; type 5 shows just the image label, with the
                    // thumbnail hidden.
                    if (replyMessage.contentType == 1) {
                        replyContentImageIv.visibility = View.VISIBLE
                        val relativeFilePath = replyMessage.content
                        // A .png reply is loaded through FilesManager, keyed by the reply's
                        // message id; any other name is read from local storage if present,
                        // otherwise a placeholder is shown. No download is started for reply
                        // thumbnails.
                        if (relativeFilePath.endsWith(".png")) {
                            FilesManager.images(replyMessage.idMessage)
                                .callbackBitmap(object : Callback<Bitmap> {
                                    override fun done(bitmap: Bitmap?) {
                                        if (generation != bindGeneration) return
                                        replyContentImageIv.setImageBitmap(bitmap)
                                    }
                                })
                                .source(relativeFilePath)
                                .start(itemView.context)
                        } else {
                            if (FilesManager.images("").isImageInStorage(relativeFilePath)) {
                                val image: File = FilesManager.images("").getFile(relativeFilePath)
                                ImageLoaderManager(context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(image.absolutePath)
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
                } else {
                    // The reply message could not be supplied, so the preview container is hidden
                    // instead of showing stale text.
                    showReplyMessage = false
                }

                if (showReplyMessage && replyMessage != null) {
                    // When the preview is hidden, no listener is set here; the container is GONE,
                    // so it cannot be clicked.
                    containerReplyFrom.setOnClickListener { callbackPreviousMessage?.done(replyMessage) }
                }
            } else {
                showReplyMessage = false
            }
        }

        // Applies the final decision from the checks above, including the cases that turned
        // showReplyMessage off.
        containerReplyFrom.visibility = if (showReplyMessage) View.VISIBLE else View.GONE

        // Starting state for the content load; the branches below hide the spinner when their load
        // finishes, and show the download icon when the file is missing.
        loadingPbar.visibility = View.VISIBLE
        downloadIv.visibility = View.GONE

        // The message content holds the file name or path that selects the loading branch.
        val relativeFilePath = chatMessage.content

        if (relativeFilePath.isNotEmpty()) {
            // Type 1 is a still image; every other content type falls through to the GIF branch.
            if (chatMessage.contentType == 1) {
                if (relativeFilePath.endsWith(".png")) {
                    // When the full image is not stored yet, the content path is loaded as a quick
                    // preview. Both this callback and the FilesManager one below may set
                    // contentIv, but only the FilesManager callback hides the spinner.
                    if (!FilesManager.images(chatMessage.idMessage).isImageInStorage()) {
                        ImageLoaderManager(context)
                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                            .setSource(relativeFilePath)
                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                override fun onLoaded(bitmap: Bitmap?) {
                                    if (generation != bindGeneration) return
                                    if (bitmap != null) {
                                        contentIv.setImageBitmap(bitmap)
                                    } else {
                                        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
                                    }
                                }
                            })
                    }

                    // Requested with contentSizeOriginal on every bind, whether or not the image
                    // is already stored; this callback is the only place the .png branch hides the
                    // progress bar.
                    FilesManager.images(chatMessage.idMessage)
                        .callbackBitmap(object : Callback<Bitmap> {
                            override fun done(bitmap: Bitmap?) {
                                if (generation != bindGeneration) return
                                loadingPbar.visibility = View.GONE
                                contentIv.setImageBitmap(bitmap)
                            }
                        })
                        .source(chatMessage.contentSizeOriginal)
                        .start(itemView.context)

                } else {
                    // A stored file is loaded straight from its absolute path, and the spinner and
                    // download icon are cleared once it is drawn.
                    if (FilesManager.images("").isImageInStorage(relativeFilePath)) {
                        val image: File = FilesManager.images("").getFile(relativeFilePath)
                        ImageLoaderManager(context)
                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                            .setSource(image.absolutePath)
                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                override fun onLoaded(bitmap: Bitmap?) {
                                    if (generation != bindGeneration) return
                                    if (bitmap != null) {
                                        contentIv.setImageBitmap(bitmap)
                                    } else {
                                        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
                                    }

                                    loadingPbar.visibility = View.GONE
                                    downloadIv.visibility = View.GONE
                                }
                            })
                    } else {
                        // The file is not stored locally; the "image" auto-download setting
                        // decides between fetching it now and waiting for a manual download.
                        val preferences = SettingsPreference(context)
                        if (preferences.isTypeAvailableForAutoDownload("image")) {
                            Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String?, String?>> {
                                override fun done(pair: Pair<String?, String?>) {
                                    if (generation != bindGeneration) return
                                    // An empty first value means the download succeeded
                                    if (pair.first!!.isEmpty()) {
                                        // After a successful download the file is resolved from
                                        // the same content path that was requested.
                                        val image: File = FilesManager.images("").getFile(chatMessage.content)
                                        ImageLoaderManager(context)
                                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                                            .setSource(image.absolutePath)
                                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                                override fun onLoaded(bitmap: Bitmap?) {
                                                    if (generation != bindGeneration) return
                                                    if (bitmap != null) {
                                                        contentIv.setImageBitmap(bitmap)
                                                    } else {
                                                        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
                                                    }

                                                    loadingPbar.visibility = View.GONE
                                                    downloadIv.visibility = View.GONE
                                                }
                                            })

                                    } else {
                                        // A failed download shows the placeholder and the download
                                        // icon, so the user can retry by hand.
                                        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
                                        downloadIv.visibility = View.VISIBLE
                                        loadingPbar.visibility = View.GONE
                                    }
                                }
                            })
                        } else {
                            // With auto-download off, nothing is fetched; the download icon offers
                            // a manual download instead.
                            contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
                            downloadIv.visibility = View.VISIBLE
                            loadingPbar.visibility = View.GONE
                        }
                    }
                }
            } else {
                // FilesManager's GIF loader draws into contentIv itself; its callback only drives
                // the spinner, and false leaves it spinning.
                if (relativeFilePath.endsWith(".gif")) {
                    FilesManager.withGifs().loadToImageView(context, chatMessage.idMessage, relativeFilePath, contentIv, object : Callback<Boolean> {
                        override fun done(b: Boolean) {
                            if (generation != bindGeneration) return
                            loadingPbar.visibility = if (b) View.GONE else View.VISIBLE
                        }
                    })
                } else {
                    // A GIF already in storage is played from its absolute path without a
                    // download.
                    if (FilesManager.withGifs().isGifInStorage(relativeFilePath)) {
                        val image: File = FilesManager.withGifs().getFile(relativeFilePath)
                        ImageLoaderManager(context)
                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                            .loadGifInImageViewAsync(image.absolutePath, contentIv, object : ImageLoaderManager.OnGifLoaded {
                                override fun onSuccess(isCompleted: Boolean) {
                                    if (generation != bindGeneration) return
                                    loadingPbar.visibility = View.GONE
                                    downloadIv.visibility = View.GONE
                                }
                            })
                    } else {
                        val preference = SettingsPreference(context)
                        // Same decision as in the image branch, but it reads the "gif"
                        // auto-download setting.
                        if (preference.isTypeAvailableForAutoDownload("gif")) {
                            Logic.get(context).downloadFile(chatMessage.content, object : Callback<Pair<String?, String?>> {
                                override fun done(pair: Pair<String?, String?>) {
                                    if (generation != bindGeneration) return
                                    // An empty first value means the download succeeded
                                    if (pair.first!!.isEmpty()) {
                                        // Like the image path, the downloaded GIF is found again
                                        // through its content path.
                                        val image: File = FilesManager.withGifs().getFile(chatMessage.content)
                                        ImageLoaderManager(context)
                                            .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)
                                            .loadGifInImageViewAsync(image.absolutePath, contentIv, object : ImageLoaderManager.OnGifLoaded {
                                                override fun onSuccess(isCompleted: Boolean) {
                                                    if (generation != bindGeneration) return
                                                    loadingPbar.visibility = View.GONE
                                                    downloadIv.visibility = View.GONE
                                                }
                                            })
                                    } else {
                                        // contentIv keeps the placeholder set at the start of
                                        // draw; only the download icon and the spinner change.
                                        downloadIv.visibility = View.VISIBLE
                                        loadingPbar.visibility = View.GONE
                                    }
                                }
                            })
                        } else {
                            downloadIv.visibility = View.VISIBLE
                            loadingPbar.visibility = View.GONE
                        }
                    }
                }
            }
        } else {
            // With empty content nothing can be loaded, so the placeholder stays and the download
            // icon remains GONE from the reset above.
            contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_photo_chat_conversation_default))
            loadingPbar.visibility = View.GONE
        }
        // relativeFilePath is chatMessage.content, and no string ends with both ".png" and ".gif",
        // so this test is true on every bind and the listener is always set.
        if (!relativeFilePath.endsWith(".png") || !chatMessage.content.endsWith(".gif")) {
            // A new listener on each bind captures this bind's chatMessage, replacing the one from
            // the row's previous message.
            contentIv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // callbackImage fires only for non-empty content, while messageClickListener
                    // below fires on every click.
                    callbackImage?.apply {
                        if (chatMessage.content.isNotEmpty()) {
                            done(Pair.create(chatMessage, contentIv))
                        }
                    }

                    messageClickListener?.apply {
                        done(Pair.create(chatMessage, contentIv))
                    }
                }
            })
        }
    }
}
