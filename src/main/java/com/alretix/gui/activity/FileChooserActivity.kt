/*
 * Lets the user pick a file to send and returns a copy of it to the calling activity. At start it
 * lists storage files with allowed extensions in a RecyclerView once write-storage permission is
 * granted; a floating button opens an external picker through a chooser intent instead. Both paths
 * end in a confirmation dialog. After that, createTempFile copies the file into a new file named
 * from the current time and finishes with RESULT_OK and extras describing the copy. Permission
 * denials and picker errors show a toast, and back or home finish with RESULT_CANCELED.
 */
package com.alretix.gui.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.files.GenericFileManager
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterFileChooser
import com.alretix.util.AppUtil
import com.alretix.util.PermissionUtil
import com.alretix.util.TimeUtil
import com.alretix.util.file.FileExplorer
import com.alretix.util.file.FileExplorer.ExternalStorageFile
import com.alretix.util.file.FilePicker
import com.alretix.util.file.FileUtils
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * Holds no state besides the adapter; the chosen file travels through dialog callbacks to
 * createTempFile rather than through fields.
 */
public class FileChooserActivity : AppCompatActivity() {

    /**
     * The same adapter instance is attached to the list and refilled in place by
     * checkStoragePermission, so a reload after a permission grant updates the visible rows.
     */
    val adapter = AdapterFileChooser()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_chooser)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<FloatingActionButton>(R.id.fab_file_chooser_from_explorer).setOnClickListener {
            selectFileFromExplorer()
        }

        findViewById<RecyclerView>(R.id.rv_file_chooser).layoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.rv_file_chooser).addItemDecoration(
            androidx.recyclerview.widget.DividerItemDecoration(
                this,
                androidx.recyclerview.widget.DividerItemDecoration.VERTICAL
            )
        )
        findViewById<RecyclerView>(R.id.rv_file_chooser).adapter = adapter
        // Tapping a row hands its ExternalStorageFile to the size-checked askSendFile overload;
        // picker results use the File overload instead.
        adapter.callback = object : Callback<ExternalStorageFile> {
            override fun done(beanFileChooser: ExternalStorageFile) {
                askSendFile(beanFileChooser)
            }
        }

        // Runs the listing at once; without permission it requests it, and a grant in
        // onRequestPermissionsResult calls this again to fill the list.
        checkStoragePermission()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_file_chooser, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // Up navigation cancels the same way back does, so the caller sees RESULT_CANCELED
            // with no data.
            item.itemId == android.R.id.home -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            item.itemId == R.id.menu_file_chooser_info -> {
                var supported = ""
                FileUtils.FILE_EXTENSION_ALLOWED.forEach {
                    supported += "$it, "
                }
                // Drops the trailing separator: for allowed extensions pdf and jpg the loop builds
                // "pdf, jpg, " and this leaves "pdf, jpg".
                supported = supported.substring(0, supported.length - 2)
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.indicator_supported_file_extensions, supported))
                    .setPositiveButton(R.string.action_close) { dialog, _ ->
                        run {
                            dialog.dismiss()
                        }
                    }.show()
            }
        }
        // Returns the superclass result for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Each request code retries the action that asked for the permission once it is granted; a
        // denial only shows a toast and leaves the screen as it was.
        when (requestCode) {
            PERMISSION_LIST_FILES -> {
                if (PermissionUtil.isPermissionsGranted(grantResults))
                    checkStoragePermission()
                else
                    Toasty.error(this, getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show()
            }
            PERMISSION_SELECT_EXPLORER -> {
                if (PermissionUtil.isPermissionsGranted(grantResults))
                    selectFileFromExplorer()
                else
                    Toasty.error(this, getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Only the external picker's request code is handled here; a cancelled pick or one
            // without data is ignored.
            requestCode != RESULT_SELECT_EXPLORER -> super.onActivityResult(requestCode, resultCode, data)
            resultCode != Activity.RESULT_OK || data == null -> {
                // Do nothing
            }
            else -> {
                try {
                    // The outcome arrives through the listener, with one callback each for a too
                    // large file, an unsupported format, success and failure.
                    FileUtils.processAccountDataResult(
                        applicationContext, data, Uri.EMPTY,
                        object : FilePicker.OnPickFileListener {
                            override fun onPickFileTooLarge() {
                                Toasty.error(
                                    this@FileChooserActivity,
                                    getString(R.string.error_file_too_large),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }

                            override fun onPickFileFormatUnsupported() {
                                Toasty.error(
                                    this@FileChooserActivity,
                                    getString(R.string.error_file_type_not_allowed),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }

                            override fun onPickFileSuccess(file: File) {
                                // Checks the picked file's extension again after lowercasing it,
                                // so "Report.PDF" matches an allowed "pdf".
                                if (FileUtils.FILE_EXTENSION_ALLOWED.contains(file.extension.lowercase(Locale.getDefault())))
                                    askSendFile(file)
                                else
                                    Toasty.error(
                                        this@FileChooserActivity,
                                        getString(R.string.error_file_type_not_allowed),
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                            }

                            override fun onPickFileFail() {
                                Toasty.error(
                                    this@FileChooserActivity,
                                    getString(R.string.error_file_pick),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    )
                } catch (ex: Exception) {
                    // Any exception from processing the pick is shown to the user as its text; it
                    // is logged only when network logging is enabled.
                    if (AppUtil.isNetworkLogEnabled()) {
                        Log.e("#File", ex.toString())
                    }
                    Toasty.error(this, ex.toString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Region: functions -------------------------------------------------------------------------
    private fun checkStoragePermission() {
        // The listing is gated on write-storage permission; the same check guards the external
        // picker.
        val permissionChecker = PermissionUtil.Checker(this)
            .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permissionChecker.isPermissionsGranted) {
            // Every allowed extension is registered before the search, so the result holds only
            // files the send flow accepts.
            val result = FileExplorer(this).apply {
                FileUtils.FILE_EXTENSION_ALLOWED.forEach {
                    withExtension(it)
                }
                sortByName(true)
            }.search()

            // The subtitle shows the number of files found, for example 0 when nothing matched.
            supportActionBar?.subtitle = getString(R.string.indicator_files_founded_count, result.size.toString())

            // Replaces the adapter contents instead of appending, so a repeated call after a grant
            // does not duplicate rows.
            adapter.files.clear()
            adapter.files.addAll(result)
            adapter.notifyDataSetChanged()

            // The empty-state layout is shown when the search finds nothing and also, in the
            // branch below, while permission is missing.
            findViewById<LinearLayout>(R.id.layout_file_chooser_no_result).visibility =
                if (result.isNotEmpty()) View.GONE else View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.layout_file_chooser_no_result).visibility = View.VISIBLE

            ActivityCompat.requestPermissions(
                this@FileChooserActivity,
                permissionChecker.permissionsToRequest,
                PERMISSION_LIST_FILES
            )
        }
    }

    private fun selectFileFromExplorer() {
        val permissionChecker = PermissionUtil.Checker(this)
            .addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permissionChecker.isPermissionsGranted) {
            try {
                // The intent built by FilePicker is wrapped in a second chooser with the same
                // title; its result comes back to onActivityResult under RESULT_SELECT_EXPLORER.
                startActivityForResult(
                    Intent.createChooser(
                        FilePicker.Builder()
                            .setContext(this)
                            .createFileTargetIntent()
                            .createChooserIntent(getString(R.string.title_choose_app))
                            .build()
                            .chooserIntent,
                        getString(R.string.title_choose_app)
                    ),
                    RESULT_SELECT_EXPLORER
                )
            } catch (nfe: ActivityNotFoundException) {
                // Reached when no installed app can handle the chooser intent.
                Toast.makeText(this, R.string.error_app_not_available_open, Toast.LENGTH_SHORT).show()
            }
        } else {
            ActivityCompat.requestPermissions(
                this@FileChooserActivity,
                permissionChecker.permissionsToRequest,
                PERMISSION_SELECT_EXPLORER
            )
        }
    }

    private fun askSendFile(fileSelected: ExternalStorageFile) {
        val fileWeight = fileSelected.size

        // Allowed size range: 1 byte up to 20 MB
        if (fileWeight < 1L || fileWeight > 20971520L) {
            // A 0-byte file fails the first test and a file of 20971521 bytes fails the second,
            // since 20971520 is 20 × 1024 × 1024; both cases show the too-large message.
            Toasty.error(this, getString(R.string.error_file_too_large), Toast.LENGTH_SHORT).show()
        } else {
            // The dialog cannot be cancelled, so it closes only through Send or Cancel; Send
            // copies the file and ends the activity.
            AlertDialog.Builder(this)
                .setTitle(fileSelected.name)
                .setMessage(R.string.dialog_confirm_send_file)
                .setCancelable(false)
                .setPositiveButton(R.string.action_send) { dialog, _ ->
                    run {
                        dialog.dismiss()
                        createTempFile(fileSelected)
                    }
                }
                .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog?.dismiss() }
                .show()
        }
    }

    /**
     * Picker-path counterpart with the same dialog and no size check here; Send goes to the File
     * overload of createTempFile.
     */
    private fun askSendFile(fileSelected: File) {
        AlertDialog.Builder(this)
            .setTitle(fileSelected.name)
            .setMessage(R.string.dialog_confirm_send_file)
            .setCancelable(false)
            .setPositiveButton(R.string.action_send) { dialog, _ ->
                run {
                    dialog.dismiss()
                    createTempFile(fileSelected)
                }
            }
            .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog?.dismiss() }
            .show()
    }

    /**
     * The copy is named with the current time as text, followed by the original extension behind a
     * dot. Its MIME type is looked up from that extension and can be null when MimeTypeMap has no
     * mapping for it.
     */
    private fun createTempFile(origFile: File) {
        val fileManager = GenericFileManager()
        val uniqueFileName = TimeUtil.now().toString()
        val extension = origFile.extension
        debugLog("file extension from function is $extension")
        // Creates the target in the "AlreTix Files" folder through GenericFileManager, then
        // fromInputString copies the original's bytes into it.
        val tempFile = fileManager.createFile(
            "AlreTix Files",
            uniqueFileName,
            ".$extension",
            true
        )
        fileManager.fromInputString(FileInputStream(origFile), tempFile)

        // The caller reads these four keys from the result extras: the generated name, the
        // original file name, the copy's absolute path and the MIME type.
        val finalBundle = Bundle().apply {
            putString("con.alretix.gui_uploadFileName", uniqueFileName)
            putString("con.alretix.gui_uploadFileOriginalName", origFile.name)
            putString("con.alretix.gui_uploadFilePath", tempFile.absolutePath)
            putString(
                "con.alretix.gui_uploadFileMimeType",
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            )
        }

        val finalIntent = Intent().apply {
            putExtras(finalBundle)
        }

        // The result has to be set before finish so that it reaches the caller.
        setResult(RESULT_OK, finalIntent)

        finish()
    }

    private fun createTempFile(beanFileChooser: ExternalStorageFile) {
        val fileManager = GenericFileManager()
        val uniqueFileName = TimeUtil.now().toString()
        // The extension comes from the stored MIME type rather than the file name, so
        // application/pdf gives pdf, and that MIME type is passed on unchanged.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(beanFileChooser.mimeType)
        debugLog("file extension from function is $extension")
        // The original path still supplies both the original name and the bytes to copy.
        val origFile = File(beanFileChooser.path)
        val tempFile = fileManager.createFile(
            "AlreTix Files",
            uniqueFileName,
            ".$extension",
            true
        )
        fileManager.fromInputString(FileInputStream(origFile), tempFile)

        val finalBundle = Bundle().apply {
            putString("con.alretix.gui_uploadFileName", uniqueFileName)
            putString("con.alretix.gui_uploadFileOriginalName", origFile.name)
            putString("con.alretix.gui_uploadFilePath", tempFile.absolutePath)
            putString("con.alretix.gui_uploadFileMimeType", beanFileChooser.mimeType)
        }

        val finalIntent = Intent().apply {
            putExtras(finalBundle)
        }

        setResult(RESULT_OK, finalIntent)

        finish()
    }

    /**
     * Debug messages go to Logcat only when AppUtil.isNetworkLogEnabled() returns true.
     */
    private fun debugLog(message: String) {
        if (AppUtil.isNetworkLogEnabled()) {
            Log.d("#File", message)
        }
    }
    // -------------------------------------------------------------------------------------------

    // Region: shared ----------------------------------------------------------------------------
    companion object {
        /**
         * The three codes are distinct, so the permission results and the picker result can each
         * be routed by value alone.
         */
        private const val PERMISSION_LIST_FILES = 101
        private const val PERMISSION_SELECT_EXPLORER = 102

        private const val RESULT_SELECT_EXPLORER = 103
    }
    // -------------------------------------------------------------------------------------------
}
