/*
 * Shows one image or GIF full screen from intent extras and lets the user save it to the public
 * Downloads folder. onCreate reads the extras first, then binds the toolbar and views, then
 * setupData picks one of four load paths: old-model GIF, old-model bitmap, stored GIF or stored
 * image. For the stored paths, a file missing from storage is downloaded through Logic and
 * setupData runs again. Bitmap paths take a vibrant Palette color to tint the background and
 * status bar. Saving copies the stored file, downloading it first if needed, and asks for write
 * permission with request code 201, which onRequestPermissionsResult uses to resume the save.
 */
package com.alretix.gui.activity

import android.Manifest
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.palette.graphics.Palette
import com.github.chrisbanes.photoview.PhotoView
import com.alretix.core.Logic
import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.image.ImageLoaderManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.PermissionUtil
import es.dmoral.toasty.Toasty
import java.io.File

class PreviewImageActivity : AppCompatActivity() {

    /**
     * When true, the image is loaded straight from url and imageId through FilesManager, and
     * saving is refused with an error toast.
     */
    private var isOldUrlContent = false
    private var isGif = false
    /**
     * imageId is passed to the loaders only on the old-content path; these strings stay empty when
     * the extras lack their keys.
     */
    private var imageId = ""
    private var url = ""
    private var title = ""
    private var subtitle = ""

    /**
     * Kept as a field so the download callback can dismiss it; it is cleared to null afterwards.
     */
    private var dialogDownloadFile: ProgressDialog? = null

