/*
 * Binds one image or GIF chat message into a recycled list row: sender name and avatar, time and
 * day header, an optional quoted reply, the forwarded label and the picture itself. draw()
 * rewrites these views on each bind, and it first stores the message id in boundImageMessageId.
 * Most async callbacks (avatar, reply thumbnail, main image loads and downloads) check isBoundTo
 * before touching views, so a result that arrives after the row was rebound to another message is
 * dropped. The main picture comes from local storage, a remote load, a FilesManager fetch or an
 * auto-download through Logic, depending on content type, file extension and settings. The spinner
 * and download icon are switched as each path ends. Taps on the avatar, the reply box and the card
 * go to callbacks passed into draw() or to messageClickListener.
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
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings

/**
 * meExtension is compared with each message's extensionOwner, here and for the quoted reply, to
 * decide whether the current user sent it.
 */
class ViewHolderChatConversationImageOld(meExtension: String, itemView: View) :
        ViewHolderChatConversationBase(meExtension, itemView) {

    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat)
    /**
     * These views are typed nullable because findViewById returns null when a layout lacks the id;
     * draw() null-checks them before every use.
     */
    var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
    var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
    var contentIv: SquareImageView= itemView.findViewById(R.id.iv_item_content)
    var loadingPbar: ProgressBar = itemView.findViewById(R.id.pbar_item_loading)
    var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
    var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_image)
    var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
    var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
    var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
    var downloadIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_chat_conversation_download)

    var forwardedTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)

    /**
     * Holds the id of the message most recently passed to draw(). Async callbacks compare against
     * it to tell whether the row still shows their message.
     */
    private var boundImageMessageId: String? = null

    /**
     * True only while the last draw() call was for a message with the same idMessage. For example,
     * if the row is bound to message A and then rebound to B, A's late callbacks see false and
     * return.
     */
    private fun isBoundTo(message: ChatMessageModel) = boundImageMessageId == message.idMessage

    override fun showHeaderDate(wantVisible: Boolean) {
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    /**
     * Binds chatMessage to the row. previousMessage drives the day header and the collapsing of
     * repeated sender names, and replyMessage is the quoted message when one exists. Callbacks may
     * be null, in which case the matching tap does nothing.
     */
    override fun draw(context: Context, chatMessage: ChatMessageModel, previousMessage: ChatMessageModel?, replyMessage: ChatMessageModel?, query: String, callbackExtension: Callback<String>?, callbackLongClick: Callback<ChatMessageModel>?, callbackPreviousMessage: Callback<ChatMessageModel>?,
              callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?) {
        // Must run before any async load starts, so that callbacks started by this bind match and
        // callbacks from earlier binds do not.
        boundImageMessageId = chatMessage.idMessage
        val isOwner = chatMessage.extensionOwner == meExtension
        // The day header is shown when isPreviousDayEqual, given the adapter position, reports
        // that the previous message falls on another day.
        val isDateDifferent = !isPreviousDayEqual(chatMessage, adapterPosition, previousMessage)

        val ownerIvVisibility: Int
        val loadingDrawableId: Int
        // The user's own messages hide the avatar and name and use the accent placeholder; other
        // senders' messages show them and use the black placeholder.
        if (isOwner) {
            ownerIvVisibility = View.GONE
            loadingDrawableId = R.drawable.ic_image_photo_accent
        } else {
            ownerIvVisibility = View.VISIBLE
            loadingDrawableId = R.drawable.ic_image_photo_black
        }

        val offlineMessageVisibility = if (isOfflineMessage(chatMessage)) View.VISIBLE else View.GONE
        val replyId = chatMessage.replyMessageId
        // Declared var because later branches turn it to GONE when there is no reply message or
        // the row is at position 0.
        var replyVisibility = if (replyId!!.isNotEmpty()) View.VISIBLE else View.GONE

        offlineIndicatorIv?.visibility = offlineMessageVisibility
        if (ownerNameTv != null) {
            ownerNameTv!!.visibility = ownerIvVisibility
            ownerNameTv!!.text = chatMessage.nameOwner

            // In groups the name is hidden when the previous message has the same owner, so a run
            // of messages shows the name once. Outside groups the name is always hidden.
            if (isGroup) {
                if (previousMessage != null && isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
                    ownerNameTv!!.visibility = View.GONE
                }
            } else {
                ownerNameTv!!.visibility = View.GONE
            }
        }

        if (ownerPhotoIv != null) {
            ownerPhotoIv!!.visibility = ownerIvVisibility
            // The listener is replaced on each bind and captures this chatMessage. When the owner
            // extension is null, a fixed fallback string is passed instead.
            ownerPhotoIv!!.setOnClickListener {
                if (callbackExtension != null) {
                    callbackExtension.done(chatMessage.extensionOwner ?: "000000")
                }
            }

            // The default avatar is set before the async load, so a recycled row does not keep
            // showing the previous sender's photo while the new one loads.
            ownerPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
            // A remote load runs only when the avatar is visible, the message has an owner image
            // URL and Strings does not flag that URL as the default photo.
            if (ownerPhotoIv!!.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {
                val loaderManager = ImageLoaderManager(context).setDefaultImage(R.drawable.ic_person_support_night)
                loaderManager.setSource(chatMessage.imageUrlOwner).loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        // A stale result is ignored. A null bitmap falls back to the default
                        // avatar.
                        if (!isBoundTo(chatMessage)) return
                        if (bitmap != null) {
                            ownerPhotoIv?.setImageBitmap(bitmap)
                        } else {
                            ownerPhotoIv?.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                        }
                    }
                })
            } else {
                ownerPhotoIv!!.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
            }
        }

        // The placeholder is shown first; the branches below replace it once their load finishes.
        contentIv.setImageDrawable(AppCompatResources.getDrawable(context, loadingDrawableId))
        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)

        // A null forward flag counts as not forwarded.
        val isForwarded = chatMessage.forward ?: false
        forwardedTv.visibility = if (isForwarded) View.VISIBLE else View.GONE

        headerDateTv.visibility = if (isDateDifferent) View.VISIBLE else View.GONE
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        if (replyVisibility == View.VISIBLE) {
            // At adapter position 0 the reply box is hidden even when a reply id is present.
            if (adapterPosition > 0) {

                if (replyMessage != null) {
                    val replySenderStr: String
                    // The quoted sender shows the "you" label when the reply came from
                    // meExtension. A null name becomes empty text.
                    replySenderStr = if (replyMessage.extensionOwner == meExtension) {
                        context.getString(R.string.label_you)
                    } else {
                        replyMessage.nameOwner ?: ""
                    }
                    replySenderTv.text = replySenderStr

                    // Each content type listed gets a fixed label string in place of its content;
                    // any other type shows the reply's raw content.
                    val message: CharSequence? = when (replyMessage.contentType) {
                        1 -> context.getString(R.string.label_image)
                        4 -> context.getString(R.string.label_video)
                        6 -> context.getString(R.string.label_voice_message)
                        7 -> context.getString(R.string.label_file)
                        5 -> context.getString(R.string.label_image)
                        else -> replyMessage.content
                    }

                    replyContentTextTv.text = message

                    // Only content type 1 gets a thumbnail. Type 5 shares the image label but
                    // takes the text-only branch.
                    if (replyMessage.contentType == 1) {
                        replyContentImageIv.visibility = View.VISIBLE

                        val image = replyMessage.content
                        // A ".png" content goes through FilesManager keyed by the reply's id, with
                        // the content as source. Other names are looked up in local image storage
                        // by file name.
                        if (image.endsWith(".png")) {
                            FilesManager
                                    .images(replyMessage.idMessage)
                                    .callbackBitmap(object : Callback<Bitmap> {
                                        override fun done(`object`: Bitmap) {
                                            if (!isBoundTo(chatMessage)) return
                                            replyContentImageIv.setImageBitmap(`object`)
                                        }
                                    })
                                    .source(image)
                                    .start(itemView.context)

                        } else {
                            // The reply thumbnail is never downloaded here. If the file is not
                            // stored, the black placeholder is shown.
                            val imageFileManager = FilesManager.images("")
                            if (imageFileManager.isImageInStorage(image)) {
                                val file = FilesManager.images("").getFile(image)
                                val loaderManager = ImageLoaderManager(context).setDefaultImage(R.drawable.ic_image_photo_black)
                                loaderManager
                                        .setSource(file.absolutePath)
                                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                            override fun onLoaded(bitmap: Bitmap?) {
                                                if (!isBoundTo(chatMessage)) return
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
                    // A reply id with no matching reply message hides the quote box.
                    replyVisibility = View.GONE
                }

                if (replyVisibility == View.VISIBLE && replyMessage != null) {
                    // Tapping the quote passes the replied-to message to callbackPreviousMessage,
                    // when that callback is set.
                    containerReplyFrom.setOnClickListener {
                        if (callbackPreviousMessage != null) {
                            callbackPreviousMessage.done(replyMessage)
                        }
                    }
                }
            } else {
                replyVisibility = View.GONE
            }
        }

        // Visibility is applied once, after all the reply branches above have settled its final
        // value.
        containerReplyFrom.visibility = replyVisibility

        // Every bind starts with the spinner shown and the download icon hidden. Each branch below
        // hides the spinner once it finishes.
        loadingPbar.visibility = View.VISIBLE
        // The download icon starts hidden and is shown only by the branches below that cannot get
        // the picture without a manual download.
        downloadIv.visibility = View.GONE

        val image = chatMessage.content
        if (image!!.isNotEmpty()) {
            // Content type 1 takes the image paths; every other type is handled as a GIF.
            if (chatMessage.contentType == 1) {
                // For ".png" content, when no file is stored under this message id, the content
                // URL is loaded directly as a quick preview. FilesManager is then always asked for
                // contentSizeOriginal, and only its callback hides the spinner and replaces the
                // preview.
                if (image.endsWith(".png")) {
                    val idMessage = chatMessage.idMessage
                    if (!FilesManager.images(idMessage).isImageInStorage()) {
                        val loaderManager = ImageLoaderManager(context).setDefaultImage(loadingDrawableId)
                        loaderManager
                                .setSource(image)
                                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                    override fun onLoaded(bitmap: Bitmap?) {
                                        if (!isBoundTo(chatMessage)) return
                                        contentIv.setImageBitmap(bitmap)
                                    }
                                })
                    }

                    FilesManager
                            .images(idMessage)
                            .callbackBitmap(object : Callback<Bitmap> {
                                override fun done(`object`: Bitmap) {
                                    if (!isBoundTo(chatMessage)) return
                                    loadingPbar.visibility = View.GONE
                                    contentIv.setImageBitmap(`object`)
                                }
                            })
                            .source(chatMessage.contentSizeOriginal)
                            .start(itemView.context)
                } else {
                    // Any other extension means the content is a file name. A stored file is
                    // decoded from its absolute path, and the spinner and download icon are both
                    // hidden once the bitmap arrives.
                    val imageFileManager = FilesManager.images("")
                    if (imageFileManager.isImageInStorage(image)) {
                        val file = FilesManager.images("").getFile(image)
                        val loaderManager = ImageLoaderManager(context).setDefaultImage(loadingDrawableId)
                        loaderManager
                                .setSource(file.absolutePath)
                                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                    override fun onLoaded(bitmap: Bitmap?) {
                                        if (!isBoundTo(chatMessage)) return
                                        contentIv.setImageBitmap(bitmap)
                                        loadingPbar.visibility = View.GONE
                                        downloadIv.visibility = View.GONE
                                    }
                                })
                    } else {
                        // A file that is not stored is fetched only when the "image" type is
                        // enabled for auto-download; otherwise the placeholder and download icon
                        // are shown at once.
                        val settings = SettingsPreference(context)
                        if (settings.isTypeAvailableForAutoDownload("image")) {
                            Logic.get(context)
                                    .downloadFile(chatMessage.content!!, object : Callback<Pair<String, String>> {
                                        override fun done(`object`: Pair<String, String>) {
                                            if (!isBoundTo(chatMessage)) return
                                            // An empty error means the download succeeded
                                            if (`object`.first!!.isEmpty()) {
                                                // After a successful download the file is resolved
                                                // again by the same content name, then decoded. A
                                                // null bitmap falls back to the black placeholder.
                                                val file = FilesManager.images("").getFile(chatMessage.content!!)
                                                val loaderManager = ImageLoaderManager(context).setDefaultImage(loadingDrawableId)
                                                loaderManager
                                                        .setSource(file.absolutePath)
                                                        .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                                                            override fun onLoaded(bitmap: Bitmap?) {
                                                                if (!isBoundTo(chatMessage)) return
                                                                if (bitmap != null) {
                                                                    contentIv.setImageBitmap(bitmap)
                                                                } else {
                                                                    contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                                                                }
                                                                downloadIv.visibility = View.GONE
                                                                loadingPbar.visibility = View.GONE
                                                            }
                                                        })
                                            } else {
                                                // A non-empty error leaves the placeholder, shows
                                                // the download icon and stops the spinner.
                                                contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                                                downloadIv.visibility = View.VISIBLE
                                                loadingPbar.visibility = View.GONE
                                            }
                                        }
                                    })
                        } else {
                            contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                            downloadIv.visibility = View.VISIBLE
                            loadingPbar.visibility = View.GONE
                        }
                    }
                }
            } else {
                //GIF
                if (image.endsWith(".gif")) {
                    // ".gif" content is loaded by FilesManager using the message id and content.
                    // Its Boolean result hides the spinner on true and keeps it shown on false.
                    FilesManager
                            .withGifs()
                            .loadToImageView(context, chatMessage.idMessage, image, contentIv, object : Callback<Boolean> {
                                override fun done(`object`: Boolean) {
                                    loadingPbar.visibility = if (`object`) View.GONE else View.VISIBLE
                                }
                            })
                } else {
                    // Other GIF content follows the same pattern as images: a stored file by name,
                    // else an auto-download gated by the "gif" setting, else the download icon.
                    val gifFileManager = FilesManager.withGifs()
                    if (gifFileManager.isGifInStorage(image)) {
                        val file = FilesManager.withGifs().getFile(image)
                        val loaderManager = ImageLoaderManager(context).setDefaultImage(loadingDrawableId)
                        loaderManager
                                .loadGifInImageViewAsync(file.absolutePath, contentIv, object : ImageLoaderManager.OnGifLoaded {
                                    // Both indicators are hidden whatever value isCompleted
                                    // carries.
                                    override fun onSuccess(isCompleted: Boolean) {
                                        downloadIv.visibility = View.GONE
                                        loadingPbar.visibility = View.GONE
                                    }
                                })
                    } else {
                        val settings = SettingsPreference(context)
                        if (settings.isTypeAvailableForAutoDownload("gif")) {
                            Logic.get(context)
                                    .downloadFile(chatMessage.content!!, object : Callback<Pair<String, String>> {
                                        override fun done(`object`: Pair<String, String>) {
                                            if (!isBoundTo(chatMessage)) return
                                            // An empty error means the download succeeded
                                            if (`object`.first!!.isEmpty()) {
                                                val file = FilesManager.withGifs().getFile(chatMessage.content!!)
                                                val loaderManager = ImageLoaderManager(context).setDefaultImage(loadingDrawableId)
                                                loaderManager
                                                        .loadGifInImageViewAsync(file.absolutePath, contentIv, object : ImageLoaderManager.OnGifLoaded {
                                                            override fun onSuccess(isCompleted: Boolean) {
                                                                downloadIv.visibility = View.GONE
                                                                loadingPbar.visibility = View.GONE
                                                            }
                                                        })
                                            } else {
                                                // A failed GIF download keeps the current drawable,
                                                // shows the download icon and hides the spinner.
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
            // Empty content shows the black placeholder and stops the spinner. The download icon
            // stays hidden from the reset above.
            contentIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            loadingPbar.visibility = View.GONE
        }

        if (!image.endsWith(".png") || !image.endsWith(".gif")) {
            // On a card tap, callbackImage receives the message and content view only when the
            // content is non-empty. messageClickListener receives the same pair whenever it is
            // set.
            card.setOnClickListener {
                if (chatMessage.content!!.isNotEmpty()) {
                    if (callbackImage != null) {
                        callbackImage.done(Pair.create(chatMessage, contentIv))
                    }
                }

                if (messageClickListener != null) {
                    messageClickListener!!.done(Pair.create(chatMessage, contentIv))
                }
            }
        }
    }
}
