/*
 * Shows a broadcast's name, description and photo in a bottom sheet with a close button.
 * newInstance copies the three strings into fields. setupDialog then inflates the layout as the
 * dialog's content, fills the two text views, and loads the photo asynchronously only when the
 * photo string passes Strings.isStringImageUrl. A load that reports a null bitmap swaps in the
 * default conversation icon. When the check fails, no load starts and the image view keeps what
 * the layout gives it.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.graphics.Bitmap
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alretix.core.image.ImageLoaderManager
import com.alretix.gui.R
import com.alretix.util.Strings

/**
 * Simple Broadcast Info Dialog
 */
class SimpleBroadcastInfoDialog : BottomSheetDialogFragment() {
    /**
     * All three fields default to empty, and only newInstance fills them.
     */
    private var name : String = ""
    private var description : String = ""
    private var photo : String = ""

    companion object {
        /**
         * Creates a new instance for this fragment
         * @param name the name
         * @param description the description
         * @param photo the photo
         * @return A new instance for Simple Broadcast Info Dialog
         */
        @JvmStatic
        fun newInstance(name : String, description : String, photo : String) = SimpleBroadcastInfoDialog().apply {
            this.name = name
            this.description = description
            this.photo = photo
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // The view is inflated without a parent, so its layout params are supplied when
        // setContentView attaches it.
        val contentView = View.inflate(context, R.layout.fragment_simple_broadcast_info, null)
        dialog.setContentView(contentView)

        contentView.findViewById<AppCompatButton>(R.id.btn_simple_broadcast_info_close).setOnClickListener {
            dismiss()
        }

        val titleTv = contentView.findViewById<AppCompatTextView>(R.id.tv_simple_broadcast_info_name)
        titleTv.text = name

        val bodyTv = contentView.findViewById<AppCompatTextView>(R.id.tv_simple_broadcast_info_description)
        bodyTv.text = description

        val photoIv = contentView.findViewById<AppCompatImageView>(R.id.iv_simple_broadcast_info_photo)
        if (Strings.isStringImageUrl(photo)) {

            val imageLoaderManager = ImageLoaderManager(requireContext())
                .setSource(photo)
                .setDefaultImage(R.drawable.ic_photo_chat_conversation_default)

            // The callback updates the image view captured from this content view, not a fragment
            // field.
            imageLoaderManager.loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                override fun onLoaded(bitmap: Bitmap?) {
                    if (bitmap != null) {
                        photoIv.setImageBitmap(bitmap)
                    } else {
                        // This fallback uses the image view's own context rather than the
                        // fragment's.
                        photoIv.setImageDrawable(AppCompatResources.getDrawable(photoIv.context, R.drawable.ic_photo_chat_conversation_default))
                    }
                }
            })
        }
    }
}
