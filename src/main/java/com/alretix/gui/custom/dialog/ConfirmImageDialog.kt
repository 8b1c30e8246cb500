/*
 * Previews an image in a full-width dialog so the user can send or cancel it. One of the four
 * companion factories picks the source: a ready bitmap, a path loaded into a bitmap, a path
 * downloaded to a temporary gif file, or an input stream written to a temporary gif file.
 * onCreateView binds the views and wires the buttons, then setupPhoto fills the preview and sets
 * finalBitmap or destinationFile. Send passes finalBitmap to the Bitmap callback when present;
 * otherwise, for gifs, it passes destinationFile to the File callback, then dismisses.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.alretix.core.files.FilesManager
import com.alretix.core.files.Gif2FileManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.ImageUtil
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.InputStream

/**
 * Its state is set only through the companion factories, which assign fields directly instead of
 * using fragment arguments.
 */
class ConfirmImageDialog : DialogFragment() {
    private lateinit var loadingPbar: ProgressBar
    private lateinit var defaultPhotoIv: AppCompatImageView
    private lateinit var photoIv: AppCompatImageView
    private lateinit var sendBtn: AppCompatImageButton
    private lateinit var cancelBtn: AppCompatImageButton
    /**
     * Set only by the two factories that take a Callback<Bitmap>. The gif factories leave it
     * uninitialized, which is why the gif branch of send checks isInitialized.
     */
    private lateinit var callback: Callback<Bitmap>
    /**
     * Set only by the two gif factories.
     */
    private var callbackInputStream: Callback<File>? = null
    /**
     * Temporary gif file returned on send. It stays null until the stream is written or the
     * download callback arrives.
     */
    private var destinationFile: File? = null
    /**
     * True only from the bitmap factory; it selects the resize branch in setupPhoto.
     */
    private var isSetUpBitmap: Boolean = false
    private var isGif: Boolean = false
    private var bitmap: Bitmap? = null
    /**
     * Non-null means send takes the bitmap path. It is only set on paths whose factories also set
     * callback.
     */
    private var finalBitmap: Bitmap? = null
    private var inputStream: InputStream? = null
    /**
     * Source passed to the image loader or the gif downloader.
     */
    private var path = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Runs after super.onStart on each start, so the window fills the screen width and wraps
        // its content height.
        dialog?.window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Commits with state loss allowed so showing after the state is saved does not throw. Any
     * IllegalStateException is swallowed, and the dialog is then simply not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_confirm_image, container, false)
        photoIv = view.findViewById(R.id.iv_photo)
        defaultPhotoIv = view.findViewById(R.id.iv_photo_default)
        loadingPbar = view.findViewById(R.id.pbar)
        sendBtn = view.findViewById(R.id.lay_chat_confirm_send)
        cancelBtn = view.findViewById(R.id.lay_chat_confirm_cancel)

        sendBtn.setOnClickListener {
            if (finalBitmap != null) {
                callback.done(finalBitmap)
                dismiss()
            } else { // If it's a gif
                if (isGif) {
                    // destinationFile stays null until the gif has been written or downloaded.
                    // Until then the Bitmap callback, if one was given, receives null instead.
                    if (destinationFile != null && callbackInputStream != null) {
                        callbackInputStream!!.done(destinationFile!!)
                    } else if (::callback.isInitialized) {
                        callback.done(null)
                    }

                    dismiss()
                } else {
                    // Non-gif with no bitmap means loading has not finished or returned null. The
                    // dialog shows a toast and stays open.
                    showError(getString(R.string.error_loading_image))
                }
            }
        }

        cancelBtn.setOnClickListener {
            dismiss()
        }

        // Runs after all views are bound because every branch writes to them.
        setupPhoto()
        return view
    }

    private fun setupPhoto() {
        val gif2FileManager: Gif2FileManager = FilesManager.Companion.withGifs()

        // destinationFile is assigned before the preview loads, so from here on send passes it to
        // the File callback.
        if (isGif && inputStream != null) {
            destinationFile = gif2FileManager.createTemporalFile()

            gif2FileManager.writeTemporalFile(inputStream!!, destinationFile!!)
            ImageLoaderManager(requireContext())
                    .loadGifInImageViewAsync(destinationFile!!.absolutePath, photoIv, object: ImageLoaderManager.OnGifLoaded {
                        override fun onSuccess(isCompleted: Boolean) {

                        }
                    })

            loadingPbar.visibility = View.INVISIBLE
            defaultPhotoIv.visibility = View.INVISIBLE
            photoIv.visibility = View.VISIBLE
        } else if (isSetUpBitmap) {
            // The resized copy, not the original bitmap, is what send returns.
            finalBitmap = ImageUtil.resizeLittle(bitmap)

            photoIv.setImageBitmap(finalBitmap)
            defaultPhotoIv.visibility = View.INVISIBLE
            photoIv.visibility = View.VISIBLE
        } else {
            loadingPbar.visibility = View.VISIBLE

            if (isGif) {
                isGif = true
                gif2FileManager.createTemporalFileFromUrl(requireContext(), path, object : Callback<File> {
                    override fun done(destinationFile: File?) {
                        // Example: for a dialog from withFile, pressing send before this runs
                        // finds destinationFile null and callback uninitialized. It only
                        // dismisses, with no callback call.
                        this@ConfirmImageDialog.destinationFile = destinationFile

                        // If the fragment has lost its context by the time the download ends, the
                        // preview is skipped but the file is still stored for send.
                        ImageLoaderManager(context ?: return)
                                .loadGifInImageViewAsync(destinationFile!!.absolutePath, photoIv, object : ImageLoaderManager.OnGifLoaded {
                                    override fun onSuccess(isCompleted: Boolean) {

                                    }
                                })
                    }
                })
                // Runs right after the download starts, not in its callback, so the spinner hides
                // before the gif arrives.
                loadingPbar.visibility = View.INVISIBLE
                defaultPhotoIv.visibility = View.INVISIBLE
                photoIv.visibility = View.VISIBLE
            } else {
                ImageLoaderManager(requireContext())
                        .setSource(path)
                        .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                            // A null newBitmap leaves finalBitmap null, so send then shows the
                            // loading error.
                            override fun onLoaded(newBitmap: Bitmap?) {
                                loadingPbar.visibility = View.INVISIBLE
                                finalBitmap = newBitmap

                                photoIv.setImageBitmap(finalBitmap)
                                defaultPhotoIv.visibility = View.INVISIBLE
                                photoIv.visibility = View.VISIBLE
                            }
                        })
            }
        }
    }

    private fun showError(error: String) {
        // Skips the toast when the fragment is detached.
        if (context != null) {
            Toasty.error(requireContext(), error, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Bitmap mode: the preview shows a resized copy of this bitmap.
         */
        @JvmStatic
        fun with(bitmap: Bitmap, callback: Callback<Bitmap>): ConfirmImageDialog {
            val confirmImageDialog = ConfirmImageDialog()
            confirmImageDialog.isSetUpBitmap = true
            confirmImageDialog.bitmap = bitmap
            confirmImageDialog.callback = callback
            return confirmImageDialog
        }

        /**
         * Path mode: the image is loaded asynchronously into a bitmap.
         */
        @JvmStatic
        fun with(path: String, callback: Callback<Bitmap>): ConfirmImageDialog {
            val confirmImageDialog = ConfirmImageDialog()
            confirmImageDialog.isSetUpBitmap = false
            confirmImageDialog.path = path
            confirmImageDialog.callback = callback
            return confirmImageDialog
        }

        /**
         * Named withFile because an overload with(String, Callback<File>) would erase to the same
         * JVM signature as with(String, Callback<Bitmap>).
         */
        @JvmStatic
        fun withFile(path: String, callback: Callback<File>): ConfirmImageDialog {
            val confirmImageDialog = ConfirmImageDialog()
            confirmImageDialog.isGif = true
            confirmImageDialog.path = path
            confirmImageDialog.callbackInputStream = callback
            confirmImageDialog.isSetUpBitmap = false
            return confirmImageDialog
        }

        /**
         * Stream mode: the stream is written to a temporary gif file when the view is created.
         */
        @JvmStatic
        fun with(inputStream: InputStream, callback: Callback<File>): ConfirmImageDialog {
            val confirmImageDialog = ConfirmImageDialog()
            confirmImageDialog.isGif = true
            confirmImageDialog.inputStream = inputStream
            confirmImageDialog.callbackInputStream = callback
            confirmImageDialog.isSetUpBitmap = false
            return confirmImageDialog
        }
    }
}