    /**
     * Bound in setupViews; any callback that runs before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var background: LinearLayout
    private lateinit var loadingPbar: ProgressBar
    private lateinit var photo: PhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw under the status and navigation bars, which matters because
        // processColorCallback later colors the area behind them.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true)
        window.statusBarColor = Color.TRANSPARENT

        // Must come before the setup calls, since they all look up views from this layout.
        setContentView(R.layout.activity_image_viewer)

        // The order matters: the toolbar and data setup read the fields filled here, and setupData
        // needs the views bound by setupViews.
        setupExtrasData()
        setupToolbar()
        setupViews()
        setupData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_preview_image, menu)
        return true
    }

    /**
     * Sets or clears bits in the window flags and writes the attributes back so the change
     * applies; e.g. flags 0b0101 with bits 0b0010 on gives 0b0111, and with bits 0b0100 off gives
     * 0b0001.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win = window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * After the home or save action runs, the call still falls through to super and returns its
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_preview_image_save -> actionDownloadFile()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // 201 is the request code used by actionDownloadFile, so a grant retries the save from
            // the start.
            201 -> {
                if (PermissionUtil.isPermissionsGranted(grantResults)) {
                    actionDownloadFile()
                } else {
                    Toasty.error(this, getString(R.string.permission_denied_message)).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(com.braintreepayments.api.R.id.toolbar))
        supportActionBar?.apply {
            // The this@ qualifier is needed because inside apply, title and subtitle resolve to
            // the action bar's own properties.
            this.title = this@PreviewImageActivity.title
            this.subtitle = this@PreviewImageActivity.subtitle
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupViews() {
        background = findViewById(R.id.layout_container)
        loadingPbar = findViewById(R.id.pbar_image_viewer)
        photo = findViewById(R.id.photoview_preview)
        // Sets PhotoView's double-tap and pinch zoom steps; only the bitmap paths use PhotoView,
        // so GIFs cannot be zoomed.
        photo.mediumScale = 2.5f
        photo.maximumScale = 5f
    }

    private fun setupExtrasData() {
        // If there are no extras at all, every field keeps its default.
        intent.extras?.run {
            isOldUrlContent = getBoolean("com.alretix.gui_extraImageViewerIsOldContent", false)
            isGif = getBoolean("com.alretix.gui_extraImageViewerIsGif", false)
            imageId = getString("com.alretix.gui_extraImageViewerId", "")
            url = getString("com.alretix.gui_extraImageViewerUrl", "")
            title = getString("com.alretix.gui_extraImageViewerTitle", "")
            subtitle = getString("com.alretix.gui_extraImageViewerSubtitle", "")
        }
    }

    private fun setupData() {
        // Fallback passed to getVibrantColor, used when the palette has no vibrant swatch.
        val color = ContextCompat.getColor(this, android.R.color.black)
        if (isOldUrlContent) {
            // For old content the GIF choice comes from the url suffix, not isGif; the check is
            // case-sensitive, so a url ending in .GIF takes the bitmap branch.
            if (url.endsWith(".gif")) {
                findViewById<AppCompatImageView>(R.id.iv_image_preview_viewer).visibility = View.VISIBLE
                photo.visibility = View.GONE
                FilesManager.withGifs()
                    .loadToImageView(
                        applicationContext,
                        imageId,
                        url,
                        findViewById<AppCompatImageView>(R.id.iv_image_preview_viewer),
                        object : Callback<Boolean> {
                            // The progress bar is hidden whatever the success value is.
                            override fun done(success: Boolean?) {
                                loadingPbar.visibility = View.GONE
                            }
                        })
            } else {
                findViewById<AppCompatImageView>(R.id.iv_image_preview_viewer).visibility = View.GONE
                photo.visibility = View.VISIBLE

                FilesManager.images(imageId)
                    .callbackBitmap(object : Callback<Bitmap> {
                        override fun done(bitmap: Bitmap) {
                            loadingPbar.visibility = View.GONE

                            photo.setImageBitmap(bitmap)
                            // generate runs the color analysis off the main thread and calls the
                            // listener back with the result.
                            Palette.from(bitmap)
                                .generate(object : Palette.PaletteAsyncListener {
                                    override fun onGenerated(palette: Palette?) {
                                        palette?.run {
                                            processColorCallback(getVibrantColor(color))
                                        }
                                    }
                                })
                        }
                    })
                    .source(url)
                    .start(applicationContext)
            }
        } else {
            if (isGif) {
                findViewById<AppCompatImageView>(R.id.iv_image_preview_viewer).visibility = View.VISIBLE
                photo.visibility = View.GONE

                val manager = FilesManager.withGifs()
                // If the GIF is already stored, it loads from its local file path instead of the
                // remote url.
                if (manager.isGifInStorage(url)) {
                    val source = manager.getFile(url).absolutePath
                    FilesManager.withGifs()
                        .loadToImageView(
                            applicationContext,
                            imageId,
                            source,
                            findViewById<AppCompatImageView>(R.id.iv_image_preview_viewer),
                            object : Callback<Boolean> {
                                override fun done(success: Boolean?) {
                                    loadingPbar.visibility = View.GONE
                                }
                            })
                } else {
                    // After the download, an empty first element in the pair reruns setupData,
                    // which finds the file in storage this time; any other value closes the
                    // activity.
                    Logic.get(this@PreviewImageActivity).downloadFile(url,
                        object : Callback<Pair<String, String>> {
                            override fun done(pair: Pair<String, String>) {
                                when (pair.first!!.isEmpty()) {
                                    true -> setupData()
                                    false -> onBackPressed()
                                }
                            }
                        })
                }
            } else {
                findViewById<AppCompatImageView>(R.id.iv_image_preview_viewer).visibility = View.GONE
                photo.visibility = View.VISIBLE

                // Same pattern as the GIF branch: a stored file is decoded from disk, otherwise it
                // is downloaded and setupData runs again.
                if (FilesManager.images("").isImageInStorage(url)) {
                    val source = FilesManager.images("").getFile(url).absolutePath

                    ImageLoaderManager(applicationContext)
                        .setSource(source)
                        .loadImageAsync(object : ImageLoaderManager.OnImageLoaded {
                            override fun onLoaded(bitmap: Bitmap?) {
                                loadingPbar.visibility = View.GONE

                                // A null bitmap still hides the progress bar but leaves PhotoView
                                // empty and the background black.
                                if (bitmap != null) {
                                    photo.setImageBitmap(bitmap)
                                    Palette.from(bitmap)
                                        .generate(object : Palette.PaletteAsyncListener {
                                            override fun onGenerated(palette: Palette?) {
                                                palette?.run {
                                                    processColorCallback(getVibrantColor(color))
                                                }
                                            }
                                        })
                                }
                            }
                        })
                } else {
                    Logic.get(this@PreviewImageActivity).downloadFile(url,
                        object : Callback<Pair<String, String>> {
                            override fun done(pair: Pair<String, String>) {
                                when (pair.first!!.isEmpty()) {
                                    true -> setupData()
                                    false -> onBackPressed()
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Gives the container background and the transparent status bar the same color, so the
     * translucent top area matches the image.
     */
    internal fun processColorCallback(@ColorInt color: Int) {
        background.setBackgroundColor(color)
        window.statusBarColor = color
    }

