/*
 * Displays a user's photo and a message in a full-width, title-less dialog with a cancel button.
 * newInstance stores the image URL and the message in fields. onCreateView binds the views and
 * then calls setupData, which shows a placeholder, writes the message, and starts an async load
 * only when the URL passes Strings.isStringImageUrl. Either the loaded bitmap or the fallback icon
 * replaces the placeholder. The fallback is used when the URL is rejected or the load yields null,
 * and both paths hide the progress bar.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.alretix.core.image.ImageLoaderManager
import com.alretix.gui.R
import com.alretix.gui.custom.widget.SquareImageView
import com.alretix.util.Strings

/**
 * Show Chat User Info Dialog Fragment
 * Uses a simple message and image to show the user their data
 */
class ShowUserInfoDialogFragment : DialogFragment() {
    /**
     * Set only by newInstance, and null otherwise.
     */
    private var url: String? = null
    private var message: CharSequence? = null
    private lateinit var loadingPbar: ProgressBar
    private lateinit var photoIv: SquareImageView
    private lateinit var messageTv: AppCompatTextView

    companion object {
        /**
         * Creates a new instance of the fragment
         * @param url The url of the image
         * @param message The message to show
         */
        @JvmStatic
        fun newInstance(url: String, message: CharSequence) =
            ShowUserInfoDialogFragment().apply {
                this.url = url
                this.message = message
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_show_chat_user_info, container, false)

        with(view) {
            loadingPbar = findViewById(R.id.pbar_info)
            photoIv = findViewById(R.id.civ_photo)
            messageTv = findViewById(R.id.tv_message)

            // set on click listener to cancel button
            findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener {
                dismiss()
            }
        }

        // setup data
        setupData()
        return view
    }

    /**
     * Handles the GUI and data
     */
    private fun setupData() {
        // This placeholder shows while the image loads. It is skipped when the fragment has no
        // context.
        context?.apply {
            photoIv.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_person
                )
            )
        }

        // Any URL this check rejects skips loading and goes straight to the fallback.
        if (Strings.isStringImageUrl(url)) {
            val imageLoaderManager = ImageLoaderManager(requireContext())
                .setDefaultImage(R.drawable.ic_account_circle)

            imageLoaderManager.setSource(url!!).loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                override fun onLoaded(bitmap: Bitmap?) {
                    // A null bitmap is handled like a rejected URL, so the person icon shows and
                    // the progress bar hides.
                    if (bitmap != null) {
                        photoIv.setImageBitmap(bitmap)
                        // The progress bar is hidden on both the success and the fallback path, so
                        // it does not stay visible once the callback has run.
                        loadingPbar.visibility = View.GONE
                    } else {
                        showDefaultPhoto()
                    }
                }
            })
        } else {
            showDefaultPhoto()
        }

        // The message is set without waiting for the image load.
        messageTv.text = message
    }

    private fun showDefaultPhoto() {
        // The spinner is hidden first, so the fallback never appears alongside a running progress
        // indicator.
        loadingPbar.visibility = View.GONE

        context?.apply {
            photoIv.setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_person
                )
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart. MATCH_PARENT spans the available width, and
        // WRAP_CONTENT sizes the height to the content.
        dialog?.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
    }
}
