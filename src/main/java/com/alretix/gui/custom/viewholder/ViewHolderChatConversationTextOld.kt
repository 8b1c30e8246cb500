/*
 * Binds one text chat message into a recycled list row: the sender's name and photo, the time, a
 * day header, forwarded and offline markers, an optional quoted-reply preview, and the message
 * body with links and search highlighting. draw does all of this in one pass. It works out each
 * visibility first, writes the results to the views, and sets click listeners that pass the
 * sender, the message or its reply back through the supplied callbacks. The same holder is reused
 * for other messages, so each async image result is checked against a bind counter or the photo
 * view's tag before it is written, and a late result from an earlier bind is dropped.
 */
package com.alretix.gui.custom.viewholder

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.util.Linkify
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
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

/**
 * Holder for text-message rows. The photo, name and offline views are nullable because
 * findViewById returns null when a layout lacks them, and every use of them goes through a safe
 * call.
 */
class ViewHolderChatConversationTextOld(meExtension: String, itemView: View) :
    ViewHolderChatConversationBase(meExtension, itemView) {
    var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
    var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
    var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat)
    var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
    var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
    var contentTv: EmphasisTextView = itemView.findViewById(R.id.tv_item_content)
    var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
    var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
    var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
    var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
    var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
    var forwardTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)

    /**
     * Incremented on every draw. Reply-image callbacks capture the value at bind time and discard
     * their result if it has changed: bind A sets 1, a rebind B sets 2, and A's late bitmap sees 1
     * != 2 and is ignored.
     */
    private var bindGeneration = 0

    /**
     * Changes only the day header. draw also sets this visibility, so whichever of the two runs
     * last decides it.
     */
    override fun showHeaderDate(wantVisible: Boolean) {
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
        // Captured before any async work starts, so that the callbacks below can tell whether this
        // row has since been rebound.
        val generation = ++bindGeneration
        val isOwner = chatMessage.extensionOwner == meExtension
        // The day header appears only when the base-class check reports that this message and the
        // previous one are not on the same day.
        val showHeaderDate = isPreviousDayEqual(
            chatMessage,
            adapterPosition,
            previousMessage
        ).not()
        // Own messages hide the sender photo and name, and other senders' messages show them. The
        // name's visibility is refined further below for group chats.
        val visibilityViews =
            if (isOwner) View.GONE
            else View.VISIBLE
        // Link colour: white in the user's own bubbles, the primary colour in everyone else's.
        val color = if (isOwner) android.R.color.white else R.color.colorPrimary
        val isOfflineMessage = if (isOfflineMessage(chatMessage)) View.VISIBLE
        else View.GONE
        // Declared var because it is lowered to GONE below when the message has a reply id but no
        // reply model was passed in.
        var visibilityReplyMessage =
            if (chatMessage.replyMessageId.isNotEmpty()) View.VISIBLE
            else View.GONE

        offlineIndicatorIv?.visibility = isOfflineMessage
        ownerNameTv?.visibility = visibilityViews
        ownerNameTv?.text = chatMessage.nameOwner

        dateTv.text = Strings.parseChatConversationHour(context, chatMessage.date)

        // forward is nullable, and null counts as not forwarded.
        forwardTv.visibility =
            if (chatMessage.forward ?: false) View.VISIBLE
            else View.GONE

        headerDateTv.visibility =
            if (showHeaderDate) View.VISIBLE
            else View.GONE

        headerDateTv.text = Strings.parseChatConversationDate(chatMessage.date)

        // In a group, the name is hidden when the previous message has the same sender, so a run
        // of messages shows the name once. Outside groups the name is always hidden. In a group
        // with no previous message, the visibility set above is kept.
        if (isGroup && previousMessage != null) {
            if (isPreviousMessageFromSameOwner(chatMessage, previousMessage)) {
                ownerNameTv?.visibility = View.GONE
            }
        } else if (isGroup.not()) {
            ownerNameTv?.visibility = View.GONE
        }

        ownerPhotoIv?.visibility = visibilityViews
        // This listener is set even when the photo is hidden. It passes the sender's extension, or
        // a fixed fallback string when the owner is null.
        ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(chatMessage.extensionOwner ?: "000000")
        }
        // The remote photo is loaded only when the photo view is visible, the message has an owner
        // image URL, and Strings does not treat that URL as the default threads photo. In every
        // other case the placeholder is shown.
        if (ownerPhotoIv?.visibility == View.VISIBLE && chatMessage.hasUserImageUrl() && Strings.isStringDefaultThreadsPhoto(
                chatMessage.imageUrlOwner
            )
                .not()
        ) {
            // The placeholder is set first so that a recycled row does not show the previous
            // sender's photo while this one loads.
            ownerPhotoIv!!.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_person_support_night
                )
            )
            // The tag records the URL that this bind expects. onLoaded compares against it, so a
            // load started for an earlier message cannot overwrite this one.
            ownerPhotoIv!!.tag = chatMessage.imageUrlOwner
            ImageLoaderManager(itemView.context)
                .setDefaultImage(R.drawable.ic_person_support_night)
                .setSource(chatMessage.imageUrlOwner)
                .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {
                    override fun onLoaded(bitmap: Bitmap?) {
                        // Stale-load guard: the tag has changed, or was cleared in the else
                        // branch, since this load started.
                        if (ownerPhotoIv?.tag != chatMessage.imageUrlOwner) return
                        // A failed load delivers a null bitmap and falls back to the placeholder.
                        if (bitmap != null) {
                            ownerPhotoIv!!.setImageBitmap(bitmap)
                        } else {
                            ownerPhotoIv!!.setImageDrawable(
                                AppCompatResources.getDrawable(
                                    context,
                                    R.drawable.ic_person_support_night
                                )
                            )
                        }
                    }
                })
        } else {
            // Clearing the tag makes any load still running from an earlier bind fail the check in
            // onLoaded.
            ownerPhotoIv?.tag = null
            ownerPhotoIv?.setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.ic_person_support_night
                )
            )
        }

        // Reply
        if (visibilityReplyMessage == View.VISIBLE) {
            if (replyMessage != null) {
                // The quoted author is shown as the "you" label when the reply was written by the
                // current user.
                val ownerLabel =
                    if (replyMessage.extensionOwner == meExtension) context.getString(R.string.label_you)
                    else replyMessage.nameOwner
                replySenderTv.text = ownerLabel
                // Non-text replies are summarised by a label chosen from the content type, with
                // types 1 and 5 both using the image label. Any other type shows the raw content.
                replyContentTextTv.text =
                    when (replyMessage.contentType) {
                        1, 5 -> context.getString(R.string.label_image)
                        4 -> context.getString(R.string.label_video)
                        6 -> context.getString(R.string.label_voice_message)
                        7 -> context.getString(R.string.label_file)
                        else -> replyMessage.content
                    }
                // Only type 1 gets a thumbnail. Type 5 shows the image label but hides the
                // thumbnail.
                if (replyMessage.contentType == 1) {
                    replyContentImageIv.visibility = View.VISIBLE
                    val fileName = replyMessage.content
                    // A .png name is fetched through FilesManager using the message id. Other
                    // names are read from local storage when present, and the placeholder is shown
                    // when they are not.
                    if (fileName.endsWith(".png")) {
                        FilesManager.images(replyMessage.idMessage)
                            .callbackBitmap(object : Callback<Bitmap> {
                                override fun done(bitmap: Bitmap?) {
                                    // Skip the write if the row has been rebound since this
                                    // request started.
                                    if (generation != bindGeneration) return
                                    replyContentImageIv.setImageBitmap(
                                        bitmap
                                    )
                                }
                            })
                            .source(replyMessage.content)
                            .start(itemView.context)
                    } else if (FilesManager.images("").isImageInStorage(replyMessage.content)) {
                        val file = FilesManager.images("")
                            .getFile(replyMessage.content)
                        ImageLoaderManager(itemView.context)
                            .setDefaultImage(R.drawable.ic_image_photo_black)
                            .setSource(file.absolutePath)
                            .loadImageAsyncWithFitCenter(object : ImageLoaderManager.OnImageLoaded {

                                override fun onLoaded(bitmap: Bitmap?) {
                                    if (generation != bindGeneration) return
                                    replyContentImageIv.setImageBitmap(
                                        bitmap
                                    )
                                }
                            })
                    } else {
                        replyContentImageIv.setImageDrawable(
                            AppCompatResources.getDrawable(
                                context,
                                R.drawable.ic_image_photo_black
                            )
                        )
                    }
                } else {
                    replyContentImageIv.visibility = View.GONE
                    replyContentTextTv.visibility = View.VISIBLE
                }
            } else {
                // When the reply id is set but no reply model was supplied, the container is
                // hidden rather than showing an empty preview.
                visibilityReplyMessage = View.GONE
            }

            if (visibilityReplyMessage == View.VISIBLE && replyMessage != null) {
                containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(replyMessage)
                }
            }
        }

        // Applied once after all branches so that it reflects the downgrade made above.
        containerReplyFrom.visibility = visibilityReplyMessage

        // Content equal to this literal marker is replaced by a bold not-secured notice, and
        // tapping the card opens a help page in the browser. The NEW_TASK flag lets startActivity
        // work even when context is not an Activity.
        if (chatMessage.content == "<EMPTY>") {
            contentTv.text = Strings.CharSequenceStyle()
                .addBold(context.getString(R.string.indicator_message_not_secured))
                .build()
            card.setOnClickListener {
                val intent = Navigator.intentOpenBrowser(
                    context,
                    "https://www.chatapp.example/faq.asp?e=1#msginseg"
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } else {
            // Removes the browser listener that a previous bind in the not-secured case may have
            // left on this reused card.
            card.setOnClickListener(null)

            // Type 8 shows a bold deleted-message label instead of the stored content.
            if(chatMessage.contentType == 8) {
                contentTv.text = Strings.CharSequenceStyle()
                    .addBold(context.getString(R.string.label_deleted_message))
                    .build()
            } else {
                contentTv.text = chatMessage.content
            }

            // Must run after the text is set, because it adds URL spans to the text already in the
            // view.
            LinkifyCompat.addLinks(contentTv, Linkify.WEB_URLS)
            contentTv.setLinkTextColor(ContextCompat.getColor(context, color))

            // The highlight settings are applied on every bind, but highlight() runs only for a
            // non-empty query. With an empty query the text stays as it was set above.
            contentTv.setTextToHighlight(query)
            contentTv.setCaseInsensitive(true)
            contentTv.setTextHighlightColorValue(
                ContextCompat.getColor(
                    context,
                    R.color.my_green
                )
            )
            if (query.isNotEmpty()) {
                contentTv.highlight()
            }
        }
    }
}
