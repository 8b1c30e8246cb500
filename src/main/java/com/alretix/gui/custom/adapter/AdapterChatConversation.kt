/*
 * Shows a chat conversation in a RecyclerView, one row per ChatMessageModel kept in an in-memory
 * list. getItemViewType picks a row kind from the message's contentType and from whether
 * extensionOwner equals the local user's extension. onCreateViewHolder inflates the matching left
 * or right layout and holder, and onBindViewHolder hands each holder to one process method for
 * text, image, video, audio, file or membership rows. Those methods repeat the same steps for
 * owner name and photo, date header, forward label, offline marker and reply preview, then start
 * async image, gif or download work whose callback classes write back into the same holder.
 * deleteMessage, updateMessage, updateMessagesTextWithQuery and updateNewOwnerMessagePhoto notify
 * the rows they change, while setMessages and addMessage leave notification to the caller.
 */
package com.alretix.gui.custom.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.model.ChatMessageModel
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.EmphasisTextView
import com.alretix.gui.custom.widget.MaddogCircleImageView
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.Strings

import java.util.Calendar

import pl.droidsonroids.gif.GifDrawable

/**
 * Adapter used in conversation chat
 */
class AdapterChatConversation(val context: Context) : RecyclerView.Adapter<AdapterChatConversation.BaseACCVH>() {

    /**
     * Backing list for all rows; an index here is an adapter position. It is public and mutable,
     * so any change made from outside must be followed by a matching notify call. The process
     * methods also read each row's predecessor and search it for quoted messages.
     */
    val messages: MutableList<ChatMessageModel>
    /**
     * Set through isGroup(Boolean). When false, owner names are hidden on every row, while owner
     * photos still follow the left/right rule.
     */
    private var isGroup = false
    /**
     * Extension of the local user, set by setMyExtension. A message whose extensionOwner equals it
     * gets a right-side view type, no owner name or photo, the accent image placeholder and white
     * links, and a quote of it is labelled with label_you. View types are computed from it, so a
     * change needs every row rebound.
     */
    private var me: String = ""
    /**
     * Current search term, written by updateMessagesTextWithQuery and applied to text rows in
     * processText; an empty value turns highlighting off at the next bind.
     */
    private var query: String = ""
    /**
     * Receives message.content when an audio row's card is tapped, before onMessageClickListener
     * is called.
     */
    var callbackAudio: Callback<String>? = null
    /**
     * Receives message.content when a file row's container card is tapped.
     */
    var callbackFile: Callback<String>? = null
    /**
     * Receives the owner's extension when an owner photo is tapped on any media or text row.
     */
    private var callbackExtension: Callback<String>? = null
    /**
     * Receives the message and its content image view when an image or video card with non-empty
     * content is tapped.
     */
    private var callbackImage: Callback<Pair<ChatMessageModel, ImageView>>? = null
    /**
     * Receives the quoted message when a reply preview is tapped; the listener is only attached
     * when the quoted message is found in messages.
     */
    private var callbackPreviousMessage: Callback<ChatMessageModel>? = null
    /**
     * Called on every tap of image, video, audio and file cards, after the type-specific callback;
     * audio and file rows pass a null image view in the pair.
     */
    var onMessageClickListener: Callback<Pair<ChatMessageModel, ImageView>>? = null

    /**
     * Starts empty; setMessages refills this same list object instead of replacing it.
     */
    init {
        messages = ArrayList()
    }

    /**
     * Replaces the contents with the given items (clear, then addAll). No notify call is made
     * here, so the caller must refresh the RecyclerView afterwards, for example with
     * notifyDataSetChanged.
     */
    fun setMessages(messages: List<ChatMessageModel>) {
        this.messages.clear()
        this.messages.addAll(messages)
    }

    /**
     * Appends the message only when no row has the same idMessage and returns true in that case,
     * false for a duplicate; the whole list is scanned each time. Nothing is notified here, so on
     * true the caller has to announce the insert at messages.size - 1. Example: with ids "a" and
     * "b", adding "b" returns false and keeps two rows; adding "c" returns true and the new row
     * sits at position 2.
     */
    fun addMessage(message: ChatMessageModel): Boolean {

        val messageAsk = messages.filter {
            it.idMessage == message.idMessage
        }

        val response = messageAsk.isEmpty()

        if (messageAsk.isEmpty()) {
            messages.add(message)
        }

        return response

    }

    /**
     * Removes the first row whose idMessage matches and notifies that position; an unknown id
     * changes nothing. The break is needed because removeAt shifts later rows while the loop range
     * was fixed when the loop started.
     */
    fun deleteMessage(messageId: String) {

        for (x in messages.indices) {
            if (messages[x].idMessage == messageId) {
                messages.removeAt(x)
                notifyItemRemoved(x)
                break
            }
        }

    }

    /**
     * Stores the extension compared against extensionOwner in getItemViewType and every process
     * method.
     */
    fun setMyExtension(extension: String) {
        this.me = extension
    }

    /**
     * Sets the image-tap callback used by processImage and processVideo.
     */
    fun setCallbackImage(clickCallback: Callback<Pair<ChatMessageModel, ImageView>>) {
        this.callbackImage = clickCallback
    }

    /**
     * Sets the callback fired when a found reply preview is tapped.
     */
    fun setCallbackPreviousMessage(callback: Callback<ChatMessageModel>) {
        this.callbackPreviousMessage = callback
    }

    /**
     * Replaces the row found by oldMessageId with message and refreshes only that row. The new
     * message may carry a different idMessage, so a row can change its id without moving. If
     * oldMessageId is absent, nothing happens and the message is not appended.
     */
    fun updateMessage(message: ChatMessageModel, oldMessageId: String) {

        var index = -1

        for (x in messages.indices) {

            if (messages[x].idMessage == oldMessageId) {
                index = x
                break
            }

        }

        // index stays -1 when no row matched.
        if (index > -1) {
            messages[index] = message
            notifyItemChanged(index)
        }

    }

    /**
     * Sets the callback that gets the owner extension when an owner photo is tapped.
     */
    fun setCallbackExtension(clickCallback: Callback<String>) {
        this.callbackExtension = clickCallback
    }

    /**
     * Sets the group flag read by every process method except processAddRemove.
     */
    fun isGroup(isGroup: Boolean) {
        this.isGroup = isGroup
    }

    /**
     * Stores query for later binds and refreshes each plain-text row (contentType 0) whose content
     * contains it, ignoring case; returns those positions in ascending order. Rows that do not
     * match are not refreshed here and pick up the new query only on their next bind. With an
     * empty query every text row matches, since every string contains the empty string. Example:
     * rows ["Hello", image, "say hello"] with query "HELLO" return [0, 2].
     */
    fun updateMessagesTextWithQuery(query: String): List<Int> {

        this.query = query

        val positionsChanged: MutableList<Int> = ArrayList()

        for (x in messages.indices) {

            // only plain text messages are searched
            if (messages[x].contentType == 0) {

                if (messages[x].content.lowercase()
                        .contains(query.lowercase(), true)
                ) {

                    notifyItemChanged(x)
                    positionsChanged.add(x)

                }

            }

        }

        return positionsChanged

    }

    /**
     * Writes the new name and photo URL into every message owned by extension, changing the models
     * in place, and refreshes each such row so its owner views are rebound with the new values.
     */
    fun updateNewOwnerMessagePhoto(extension: String,
                                   name: String,
                                   thumbnailPhoto: String) {

        if (messages.isEmpty()) {
            return
        }

        for (x in messages.indices) {

            if (messages[x].extensionOwner == extension) {
                messages[x].nameOwner = name
                messages[x].imageUrlOwner = thumbnailPhoto
                notifyItemChanged(x)
            }

        }

    }