    /**
     * Save flow: check permission, refuse old content, then copy the stored file into Downloads,
     * or download it first and call this method again.
     */
    private fun actionDownloadFile() {
        val checker = PermissionUtil.Checker(this)
            .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (checker.isPermissionsGranted()) {
            if (!isOldUrlContent) {
                if (isGif) {
                    val manager = FilesManager.withGifs()
                    if (manager.isGifInStorage(url)) {
                        val originFile = manager.getFile(url)
                        // The millisecond timestamp keeps names distinct across repeated saves.
                        val destFile =
                            createDestFile("alretix_gif_" + System.currentTimeMillis() + ".gif")
                        // Copies from the app's storage file; the source file stays in place.
                        GenericFileManager().copyFile(originFile, destFile)
                        Toasty.success(
                            this,
                            getString(R.string.success_file_download_in_downloads),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // An indeterminate, non-cancelable dialog blocks the screen until the
                        // download callback dismisses it.
                        dialogDownloadFile = ProgressDialog(this).apply {
                            isIndeterminate = true
                            setCancelable(false)
                            show()
                        }
                        Logic.get(this@PreviewImageActivity).downloadFile(url,
                            object : Callback<Pair<String, String>> {
                                override fun done(pair: Pair<String, String>) {
                                    dialogDownloadFile?.run {
                                        if (isShowing) {
                                            dismiss()
                                        }
                                    }
                                    // Cleared so a later save starts without a stale dialog.
                                    dialogDownloadFile = null
                                    when (pair.first!!.isEmpty()) {
                                        // Re-entering the method finds the file in storage now and
                                        // takes the copy branch; any non-empty first element shows
                                        // the download error.
                                        true -> actionDownloadFile()
                                        false -> Toasty.error(
                                            this@PreviewImageActivity,
                                            getString(R.string.error_download_file)
                                        ).show()
                                    }
                                }
                            })
                    }
                } else {
                    // Stored images are saved with a .png name whatever their actual format.
                    if (FilesManager.images("").isImageInStorage(url)) {
                        val originFile = FilesManager.images("").getFile(url)
                        val destFile =
                            createDestFile("alretix_image_" + System.currentTimeMillis() + ".png")
                        GenericFileManager().copyFile(originFile, destFile)
                        Toasty.success(
                            this,
                            getString(R.string.success_file_download_in_downloads),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        dialogDownloadFile = ProgressDialog(this).apply {
                            isIndeterminate = true
                            setCancelable(false)
                            show()
                        }
                        Logic.get(this@PreviewImageActivity).downloadFile(url,
                            object : Callback<Pair<String, String>> {
                                override fun done(pair: Pair<String, String>) {
                                    dialogDownloadFile?.run {
                                        if (isShowing) {
                                            dismiss()
                                        }
                                    }
                                    dialogDownloadFile = null
                                    when (pair.first!!.isEmpty()) {
                                        true -> actionDownloadFile()
                                        false -> Toasty.error(
                                            this@PreviewImageActivity,
                                            getString(R.string.error_download_file)
                                        ).show()
                                    }
                                }
                            })
                    }
                }
            } else {
                Toasty.error(this, getString(R.string.error_download_file_with_old_url_model))
                    .show()
            }
        } else {
            // Asks only for the permissions still missing; the answer comes back in
            // onRequestPermissionsResult under code 201.
            ActivityCompat.requestPermissions(
                this,
                checker.getPermissionsToRequest(),
                201
            )
        }
    }

    /**
     * Builds the target in the external Downloads folder: mkdirs creates it if absent, and its
     * result is ignored when the folder already exists.
     */
    private fun createDestFile(fileName: String): File {
        val parent = File(
            Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_DOWNLOADS
        ).apply {
            mkdirs()
        }

        val file = File(parent, fileName)
        // Creates an empty file as the copy target; an existing file of that name is reused as is.
        if (!file.exists()) {
            file.createNewFile()
        }

        return file
    }
}
