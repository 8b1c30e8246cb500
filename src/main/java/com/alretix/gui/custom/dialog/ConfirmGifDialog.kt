/*
 * Shows a full-width confirmation dialog that previews a GIF file, with send and cancel buttons.
 * with stores the file and an optional callback. onViewCreated wires the buttons, which report
 * true or false to the callback before dismissing, and starts an asynchronous GIF load into
 * photoIv. A placeholder image stays shown until the loader reports completion, and then the two
 * views swap visibility.
 */
package com.alretix.gui.custom.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R

import java.io.File

class ConfirmGifDialog: DialogFragment() {

    private lateinit var cancelBtn: AppCompatImageButton
    private lateinit var sendBtn: AppCompatImageButton
    /**
     * Set only by with. If the fragment is created any other way, this stays unassigned, and
     * onViewCreated throws when it reads the path.
     */
    private lateinit var file: File
    private var callback: Callback<Boolean>? = null

    private lateinit var loadingPbar: ProgressBar
    private lateinit var defaultPhotoIv: AppCompatImageView
    private lateinit var photoIv: AppCompatImageView

    override fun onCreateDialog(savedInstanceState: Bundle?)
            = super.onCreateDialog(savedInstanceState).run {
        // run hands back the same dialog after its title bar is dropped.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.apply {
            // Widens the window to full width once the dialog is started. Its height follows the
            // content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Commits while allowing state loss, so showing after the host has saved its state does
        // not fail on that check. If the transaction still throws IllegalStateException, the error
        // is dropped and the dialog is not shown.
        try {
            manager.beginTransaction().apply {
                add(this@ConfirmGifDialog, tag)
                commitAllowingStateLoss()
            }
        } catch (ignored: IllegalStateException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?)
            = inflater.inflate(R.layout.fragment_confirm_image, container, false)

    override fun onViewCreated(root: View,
                               savedInstanceState: Bundle?) {

        photoIv = root.findViewById(R.id.iv_photo)
        defaultPhotoIv = root.findViewById(R.id.iv_photo_default)
        loadingPbar = root.findViewById(R.id.pbar)
        sendBtn = root.findViewById(R.id.lay_chat_confirm_send)
        cancelBtn = root.findViewById(R.id.lay_chat_confirm_cancel)
        sendBtn.setOnClickListener {
            // When the callback is null, each button only dismisses the dialog.
            callback?.done(true)
            dismiss()
        }
        cancelBtn.setOnClickListener {
            callback?.done(false)
            dismiss()
        }

        ImageLoaderManager(requireContext()).apply {
            loadGifInImageViewAsync(file.absolutePath,
                photoIv, object : ImageLoaderManager.OnGifLoaded{
                    override fun onSuccess(isCompleted: Boolean) {
                        // Only a completed load swaps the views. Otherwise the placeholder stays,
                        // and photoIv keeps the visibility it was given in the layout.
                        if (isCompleted){
                            defaultPhotoIv.visibility = View.INVISIBLE
                            photoIv.visibility = View.VISIBLE
                        }
                    }

                })
        }
    }

    companion object{

        fun with(file: File, callback: Callback<Boolean>?): ConfirmGifDialog{
            return ConfirmGifDialog().apply {
                this.file = file
                this.callback = callback
            }
        }
    }
}