    /**
     * Treats a message as offline when its id is exactly the decimal text of its date. Example:
     * date 42 with idMessage "42" shows the offline indicator; the same date with any other id
     * does not.
     */
    private fun isOfflineMessage(model: ChatMessageModel): Boolean {

        return model.idMessage == model.date.toString()

    }

    /**
     * Puts a quoted .png image's bitmap into a text row's reply thumbnail, or the black photo
     * placeholder when null arrives.
     */
    private inner class TextReplyBitmapCallback internal constructor(internal var holder: TextACCVH) : Callback<Bitmap> {

        override fun done(param: Bitmap?) {

            if (param != null) {
                holder.replyContentImageIv.setImageBitmap(param)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Puts a quoted image read from local storage into a text row's reply thumbnail, or the black
     * placeholder on null.
     */
    private inner class TextReplyImageLoaded internal constructor(internal var holder: TextACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.replyContentImageIv.setImageBitmap(result)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * File-row version of the .png reply thumbnail writer; null gives the black placeholder.
     */
    private inner class FileReplyBitmapCallback internal constructor(internal var holder: FileACCVH) : Callback<Bitmap> {

        override fun done(param: Bitmap?) {

            if (param != null) {
                holder.replyContentImageIv.setImageBitmap(param)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * File-row version of the stored-image reply thumbnail writer; null gives the black
     * placeholder.
     */
    private inner class FileReplyImageLoaded internal constructor(internal var holder: FileACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.replyContentImageIv.setImageBitmap(result)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Audio-row version of the .png reply thumbnail writer; null gives the black placeholder.
     */
    private inner class AudioReplyBitmapCallback internal constructor(internal var holder: AudioACCVH) : Callback<Bitmap> {

        override fun done(param: Bitmap?) {

            if (param != null) {
                holder.replyContentImageIv.setImageBitmap(param)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Audio-row version of the stored-image reply thumbnail writer; null gives the black
     * placeholder.
     */
    private inner class AudioReplyImageLoaded internal constructor(internal var holder: AudioACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.replyContentImageIv.setImageBitmap(result)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Video-row version of the .png reply thumbnail writer; null gives the black placeholder.
     */
    private inner class VideoReplyBitmapCallback internal constructor(internal var holder: VideoACCVH) : Callback<Bitmap> {

        override fun done(param: Bitmap?) {

            if (param != null) {
                holder.replyContentImageIv.setImageBitmap(param)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Video-row version of the stored-image reply thumbnail writer; null gives the black
     * placeholder.
     */
    private inner class VideoReplyImageLoaded internal constructor(internal var holder: VideoACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result!= null) {
                holder.replyContentImageIv.setImageBitmap(result)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * FilesManager callback for the image row's own .png picture, started on every bind of such a
     * row. A bitmap replaces the placeholder and hides the spinner; null leaves both as they were.
     */
    private inner class OwnBitmapCallback internal constructor(internal var holder: ImageACCVH) : Callback<Bitmap> {

        override fun done(param: Bitmap?) {

            if (param != null) {
                holder.contentIv.setImageBitmap(param)
                holder.loadingPbar.visibility = View.GONE
            }

        }

    }

    /**
     * Loader callback for a .png picture not yet stored, and for the reload after
     * DownloadImageCallback succeeds; null leaves placeholder and spinner untouched.
     */
    private inner class OwnImageLoaded internal constructor(internal var holder: ImageACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.contentIv.setImageBitmap(result)
                holder.loadingPbar.visibility = View.GONE
            }

        }

    }

    /**
     * Loader callback for a non-.png picture that already exists in storage; null leaves
     * placeholder and spinner untouched.
     */
    private inner class OwnFileImageLoaded internal constructor(internal var holder: ImageACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.contentIv.setImageBitmap(result)
                holder.loadingPbar.visibility = View.GONE
            }

        }

    }

    /**
     * Image-row version of the .png reply thumbnail writer; null gives the black placeholder.
     */
    private inner class ReplyBitmapCallback internal constructor(internal var holder: ImageACCVH) : Callback<Bitmap> {

        override fun done(param: Bitmap?) {

            if (param != null) {
                holder.replyContentImageIv.setImageBitmap(param)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Image-row version of the stored-image reply thumbnail writer; null gives the black
     * placeholder.
     */
    private inner class ReplyImageLoaded internal constructor(internal var holder: ImageACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.replyContentImageIv.setImageBitmap(result)
            } else {
                holder.replyContentImageIv
                        .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
            }

        }

    }

    /**
     * Hides the spinner whenever the gif loader reports back, whatever isCompleted says.
     */
    private inner class GifLoaded internal constructor(internal var holder: ImageACCVH) : ImageLoaderManager.OnGifLoaded {

        override fun onSuccess(isCompleted: Boolean) {
            holder.loadingPbar.visibility = View.GONE
        }

    }

    /**
     * Hides the spinner only when a GifDrawable arrives; null leaves it spinning.
     */
    private inner class GifCallback internal constructor(internal var holder: ImageACCVH) : Callback<GifDrawable> {

        override fun done(param: GifDrawable?) {

            if (param != null) {
                holder.loadingPbar.visibility = View.GONE
            }

        }

    }

    /**
     * Sets the thumbnail decoded from a stored video file; on null the videocam placeholder set by
     * processVideo stays.
     */
    private inner class VideoImageLoaded internal constructor(internal var holder: VideoACCVH) : ImageLoaderManager.OnImageLoaded {

        override fun onLoaded(result: Bitmap?) {

            if (result != null) {
                holder.contentIv.setImageBitmap(result)
            }

        }

    }

    /**
     * Completion of a gif auto-download started by processImage. A null pair or a non-empty first
     * value is handled as failure: black placeholder, download icon shown, spinner hidden. On
     * success the gif is read back from the gifs folder and played into the same holder.
     */
    private inner class DownloadGifCallback internal constructor(private val message: ChatMessageModel,
                                                                 private val holder: ImageACCVH,
                                                                 private val resErrorImage: Int) : Callback<Pair<String, String>> {

        override fun done(param: Pair<String, String>?) {

            // an empty first value means the download succeeded
            if (param != null && param.first.isNullOrEmpty()) {

                // The file is looked up under message.content, the same key isGifInStorage checked
                // before the download began.
                val f = FilesManager.withGifs().getFile(message.content)

                ImageLoaderManager(context)
                        .setDefaultImage(resErrorImage)
                        .loadGifInImageViewAsync(f.absolutePath, holder.contentIv, GifLoaded(holder))

            } else {
                holder.contentIv.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black)
                )
                holder.downloadIv.visibility = View.VISIBLE
                holder.loadingPbar.visibility = View.GONE
            }

        }

    }

    /**
     * Completion of an image auto-download started by processImage. A null pair does nothing, so
     * the spinner keeps running. A non-empty first value shows the download icon and stops the
     * spinner; an empty or null first value loads message.content through ImageLoaderManager and
     * asks for the row to be rebound.
     */
    private inner class DownloadImageCallback internal constructor(private val adapter: AdapterChatConversation,
                                                                   private val message: ChatMessageModel,
                                                                   private val holder: ImageACCVH,
                                                                   private val resErrorImage: Int) : Callback<Pair<String, String>> {

        override fun done(param: Pair<String, String>?) {

            if (param != null) {

                // an empty first value means the download succeeded
                if (param.first.isNullOrEmpty()) {
                    ImageLoaderManager(context)
                            .setDefaultImage(resErrorImage)
                            .setSource(message.content)
                            .loadImageAsync(OwnImageLoaded(holder))

                    // Rebinds the row after a successful download, so processImage runs again and
                    // picks the branch that matches the current storage state.
                    adapter.notifyItemChanged(holder.adapterPosition)
                } else {
                    holder.contentIv.setImageDrawable(AppCompatResources.getDrawable(context,
                            R.drawable.ic_image_photo_black))
                    holder.downloadIv.visibility = View.VISIBLE
                    holder.loadingPbar.visibility = View.GONE
                }

            }

        }

    }

    /**
     * True when the row directly above has the same extensionOwner; position 0 has no predecessor
     * and returns false. Used only to hide the owner name on consecutive messages in groups; the
     * owner photo ignores it.
     */
    private fun isPreviousMessageFromSameOwner(message: ChatMessageModel, adapterPosition: Int): Boolean {

        if (adapterPosition == 0) {
            return false
        }

        val previousMessage = messages[adapterPosition - 1]

        return previousMessage.extensionOwner == message.extensionOwner
    }


    /**
     * True when the row above falls on the same calendar day, compared by year, month and day of
     * month in the device's default time zone. Position 0 returns false, so the first row always
     * shows a date header. Example: 23:50 and 00:10 of the next day differ in day of month and the
     * later row gets a header; two times hours apart on one day do not.
     */
    private fun isPreviousDayEqual(message: ChatMessageModel, adapterPosition: Int): Boolean {

        if (adapterPosition == 0) {
            return false
        }

        val previousMessage = messages[adapterPosition - 1]

        val calPrevious = Calendar.getInstance()
        calPrevious.timeInMillis = previousMessage.date

        val calNext = Calendar.getInstance()
        calNext.timeInMillis = message.date

        return calPrevious[Calendar.YEAR] == calNext[Calendar.YEAR] && calPrevious[Calendar.MONTH] == calNext[Calendar.MONTH] && calPrevious[Calendar.DAY_OF_MONTH] == calNext[Calendar.DAY_OF_MONTH]

    }

    /**
     * Binds an image or gif row (contentType 1 or 5). Shared owner, date, forward and reply steps
     * run first; then the spinner is shown and one loading path starts. For contentType 1, .png
     * names go through FilesManager.images and other names are read from storage or
     * auto-downloaded when settings allow; any other type is handled as a gif in the same way.
     */
    private fun processImage(message: ChatMessageModel,
                             holder: ImageACCVH) {

        // isUser1 drives every side-dependent choice: own messages get no owner name or photo and
        // the accent placeholder.
        val isUser1 = message.extensionOwner == me
        val dateEquals = isPreviousDayEqual(message, holder.adapterPosition)

        val ownerNameVisibility = if (isUser1) View.GONE else View.VISIBLE
        val drawableResId = if (isUser1) R.drawable.ic_image_photo_accent else R.drawable.ic_image_photo_black

        val isOfflineMessage = isOfflineMessage(message)

        // A var because it drops to GONE when the quoted message is not found in messages.
        var replyVisibility = if (message.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        holder.offlineIndicatorIv?.visibility = if (isOfflineMessage) View.VISIBLE else View.GONE
        holder.ownerNameTv?.visibility = ownerNameVisibility
        holder.ownerNameTv?.text = message.nameOwner

        // The name shows only on other users' messages, only in a group, and only on the first of
        // a run from the same owner. Example: in a group, rows from X, X, Y show the name on rows
        // 0 and 2.
        if (!isGroup || isPreviousMessageFromSameOwner(message, holder.adapterPosition)) {
            holder.ownerNameTv?.visibility = View.GONE
        }

        // The photo follows only the side rule, so unlike the name it shows on every message from
        // another user.
        holder.ownerPhotoIv?.visibility = ownerNameVisibility
        holder.ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(message.extensionOwner ?: "000000")
        }

        // Reset to ic_person before any async load so a recycled holder does not keep the previous
        // user's photo while the new one loads.
        holder.ownerPhotoIv?.setImageDrawable(
                AppCompatResources.getDrawable(context, R.drawable.ic_person)
        )

        // A remote photo is requested only for a visible photo view and when the message reports a
        // user image URL; a null result falls back to ic_person.
        if (holder.ownerPhotoIv != null && holder.ownerPhotoIv!!.visibility == View.VISIBLE && message.hasUserImageUrl()) {

            ImageLoaderManager(holder.itemView.context)
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(message.imageUrlOwner)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmapLoaded: Bitmap?) {
                            if (bitmapLoaded != null) {
                                holder.ownerPhotoIv?.setImageBitmap(bitmapLoaded)
                            } else {
                                holder.ownerPhotoIv?.setImageDrawable(
                                        AppCompatResources.getDrawable(context, R.drawable.ic_person)
                                )
                            }
                        }
                    })

        } else {
            holder.ownerPhotoIv?.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )
        }

        // The side-specific placeholder stays until some loader delivers a bitmap.
        holder.contentIv.setImageDrawable(
                AppCompatResources.getDrawable(context, drawableResId)
        )

        // Both labels come from message.date; the header is visible only on the first row of each
        // day, as decided by isPreviousDayEqual.
        holder.dateTv.text = Strings.parseChatConversationHour(context, message.date)
        holder.headerDateTv.visibility = if (!dateEquals) View.VISIBLE else View.GONE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)

        // forward is nullable; null counts as not forwarded.
        val forward = message.forward ?: false
        holder.forwardTv.visibility = if (forward) View.VISIBLE else View.GONE

        // The preview is filled only when replyMessageId is set and the row is not at position 0;
        // in every case the container later gets replyVisibility as it stands after this block.
        if (replyVisibility == View.VISIBLE &&
                holder.adapterPosition > 0) {

            var previousMessage: ChatMessageModel? = null

            // The quoted message is searched by id in the whole loaded list, so a reply to a
            // message not in messages shows no preview.
            for (x in messages.indices) {
                if (message.replyMessageId == messages[x].idMessage) {
                    previousMessage = messages[x]
                    break
                }
            }

            if (previousMessage != null) {
                val nameReply = if (previousMessage.extensionOwner == me) context.getString(R.string.label_you) else previousMessage.nameOwner
                holder.replySenderTv.text = nameReply
                // The preview text names the media kind for types 1 and 5 (image), 4 (video), 6
                // (voice message) and 7 (file); any other type, plain text included, shows the
                // quoted content itself.
                holder.replyContentTextTv.text = when (previousMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> previousMessage.content
                }

                // A thumbnail appears only for contentType 1; a type 5 quote gets the text label
                // alone.
                if (previousMessage.contentType == 1) {
                    holder.replyContentImageIv.visibility = View.VISIBLE
                    // .png quotes go through FilesManager.images keyed by the quoted id; other
                    // names are shown only when already in storage and are never downloaded for
                    // the preview.
                    if (previousMessage.content.endsWith(".png")) {
                        FilesManager.images(previousMessage.idMessage)
                                .callbackBitmap(ReplyBitmapCallback(holder))
                                .source(previousMessage.content)
                                .start(holder.itemView.context)
                    } else {
                        if (FilesManager.images("").isImageInStorage(previousMessage.content)) {
                            val file = FilesManager.images("").getFile(previousMessage.content)
                            ImageLoaderManager(holder.itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsync(ReplyImageLoaded(holder))
                        } else {
                            holder.replyContentImageIv
                                    .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }
                } else {
                    holder.replyContentImageIv.visibility = View.GONE
                    holder.replyContentTextTv.visibility = View.VISIBLE
                }

            } else {
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE &&
                    previousMessage != null) {

                // The listener captures this quoted message, so a tap reports the message that was
                // found at bind time.
                holder.containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(previousMessage)
                }

            }

        }

        holder.containerReplyFrom.visibility = replyVisibility

        // Every bind starts in the loading state with the download icon hidden; the loading paths
        // below hide the spinner when they finish.
        holder.loadingPbar.visibility = View.VISIBLE
        holder.downloadIv.visibility = View.GONE

        // Empty content skips all loaders and shows the black placeholder.
        if (message.content.isNotEmpty()) {

            // Type 1 takes the static image path; any other type reaching this method, which
            // getItemViewType limits to 5, is handled as a gif.
            if (message.contentType == 1) {

                // For .png, content is passed to ImageLoaderManager only when no file for this
                // message id is stored; FilesManager.images is then started on every bind with
                // contentSizeOriginal as source, so both loaders may write into contentIv.
                if (message.content.endsWith(".png")) {

                    if (!FilesManager.images(message.idMessage).isImageInStorage()) {
                        ImageLoaderManager(holder.itemView.context)
                                .setDefaultImage(drawableResId)
                                .setSource(message.content)
                                .loadImageAsync(OwnImageLoaded(holder))
                    }

                    FilesManager.images(message.idMessage)
                            .callbackBitmap(OwnBitmapCallback(holder))
                            .source(message.contentSizeOriginal)
                            .start(holder.itemView.context)

                } else {
                    // Non-.png image names are looked up in storage by content.
                    if (FilesManager.images("")
                                    .isImageInStorage(message.content)) {

                        val file = FilesManager.images("")
                                .getFile(message.content)
                        ImageLoaderManager(holder.itemView.context)
                                .setDefaultImage(drawableResId)
                                .setSource(file.absolutePath)
                                .loadImageAsync(OwnFileImageLoaded(holder))

                    } else {

                        // A download starts by itself only when the settings allow auto-download
                        // for type "image"; otherwise the row shows the download icon and stops
                        // the spinner.
                        if (SettingsPreference(context)
                                        .isTypeAvailableForAutoDownload("image")) {

                            Logic.get(context)
                                    .downloadFile(
                                            message.content,
                                            DownloadImageCallback(
                                                    this,
                                                    message,
                                                    holder,
                                                    drawableResId
                                            )
                                    )

                        } else {
                            holder.contentIv.setImageDrawable(
                                    AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black)
                            )
                            holder.downloadIv.visibility = View.VISIBLE
                            holder.loadingPbar.visibility = View.GONE
                        }

                    }
                }
            } else {

                // .gif names are handed to FilesManager.withGifs, which loads into contentIv and
                // reports through ImageLoadingVisibilityCallback.
                if (message.content.endsWith(".gif")) {

                    FilesManager.withGifs()
                            .loadToImageView(
                                    context,
                                    message.idMessage,
                                    message.content,
                                    holder.contentIv,
                                    ImageLoadingVisibilityCallback(holder)
                            )

                } else {
                    // Other names play from storage when already saved, and otherwise follow the
                    // "gif" auto-download setting like the image path does.
                    if (FilesManager.withGifs()
                                    .isGifInStorage(message.content)) {

                        val file = FilesManager.withGifs()
                                .getFile(message.content)

                        ImageLoaderManager(holder.itemView.context)
                                .setDefaultImage(drawableResId)
                                .loadGifInImageViewAsync(
                                        file.absolutePath,
                                        holder.contentIv,
                                        GifLoaded(holder)
                                )


                    } else {
                        if (SettingsPreference(context)
                                        .isTypeAvailableForAutoDownload("gif")) {

                            Logic.get(context)
                                    .downloadFile(
                                            message.content,
                                            DownloadGifCallback(
                                                    message,
                                                    holder,
                                                    drawableResId
                                            )
                                    )

                        } else {
                            holder.downloadIv.visibility = View.VISIBLE
                            holder.loadingPbar.visibility = View.GONE
                        }
                    }
                }

            }
        } else {
            holder.contentIv.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black)
            )
        }

        if (!message.content.endsWith(".png") ||
                !message.content.endsWith(".gif")) {
            holder.card.setOnClickListener {

                // callbackImage gets only rows with content, while onMessageClickListener is
                // called on every tap.
                if (callbackImage != null && message.content.isNotEmpty()) {
                    callbackImage?.done(Pair.create(message, holder.contentIv))
                }

                onMessageClickListener?.done(Pair.create(message, holder.contentIv))

            }
        }

    }

    /**
     * Binds a video row with the same owner, date, forward and reply steps as processImage. The
     * thumbnail is decoded from the locally stored video file, and the play button shows only when
     * that file exists; a video not in storage keeps the videocam placeholder with no play button.
     * No download is started here.
     */
    private fun processVideo(message: ChatMessageModel,
                             holder: VideoACCVH) {

        val isUser1 = message.extensionOwner == me
        val dateEquals = isPreviousDayEqual(message, holder.adapterPosition)

        val ownerNameVisibility = if (isUser1) View.GONE else View.VISIBLE

        val isOfflineMessage = isOfflineMessage(message)

        var replyVisibility = if (message.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        holder.offlineIndicatorIv?.visibility = if (isOfflineMessage) View.VISIBLE else View.GONE

        holder.ownerNameTv?.visibility = ownerNameVisibility
        holder.ownerNameTv?.text = message.nameOwner

        if (!isGroup || isPreviousMessageFromSameOwner(message, holder.adapterPosition)) {
            holder.ownerNameTv?.visibility = View.GONE
        }

        holder.ownerPhotoIv?.visibility = ownerNameVisibility
        holder.ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(message.extensionOwner ?: "000000")
        }

        holder.ownerPhotoIv?.setImageDrawable(
                AppCompatResources.getDrawable(context, R.drawable.ic_person)
        )

        if (holder.ownerPhotoIv != null && holder.ownerPhotoIv!!.visibility == View.VISIBLE && message.hasUserImageUrl()) {

            ImageLoaderManager(holder.itemView.context)
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(message.imageUrlOwner)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmapLoaded: Bitmap?) {
                            if (bitmapLoaded != null) {
                                holder.ownerPhotoIv?.setImageBitmap(bitmapLoaded)
                            } else {
                                holder.ownerPhotoIv?.setImageDrawable(
                                        AppCompatResources.getDrawable(context, R.drawable.ic_person)
                                )
                            }
                        }
                    })

        } else {
            holder.ownerPhotoIv?.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )
        }

        // Placeholder until VideoImageLoaded delivers a thumbnail.
        holder.contentIv.setImageDrawable(
                AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black)
        )

