/*
 * Binds one text chat message to its row views, and the base class supplies meExtension and the
 * ownership and offline checks. The constructor resolves every child view once, and draw then
 * resets each one for the message given. Rows can be reused, so draw sets each visibility and
 * listener it touches. Owner photos and reply thumbnails load asynchronously, and every callback
 * checks a per-bind counter so a late result is dropped once the row holds another message. The
 * message body becomes a deleted label, a tappable not-secured notice, or linkified text with
 * search matches highlighted.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.util.Pair
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.EmphasisTextView
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.utility.Navigator
import com.alretix.util.Strings
import java.io.File

/**
 * A row view holder for text messages, where meExtension identifies the local user's messages.
 */
class ViewHolderChatConversationText(meExtension: String, itemView: View) :
        ViewHolderChatConversationBase(meExtension, itemView) {

    lateinit var dateTv: AppCompatTextView
    lateinit var headerDateTv: AppCompatTextView
    lateinit var card: RelativeLayout
    lateinit var ownerPhotoIv: MaddogCircleImageView
    lateinit var ownerNameTv: AppCompatTextView
    lateinit var contentTv: EmphasisTextView

    /**
     * Nullable because the cast allows the layout to lack this view, so the code only touches it
     * through safe calls.
     */
    var offlineIndicatorIv: AppCompatImageView? = null

    lateinit var containerReplyFrom: LinearLayout
    lateinit var replySenderTv: AppCompatTextView
    lateinit var replyContentTextTv: AppCompatTextView
    lateinit var replyContentImageIv: AppCompatImageView

    lateinit var forwardedTv: AppCompatTextView

    /**
     * Counts draw calls on this holder, and async callbacks compare it with the value they
     * captured. For example, a photo requested in bind 5 that arrives after the row was rebound as
     * bind 6 is ignored.
     */
    private var bindGeneration = 0

    /**
     * The view lookups run once per holder, so draw never searches the hierarchy again.
     */
    init {
        dateTv = itemView.findViewById(R.id.tv_item_date) as AppCompatTextView
        headerDateTv = itemView.findViewById(R.id.tv_item_date_header) as AppCompatTextView
        card = itemView.findViewById(R.id.layout_item_chat_conversation_text) as RelativeLayout
        ownerPhotoIv = itemView.findViewById(R.id.iv_item_owner_photo) as MaddogCircleImageView
        ownerNameTv = itemView.findViewById(R.id.tv_item_owner_name) as AppCompatTextView
        contentTv = itemView.findViewById(R.id.tv_item_content) as EmphasisTextView

        // Resolved the same way as the others, but stored as nullable because the view may be
        // missing.
        offlineIndicatorIv = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation) as AppCompatImageView?

        containerReplyFrom = itemView.findViewById(R.id.layout_container_reply_text) as LinearLayout
        replySenderTv = itemView.findViewById(R.id.tv_item_reply_owner) as AppCompatTextView
        replyContentTextTv = itemView.findViewById(R.id.tv_item_reply_content_text) as AppCompatTextView
        replyContentImageIv = itemView.findViewById(R.id.iv_item_reply_content_image) as AppCompatImageView

        forwardedTv = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label) as AppCompatTextView
    }

    /**
     * Toggles only the header date, whose text draw has already filled.
     */
    override fun showHeaderDate(wantVisible: Boolean) {
        headerDateTv.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    /**
     * Must run on the UI thread because it changes views directly. The query drives highlighting
     * and may be empty. Each callback is optional and is invoked only when non-null.
     */
    override fun draw(context: Context,
                      chatMessage: ChatMessageModel,
                      previousMessage: ChatMessageModel?,
                      replyMessage: ChatMessageModel?,
                      query: String,
                      callbackExtension: Callback<String>?,
                      callbackLongClick: Callback<ChatMessageModel>?,
                      callbackPreviousMessage: Callback<ChatMessageModel>?,
                      callbackImage: Callback<Pair<ChatMessageModel, ImageView>>?
    ) {

        // True when the local user sent this message, which decides whether the owner name shows
        // the "you" label.
        val areEqual = chatMessage.extensionOwner == meExtension
        // Pre-increment so this bind gets a new value that its async callbacks can later compare
        // against the field.
        val generation = ++bindGeneration
        val offlineMessage: Boolean = isOfflineMessage(chatMessage)
        val offlineVisibility: Int = if (offlineMessage) View.VISIBLE else View.GONE
        // A non-empty replyMessageId requests the reply block, but it may still be hidden later if
        // replyMessage is null.
        var replyVisibility = if (chatMessage.replyMessageId.length > 0) View.VISIBLE else View.GONE
        // The safe call skips this silently when the layout has no offline indicator.
        offlineIndicatorIv?.visibility = offlineVisibility
        ownerNameTv.text = if (areEqual) context.getString(R.string.label_you) else chatMessage.nameOwner

        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)
        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        val forward = chatMessage.forward
        // Only an explicit true shows the label, so null and false both hide it.
        forwardedTv.visibility = if (forward == true) View.VISIBLE else View.GONE

        //region show hide date from other messages.
        // The first row always shows name, photo and time. Later rows hide them when the
        // previous message has the same owner, which groups runs of messages.
        if (previousMessage != null && adapterPosition > 0 && isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
            ownerNameTv.visibility = View.GONE
            ownerPhotoIv.visibility = View.GONE
            dateTv.visibility = View.GONE
        } else {
            ownerNameTv.visibility = View.VISIBLE
            ownerPhotoIv.visibility = View.VISIBLE
            dateTv.visibility = View.VISIBLE
        }
        //endregion

        ownerPhotoIv.setOnClickListener {
            if (callbackExtension != null) {
                // Sends the owner's extension, or the fixed fallback when it is null, so the
                // callback always gets a non-null string.
                callbackExtension.done(chatMessage.extensionOwner ?: "000000")
            }

        }

        // Sets the placeholder first so a reused row never briefly shows the previous owner's
        // photo while the new one loads.
        ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        // Skips the network load when the photo is hidden by grouping, when there is no URL, or
        // when the URL is the default threads photo.
        if (ownerPhotoIv.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && !Strings.isStringDefaultThreadsPhoto(chatMessage.imageUrlOwner)) {

            ImageLoaderManager(itemView.context)
                    .setDefaultImage(R.drawable.ic_person_support_night)
                    .setSource(chatMessage.imageUrlOwner)
                    .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmap: Bitmap?) {
                            // Drops the result if the row was rebound after this request was made.
                            if (generation != bindGeneration) return
                            if (bitmap != null) {
                                ownerPhotoIv.setImageBitmap(bitmap)
                            } else {
                                ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
                            }
                        }
                    })

        } else {
            ownerPhotoIv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_person_support_night))
        }

        /**
         *  ####### Reply region BEGIN  #######
         */
        if (replyVisibility == View.VISIBLE) {
            // Fills the reply preview only when the replied-to message was supplied.
            if (replyMessage != null) {
                val nameOwnerReply = if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you) else replyMessage.nameOwner
                replySenderTv.text = nameOwnerReply


                // Media types show a label instead of their raw content: 1 and 5 map to image, 4
                // to video, 6 to voice message, and 7 to file. Any other type shows the reply's
                // text as is.
                replyContentTextTv.text = when (replyMessage.contentType) {
                    1 -> {
                        context.getString(R.string.label_image)
                    }
                    4 -> {
                        context.getString(R.string.label_video)
                    }
                    5 -> {
                        context.getString(R.string.label_image)
                    }
                    6 -> {
                        context.getString(R.string.label_voice_message)
                    }
                    7 -> {
                        context.getString(R.string.label_file)
                    }
                    else -> {
                        replyMessage.content
                    }
                }

                // Only type 1 gets a thumbnail, even though type 5 also shows the image label.
                if (replyMessage.contentType == 1) {
                    replyContentImageIv.visibility = View.VISIBLE
                    // A .png reply loads through FilesManager under the replied-to message id.
                    // Other names load from local storage if present, or else show the
                    // placeholder.
                    if (replyMessage.content.endsWith(".png")) {
                        FilesManager.images(replyMessage.idMessage)
                                .callbackBitmap(object : Callback<Bitmap> {
                                    override fun done(resource: Bitmap?) {
                                        if (generation != bindGeneration) return
                                        replyContentImageIv.setImageBitmap(resource)
                                    }
                                })
                                .source(replyMessage.content)
                                .start(itemView.context)
                    } else {
                        // Uses the stored file's absolute path only after confirming it is in
                        // storage, so the loader never gets a missing path.
                        if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                            val image: File = FilesManager.images("").getFile(replyMessage.content)
                            ImageLoaderManager(itemView.context)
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
                // Without the replied-to message, the block is hidden even though an id was set.
                replyVisibility = View.GONE
            }
            // The listener is set only for a visible reply, so tapping it passes the replied-to
            // message to callbackPreviousMessage.
            if (replyVisibility == View.VISIBLE && replyMessage != null) {
                containerReplyFrom.setOnClickListener { callbackPreviousMessage?.done(replyMessage) }
            }
        }
        // Applied after the reply branch so the null-message case above also hides the container.
        containerReplyFrom.visibility = replyVisibility
        // #######Reply region  END  ####### #

        card.setOnClickListener(null)
        // Type 8 is a deleted message, which shows a bold label instead of content and gets no
        // links or highlighting.
        if (chatMessage.contentType == 8) {
            contentTv.text = Strings.CharSequenceStyle().addBold(context.getString(R.string.label_deleted_message)).build()

        } else {
            // The literal "<EMPTY>" content shows a bold not-secured notice, and tapping the card
            // opens a help page in the browser.
            if (chatMessage.content.equals("<EMPTY>")) {
                contentTv.text = Strings.CharSequenceStyle().addBold(context.getString(R.string.indicator_message_not_secured)).build()
                card.setOnClickListener {
                    val intent = Navigator.intentOpenBrowser(context, "https://www.chatapp.example/faq.asp?e=1#msginseg")
                    // NEW_TASK is added because the given context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            } else {
                contentTv.text = if (chatMessage.contentType == 8) {
                    Strings.CharSequenceStyle().addBold(context.getString(R.string.label_deleted_message)).build()
                } else {
                    chatMessage.content
                }

                // Runs after the text is set because addLinks scans the current text to create URL
                // spans.
                LinkifyCompat.addLinks(contentTv, Linkify.WEB_URLS)
                contentTv.setLinkTextColor(ContextCompat.getColor(context, R.color.colorPrimary))

                // The query and its colour are stored every time, but highlight() runs only when
                // the query is non-empty.
                contentTv.setTextToHighlight(query)
                contentTv.setCaseInsensitive(true)
                contentTv.setTextHighlightColorValue(ContextCompat.getColor(context, R.color.my_green))
                if (query.isNotEmpty()) {
                    contentTv.highlight()
                }
            }
        }

    }

}