        holder.dateTv.text = Strings.parseChatConversationHour(context, message.date)
        holder.headerDateTv.visibility = if (!dateEquals) View.VISIBLE else View.GONE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)

        val forward = message.forward ?: false
        holder.forwardTv.visibility = if (forward) View.VISIBLE else View.GONE

        if (replyVisibility == View.VISIBLE &&
                holder.adapterPosition > 0) {

            var previousMessage: ChatMessageModel? = null

            for (x in messages.indices) {
                if (message.replyMessageId == messages[x].idMessage) {
                    previousMessage = messages[x]
                    break
                }
            }

            if (previousMessage != null) {
                val nameReply = if (previousMessage.extensionOwner == me) context.getString(R.string.label_you) else previousMessage.nameOwner
                holder.replySenderTv.text = nameReply
                holder.replyContentTextTv.text = when (previousMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> previousMessage.content
                }

                if (previousMessage.contentType == 1) {
                    holder.replyContentImageIv.visibility = View.VISIBLE
                    if (previousMessage.content.endsWith(".png")) {
                        FilesManager.images(previousMessage.idMessage)
                                .callbackBitmap(VideoReplyBitmapCallback(holder))
                                .source(previousMessage.content)
                                .start(holder.itemView.context)
                    } else {
                        if (FilesManager.images("").isImageInStorage(previousMessage.content)) {
                            val file = FilesManager.images("").getFile(previousMessage.content)
                            ImageLoaderManager(holder.itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsync(VideoReplyImageLoaded(holder))
                        } else {
                            holder.replyContentImageIv
                                    .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }
                } else {
                    holder.replyContentImageIv.visibility = View.GONE
                    holder.replyContentTextTv.visibility = View.VISIBLE
                }

            } else {
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE &&
                    previousMessage != null) {

                holder.containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(previousMessage)
                }

            }

        }

        holder.containerReplyFrom.visibility = replyVisibility
        // Hidden first because holders are recycled; shown again only after the stored file is
        // found.
        holder.playBtn.visibility = View.GONE

        if (message.content.isNotEmpty()) {

            // Only type 4 is looked up in the videos folder, and getItemViewType sends only type 4
            // to this method.
            if (message.contentType == 4) {

                if (FilesManager.videos()
                                .isVideoInStorage(message.content)) {

                    val file = FilesManager.videos()
                            .getFile(message.content)

                    // The thumbnail is decoded by ImageLoaderManager from the video file's path.
                    ImageLoaderManager(holder.itemView.context)
                            .setDefaultImage(R.drawable.ic_videocam_black)
                            .setSource(file.absolutePath)
                            .loadImageAsync(VideoImageLoaded(holder))

                    holder.playBtn.visibility = View.VISIBLE

                } else {
                    holder.contentIv.setImageDrawable(
                            AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black)
                    )
                }

            } else {
                holder.contentIv.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black)
                )
            }

        } else {
            holder.contentIv.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black)
            )
        }

        // Every tap reaches onMessageClickListener; callbackImage is skipped for empty content.
        holder.card.setOnClickListener {

            if (callbackImage != null && message.content.isNotEmpty()) {
                callbackImage?.done(Pair.create(message, holder.contentIv))
            }

            onMessageClickListener?.done(Pair.create(message, holder.contentIv))

        }

    }

    /**
     * Binds a voice-message row. The play/pause icon shows whether the audio is ready:
     * ic_voice_recorder when the file is stored or an auto-download reports an empty first value,
     * ic_file_download_black otherwise. Tapping the card sends message.content to callbackAudio.
     */
    private fun processAudio(message: ChatMessageModel,
                             holder: AudioACCVH) {

        val isUser1 = message.extensionOwner == me
        val dateEquals = isPreviousDayEqual(message, holder.adapterPosition)

        val ownerNameVisibility = if (isUser1) View.GONE else View.VISIBLE
        val isOfflineMessage = isOfflineMessage(message)

        var replyVisibility = if (message.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        holder.offlineIndicatorIv?.visibility = if (isOfflineMessage) View.VISIBLE else View.GONE

        holder.ownerNameTv?.visibility = ownerNameVisibility
        holder.ownerNameTv?.text = message.nameOwner

        holder.dateTv.text = Strings.parseChatConversationHour(context, message.date)
        holder.headerDateTv.visibility = if (!dateEquals) View.VISIBLE else View.GONE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)

        if (!isGroup || isPreviousMessageFromSameOwner(message, holder.adapterPosition)) {
            holder.ownerNameTv?.visibility = View.GONE
        }

        holder.ownerPhotoIv?.visibility = ownerNameVisibility
        holder.ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(message.extensionOwner ?: "000000")
        }

        // The photo is reset to ic_person inside this branch before the remote load, and in the
        // else branch when no load runs.
        if (holder.ownerPhotoIv != null && holder.ownerPhotoIv!!.visibility == View.VISIBLE && message.hasUserImageUrl()) {

            holder.ownerPhotoIv!!.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )

            ImageLoaderManager(holder.itemView.context)
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(message.imageUrlOwner)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmapLoaded: Bitmap?) {
                            if (bitmapLoaded != null) {
                                holder.ownerPhotoIv!!.setImageBitmap(bitmapLoaded)
                            } else {
                                holder.ownerPhotoIv!!.setImageDrawable(
                                        AppCompatResources.getDrawable(context, R.drawable.ic_person)
                                )
                            }
                        }
                    })

        } else {
            holder.ownerPhotoIv?.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )
        }

        val forward = message.forward ?: false
        holder.forwardTv.visibility = if (forward) View.VISIBLE else View.GONE

        if (replyVisibility == View.VISIBLE &&
                holder.adapterPosition > 0) {

            var previousMessage: ChatMessageModel? = null

            for (x in messages.indices) {
                if (message.replyMessageId == messages[x].idMessage) {
                    previousMessage = messages[x]
                    break
                }
            }

            if (previousMessage != null) {
                val nameReply = if (previousMessage.extensionOwner == me) context.getString(R.string.label_you) else previousMessage.nameOwner
                holder.replySenderTv.text = nameReply
                holder.replyContentTextTv.text = when (previousMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> previousMessage.content
                }

                if (previousMessage.contentType == 1) {
                    holder.replyContentImageIv.visibility = View.VISIBLE
                    if (previousMessage.content.endsWith(".png")) {
                        FilesManager.images(previousMessage.idMessage)
                                .callbackBitmap(AudioReplyBitmapCallback(holder))
                                .source(previousMessage.content)
                                .start(holder.itemView.context)
                    } else {
                        if (FilesManager.images("").isImageInStorage(previousMessage.content)) {
                            val file = FilesManager.images("").getFile(previousMessage.content)
                            ImageLoaderManager(holder.itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsync(AudioReplyImageLoaded(holder))
                        } else {
                            holder.replyContentImageIv
                                    .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }
                } else {
                    holder.replyContentImageIv.visibility = View.GONE
                    holder.replyContentTextTv.visibility = View.VISIBLE
                }

            } else {
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE &&
                    previousMessage != null) {

                holder.containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(previousMessage)
                }

            }

        }

        // Storage is checked by message.content, the same value later sent to callbackAudio.
        if (FilesManager.audios()
                        .isAudioInStorage(message.content)) {
            holder.playPauseBtn.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder)
            )
        } else {

            // Auto-download is controlled by the "audio" setting; when off, the row only shows the
            // download icon.
            if (SettingsPreference(context)
                            .isTypeAvailableForAutoDownload("audio")) {

                Logic.get(context)
                        .downloadFile(message.content, object : Callback<Pair<String, String>> {
                            override fun done(param: Pair<String, String>?) {

                                val pathFile = param!!.first!!

                                // An empty path is taken as a finished download and switches to
                                // the play icon; anything else keeps the download icon.
                                if (pathFile.isEmpty()) {
                                    holder.playPauseBtn.setImageDrawable(
                                            AppCompatResources.getDrawable(context, R.drawable.ic_voice_recorder)
                                    )
                                } else {
                                    holder.playPauseBtn.setImageDrawable(
                                            AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black)
                                    )
                                }

                            }
                        })

            } else {
                holder.playPauseBtn.setImageDrawable(
                        AppCompatResources.getDrawable(context, R.drawable.ic_file_download_black)
                )
            }

        }

        // Applied after the audio branch; the reply block above only fills the views and may lower
        // replyVisibility.
        holder.containerReplyFrom.visibility = replyVisibility

        holder.card.setOnClickListener {

            callbackAudio?.done(message.content)
            // Audio rows have no content image, so the pair carries null as its view.
            onMessageClickListener?.done(Pair.create(message, null))

        }

    }

    /**
     * Binds a file row with the shared owner, date, forward and reply steps. No preview or
     * download runs here; the row shows a text label, and a tap sends message.content to
     * callbackFile.
     */
    private fun processFile(message: ChatMessageModel,
                            holder: FileACCVH) {

        val isUser1 = message.extensionOwner == me
        val dateEquals = isPreviousDayEqual(message, holder.adapterPosition)

        val ownerNameVisibility = if (isUser1) View.GONE else View.VISIBLE
        val isOfflineMessage = isOfflineMessage(message)

        var replyVisibility = if (message.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        holder.offlineIndicatorIv?.visibility = if (isOfflineMessage) View.VISIBLE else View.GONE

        holder.ownerNameTv?.visibility = ownerNameVisibility
        holder.ownerNameTv?.text = message.nameOwner

        holder.dateTv.text = Strings.parseChatConversationHour(context, message.date)
        holder.headerDateTv.visibility = if (!dateEquals) View.VISIBLE else View.GONE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)

        if (!isGroup || isPreviousMessageFromSameOwner(message, holder.adapterPosition)) {
            holder.ownerNameTv?.visibility = View.GONE
        }

        holder.ownerPhotoIv?.visibility = ownerNameVisibility
        holder.ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(message.extensionOwner ?: "000000")
        }

        if (holder.ownerPhotoIv != null && holder.ownerPhotoIv!!.visibility == View.VISIBLE && message.hasUserImageUrl()) {

            holder.ownerPhotoIv!!.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )

            ImageLoaderManager(holder.itemView.context)
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(message.imageUrlOwner)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmapLoaded: Bitmap?) {
                            if (bitmapLoaded != null) {
                                holder.ownerPhotoIv!!.setImageBitmap(bitmapLoaded)
                            } else {
                                holder.ownerPhotoIv!!.setImageDrawable(
                                        AppCompatResources.getDrawable(context, R.drawable.ic_person)
                                )
                            }
                        }
                    })

        } else {
            holder.ownerPhotoIv?.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )
        }

        val forward = message.forward ?: false
        holder.forwardTv.visibility = if (forward) View.VISIBLE else View.GONE

        if (replyVisibility == View.VISIBLE &&
                holder.adapterPosition > 0) {

            var previousMessage: ChatMessageModel? = null

            for (x in messages.indices) {
                if (message.replyMessageId == messages[x].idMessage) {
                    previousMessage = messages[x]
                    break
                }
            }

            if (previousMessage != null) {
                val nameReply = if (previousMessage.extensionOwner == me) context.getString(R.string.label_you) else previousMessage.nameOwner
                holder.replySenderTv.text = nameReply
                holder.replyContentTextTv.text = when (previousMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> previousMessage.content
                }

                if (previousMessage.contentType == 1) {
                    holder.replyContentImageIv.visibility = View.VISIBLE
                    if (previousMessage.content.endsWith(".png")) {
                        FilesManager.images(previousMessage.idMessage)
                                .callbackBitmap(FileReplyBitmapCallback(holder))
                                .source(previousMessage.content)
                                .start(holder.itemView.context)
                    } else {
                        if (FilesManager.images("").isImageInStorage(previousMessage.content)) {
                            val file = FilesManager.images("").getFile(previousMessage.content)
                            ImageLoaderManager(holder.itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsync(FileReplyImageLoaded(holder))
                        } else {
                            holder.replyContentImageIv
                                    .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }
                } else {
                    holder.replyContentImageIv.visibility = View.GONE
                    holder.replyContentTextTv.visibility = View.VISIBLE
                }

            } else {
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE &&
                    previousMessage != null) {

                holder.containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(previousMessage)
                }

            }

        }

        // labelTv shows contentSizeOriginal when present, otherwise the generic label_file text.
        if (message.contentSizeOriginal.isNotEmpty()) {
            holder.labelTv.text = message.contentSizeOriginal
        } else {
            holder.labelTv.setText(R.string.label_file)
        }

        holder.containerReplyFrom.visibility = replyVisibility
        // The tap target is containerCard, since this holder has no card field.
        holder.containerCard.setOnClickListener {

            callbackFile?.done(message.content)
            onMessageClickListener?.done(Pair.create(message, null))

        }

    }

    /**
     * Binds text rows and deleted-message rows. After the shared steps the body is chosen in
     * order: contentType 8 shows a bold deleted label, content equal to "<EMPTY>" shows a bold
     * not-secured label and opens a help page in the browser on tap, and anything else shows the
     * content with web links and search highlighting.
     */
    private fun processText(message: ChatMessageModel,
                            holder: TextACCVH) {

        val isUser1 = message.extensionOwner == me

        val dateEquals = isPreviousDayEqual(message, holder.adapterPosition)
        val ownerNameVisibility = if (isUser1) View.GONE else View.VISIBLE
        // Link color is white on own messages and colorPrimary on others.
        val secondColor = if (isUser1) android.R.color.white else R.color.colorPrimary
        val isOfflineMessage = isOfflineMessage(message)

        var replyVisibility = if (message.replyMessageId.isNotEmpty()) View.VISIBLE else View.GONE

        holder.offlineIndicatorIv?.visibility = if (isOfflineMessage) View.VISIBLE else View.GONE

        holder.ownerNameTv?.visibility = ownerNameVisibility
        holder.ownerNameTv?.text = message.nameOwner

        holder.dateTv.text = Strings.parseChatConversationHour(context, message.date)
        holder.headerDateTv.visibility = if (!dateEquals) View.VISIBLE else View.GONE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)

        if (!isGroup || isPreviousMessageFromSameOwner(message, holder.adapterPosition)) {
            holder.ownerNameTv?.visibility = View.GONE
        }

        holder.ownerPhotoIv?.visibility = ownerNameVisibility
        holder.ownerPhotoIv?.setOnClickListener {
            callbackExtension?.done(message.extensionOwner ?: "000000")
        }

        if (holder.ownerPhotoIv != null && holder.ownerPhotoIv!!.visibility == View.VISIBLE && message.hasUserImageUrl()) {

            holder.ownerPhotoIv!!.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )

            ImageLoaderManager(holder.itemView.context)
                    .setDefaultImage(R.drawable.ic_person)
                    .setSource(message.imageUrlOwner)
                    .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                        override fun onLoaded(bitmapLoaded: Bitmap?) {
                            if (bitmapLoaded != null) {
                                holder.ownerPhotoIv!!.setImageBitmap(bitmapLoaded)
                            } else {
                                holder.ownerPhotoIv!!.setImageDrawable(
                                        AppCompatResources.getDrawable(context, R.drawable.ic_person)
                                )
                            }
                        }
                    })

        } else {
            holder.ownerPhotoIv?.setImageDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_person)
            )
        }

        val forward = message.forward ?: false
        holder.forwardTv.visibility = if (forward) View.VISIBLE else View.GONE

        if (replyVisibility == View.VISIBLE &&
                holder.adapterPosition > 0) {

            var previousMessage: ChatMessageModel? = null

            for (x in messages.indices) {
                if (message.replyMessageId == messages[x].idMessage) {
                    previousMessage = messages[x]
                    break
                }
            }

            if (previousMessage != null) {
                val nameReply = if (previousMessage.extensionOwner == me) context.getString(R.string.label_you) else previousMessage.nameOwner
                holder.replySenderTv.text = nameReply
                holder.replyContentTextTv.text = when (previousMessage.contentType) {
                    1 -> context.getString(R.string.label_image)
                    4 -> context.getString(R.string.label_video)
                    5 -> context.getString(R.string.label_image)
                    6 -> context.getString(R.string.label_voice_message)
                    7 -> context.getString(R.string.label_file)
                    else -> previousMessage.content
                }

                if (previousMessage.contentType == 1) {
                    holder.replyContentImageIv.visibility = View.VISIBLE
                    if (previousMessage.content.endsWith(".png")) {
                        FilesManager.images(previousMessage.idMessage)
                                .callbackBitmap(TextReplyBitmapCallback(holder))
                                .source(previousMessage.content)
                                .start(holder.itemView.context)
                    } else {
                        if (FilesManager.images("").isImageInStorage(previousMessage.content)) {
                            val file = FilesManager.images("").getFile(previousMessage.content)
                            ImageLoaderManager(holder.itemView.context)
                                    .setDefaultImage(R.drawable.ic_image_photo_black)
                                    .setSource(file.absolutePath)
                                    .loadImageAsync(TextReplyImageLoaded(holder))
                        } else {
                            holder.replyContentImageIv
                                    .setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_image_photo_black))
                        }
                    }
                } else {
                    holder.replyContentImageIv.visibility = View.GONE
                    holder.replyContentTextTv.visibility = View.VISIBLE
                }

            } else {
                replyVisibility = View.GONE
            }

            if (replyVisibility == View.VISIBLE &&
                    previousMessage != null) {

                holder.containerReplyFrom.setOnClickListener {
                    callbackPreviousMessage?.done(previousMessage)
                }

            }

        }

        holder.containerReplyFrom.visibility = replyVisibility

        // content type 8: deleted message
        if (message.contentType == 8) {
            holder.contentTv.text =
                    Strings.CharSequenceStyle()
                            .addBold(context.getString(R.string.label_deleted_message))
                            .build()
        } else if (message.content == "<EMPTY>") {

            holder.contentTv.text = Strings.CharSequenceStyle()
                    .addBold(context.getString(R.string.indicator_message_not_secured))
                    .build()

            holder.card.setOnClickListener {

                val intent = Navigator.intentOpenBrowser(context, "https://www.chat-app.example/faq.asp?e=1#msginseg")
                // The adapter holds only a Context, which may not be an Activity; Android needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)

            }
        } else {
            // Clears a listener a recycled holder may still carry from the "<EMPTY>" branch, so
            // normal text taps do nothing.
            holder.card.setOnClickListener(null)

            // The link color is set before the links exist so new URL spans use it.
            holder.contentTv.setLinkTextColor(ContextCompat.getColor(context, secondColor))
            holder.contentTv.text = message.content
            // Linkify runs after the text is assigned because it adds URL spans to the current
            // text; assigning text afterwards would drop them.
            LinkifyCompat.addLinks(holder.contentTv, Linkify.WEB_URLS)

            // The search term is given to the view on every bind, matched case-insensitively in
            // my_green; highlight() runs only for a non-empty query.
            holder.contentTv.setTextToHighlight(query)
            holder.contentTv.isCaseInsensitive = true
            holder.contentTv.textHighlightColorValue = ContextCompat.getColor(context, R.color.my_green)

            if (query.isNotEmpty()) {
                holder.contentTv.highlight()
            }

        }

    }

    /**
     * Binds a membership row (contentType 2 removed, 3 added). Example with nameOwner "N" and
     * formatted content "F": the text is "(F) " followed by the removed or added string filled
     * with "N"; with an empty name it is that string filled with "F" and no prefix.
     */
    private fun processAddRemove(message: ChatMessageModel,
                                 holder: AddRemoveACCVH) {

        val dateEquals = isPreviousDayEqual(message, holder.adapterPosition)

        holder.headerDateTv.visibility = if (!dateEquals) View.VISIBLE else View.GONE
        holder.headerDateTv.text = Strings.parseChatConversationDate(message.date)
        holder.dateTv.text = Strings.parseChatConversationHour(context, message.date)

        // content type 2: user removed from the group
        val resIdMessage = if (message.contentType == 2)
            R.string.add_remove_user_message_removed
        else R.string.add_remove_user_message_added

        // A null name becomes empty and selects the no-prefix form below.
        val nameOwner = message.nameOwner ?: ""
        val extensionOwner = AppUtil.formatAnnex(message.content)

        val messageContent =
                context.getString(resIdMessage, nameOwner)

        holder.contentTv.text = if (nameOwner.isNotEmpty())
            "($extensionOwner) $messageContent" else context.getString(resIdMessage, extensionOwner)

    }

    /**
     * Maps contentType and sender to a row kind. Example: type 6 from the local user gives
     * TYPE_AUDIO_RIGHT, from anyone else TYPE_AUDIO_LEFT; types 2 and 3 give
     * TYPE_ADDED_REMOVED_USER whoever sent them; any type not listed gives TYPE_TEXT_RIGHT and is
     * bound by processText. Deleted messages (8) get their own view types but share the text
     * layouts and holder.
     */
    override fun getItemViewType(position: Int): Int {

        val message = messages[position]

        when (message.contentType) {

            // images
            1, 5 -> return if (message.extensionOwner == me) TYPE_IMAGE_RIGHT else TYPE_IMAGE_LEFT

            // voice messages
            6 -> return if (message.extensionOwner == me) TYPE_AUDIO_RIGHT else TYPE_AUDIO_LEFT

            // videos
            4 -> return if (message.extensionOwner == me) TYPE_VIDEO_RIGHT else TYPE_VIDEO_LEFT

            // files
            7 -> return if (message.extensionOwner == me) TYPE_FILE_RIGHT else TYPE_FILE_LEFT

            // users removed from or added to the group
            2, 3 -> return TYPE_ADDED_REMOVED_USER

            // deleted messages
            8 -> return if (message.extensionOwner == me) TYPE_REMOVED_RIGHT else TYPE_REMOVED_LEFT

            // plain text
            0 ->
                return if (message.extensionOwner == me)
                    TYPE_TEXT_RIGHT
                else TYPE_TEXT_LEFT

            else ->

                return TYPE_TEXT_RIGHT

        }

    }

    /**
     * Layout and holder are picked by two when blocks on the same viewType and must stay paired,
     * because onBindViewHolder casts the holder by type. Every value getItemViewType returns has
     * an explicit branch in both, so the else branches match none of them.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): BaseACCVH {

        val layoutId: Int

        layoutId = when (viewType) {
            TYPE_TEXT_LEFT, TYPE_REMOVED_LEFT -> R.layout.item_chat_conversation_old_text_left
            TYPE_TEXT_RIGHT, TYPE_REMOVED_RIGHT -> R.layout.item_chat_conversation_old_text_right
            TYPE_IMAGE_LEFT -> R.layout.item_chat_conversation_old_image_left
            TYPE_IMAGE_RIGHT -> R.layout.item_chat_conversation_old_image_right
            TYPE_AUDIO_LEFT -> R.layout.item_chat_conversation_old_audio_left
            TYPE_AUDIO_RIGHT -> R.layout.item_chat_conversation_old_audio_right
            TYPE_VIDEO_LEFT -> R.layout.item_chat_conversation_old_video_left
            TYPE_VIDEO_RIGHT -> R.layout.item_chat_conversation_old_video_right
            TYPE_FILE_LEFT -> R.layout.item_chat_conversation_old_file_left
            TYPE_FILE_RIGHT -> R.layout.item_chat_conversation_old_file_right
            TYPE_ADDED_REMOVED_USER -> R.layout.item_chat_conversation_add_remove
            else -> R.layout.item_chat_conversation_text
        }

        val cv = View.inflate(parent.context, layoutId, null)

        val cardData: BaseACCVH

        cardData = when (viewType) {

            TYPE_TEXT_LEFT, TYPE_TEXT_RIGHT, TYPE_REMOVED_LEFT, TYPE_REMOVED_RIGHT -> TextACCVH(cv)

            TYPE_IMAGE_LEFT, TYPE_IMAGE_RIGHT -> ImageACCVH(cv)

            TYPE_AUDIO_LEFT, TYPE_AUDIO_RIGHT -> AudioACCVH(cv)

            TYPE_FILE_LEFT, TYPE_FILE_RIGHT -> FileACCVH(cv)

            TYPE_VIDEO_LEFT, TYPE_VIDEO_RIGHT -> VideoACCVH(cv)

            TYPE_ADDED_REMOVED_USER -> AddRemoveACCVH(cv)

            else -> BaseACCVH(cv)

        }

        return cardData

    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Dispatches on the holder's view type and reads the message at holder.adapterPosition rather
     * than the position argument. Each cast holds as long as onCreateViewHolder keeps pairing view
     * types with holders as it does.
     */
    override fun onBindViewHolder(holder: BaseACCVH,
                                  position: Int) {

        when (holder.itemViewType) {

            TYPE_TEXT_LEFT, TYPE_TEXT_RIGHT, TYPE_REMOVED_LEFT, TYPE_REMOVED_RIGHT ->

                processText(messages[holder.adapterPosition], holder as TextACCVH)

            TYPE_IMAGE_LEFT, TYPE_IMAGE_RIGHT ->

                processImage(messages[holder.adapterPosition], holder as ImageACCVH)

            TYPE_AUDIO_LEFT, TYPE_AUDIO_RIGHT ->

                processAudio(messages[holder.adapterPosition], holder as AudioACCVH)

            TYPE_VIDEO_LEFT, TYPE_VIDEO_RIGHT ->

                processVideo(messages[holder.adapterPosition], holder as VideoACCVH)

            TYPE_FILE_LEFT, TYPE_FILE_RIGHT ->

                processFile(messages[holder.adapterPosition], holder as FileACCVH)

            TYPE_ADDED_REMOVED_USER ->

                processAddRemove(messages[holder.adapterPosition], holder as AddRemoveACCVH)

        }

    }

    /**
     * Holder with no views of its own; onBindViewHolder has no branch for it, so a row using it is
     * left unbound.
     */
    open class BaseACCVH(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Views of the text and deleted-message layouts, looked up once per holder. Each non-null
     * field is assigned to a non-null Kotlin type, so a layout missing that id fails when the
     * holder is built.
     */
    open class TextACCVH(itemView: View) : BaseACCVH(itemView) {

        var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)

        var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
        var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat)
        /**
         * These three are nullable, and every use goes through safe calls, so a layout may leave
         * them out and still bind.
         */
        var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
        var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
        var contentTv: EmphasisTextView = itemView.findViewById(R.id.tv_item_content)
        var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
        var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
        var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
        var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
        var forwardTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * Views of the image layouts; adds the content image, spinner and download icon, and takes its
     * reply container from layout_container_reply_image.
     */
    open class ImageACCVH(itemView: View) : BaseACCVH(itemView) {

        var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
        var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
        var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat)
        var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
        var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
        var contentIv: SquareImageView = itemView.findViewById(R.id.iv_item_content)
        var loadingPbar: ProgressBar = itemView.findViewById(R.id.pbar_item_loading)
        var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_image)
        var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
        var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
        var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
        var downloadIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_chat_conversation_download)
        var forwardTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * Views of the video layouts; adds the content thumbnail and play button, with the reply
     * container from layout_container_reply_image.
     */
    open class VideoACCVH(itemView: View) : BaseACCVH(itemView) {

        var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
        var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
        var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat)
        var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
        var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
        var contentIv: SquareImageView = itemView.findViewById(R.id.iv_item_content)
        var playBtn: AppCompatImageView = itemView.findViewById(R.id.iv_item_chat_conversation_video_play)
        var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_image)
        var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
        var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
        var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
        var forwardTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * Views of the audio layouts; the card id is card_item_adapter_chat_audio and playPauseBtn
     * carries the ready or download icon.
     */
    open class AudioACCVH(itemView: View) : BaseACCVH(itemView) {

        var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
        var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
        var card: CardView = itemView.findViewById(R.id.card_item_adapter_chat_audio)
        var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
        var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
        var containerClickAudio: RelativeLayout = itemView.findViewById(R.id.container_audio_click)
        var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
        var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
        var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
        var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
        val playPauseBtn: AppCompatImageView = itemView.findViewById(R.id.ib_item_adapter_chat_conversation_new_play)
        var forwardTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * Views of the file layouts; taps are handled on containerCard and labelTv shows the size text
     * or label_file.
     */
    open class FileACCVH(itemView: View) : BaseACCVH(itemView) {

        var containerCard: CardView = itemView.findViewById(R.id.card_item_adapter_chat_file)
        var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
        var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
        var ownerPhotoIv: MaddogCircleImageView? = itemView.findViewById(R.id.iv_item_owner_photo)
        var ownerNameTv: AppCompatTextView? = itemView.findViewById(R.id.tv_item_owner_name)
        var containerClickFile: RelativeLayout = itemView.findViewById(R.id.container_file_click)
        var labelTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_conversation_label)
        var offlineIndicatorIv: AppCompatImageView? = itemView.findViewById(R.id.iv_offline_indicator_chat_conversation)
        var containerReplyFrom: LinearLayout = itemView.findViewById(R.id.layout_container_reply_text)
        var replySenderTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_owner)
        var replyContentTextTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_reply_content_text)
        var replyContentImageIv: AppCompatImageView = itemView.findViewById(R.id.iv_item_reply_content_image)
        var forwardTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_adapter_chat_forwarded_label)
    }

    /**
     * Views of the membership layout: only the date, header and message text.
     */
    open class AddRemoveACCVH(itemView: View) : BaseACCVH(itemView) {

        var dateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date)
        var headerDateTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_date_header)
        var contentTv: AppCompatTextView = itemView.findViewById(R.id.tv_item_content)
    }

    /**
     * View type ids; they only need to be distinct. Each left/right pair selects mirrored layouts,
     * and the TYPE_REMOVED pair reuses the text layouts and TextACCVH.
     */
    companion object {

        private const val TYPE_TEXT_LEFT = 0
        private const val TYPE_TEXT_RIGHT = 1

        private const val TYPE_IMAGE_LEFT = 3
        private const val TYPE_IMAGE_RIGHT = 4

        private const val TYPE_ADDED_REMOVED_USER = 5

        private const val TYPE_AUDIO_LEFT = 6
        private const val TYPE_AUDIO_RIGHT = 7

        private const val TYPE_VIDEO_LEFT = 8
        private const val TYPE_VIDEO_RIGHT = 9

        private const val TYPE_FILE_LEFT = 10
        private const val TYPE_FILE_RIGHT = 11

        private const val TYPE_REMOVED_LEFT = 12
        private const val TYPE_REMOVED_RIGHT = 13

    }
}
