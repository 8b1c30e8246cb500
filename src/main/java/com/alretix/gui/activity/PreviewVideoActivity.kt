/*
 * Plays a stored video file named by intent extras and, in confirm mode, lets the user accept it
 * with a floating button. onCreate reads the extras, wires the toolbar and button, attaches the
 * player listeners and finally sets the video URI. The prepared listener then starts playback, and
 * the completion listener restarts it, so the video loops. The file name goes back to the caller
 * under "fileName": with RESULT_OK from the button in confirm mode, and with RESULT_CANCELED from
 * back in confirm mode.
 */
package com.alretix.gui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnErrorListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.files.FilesManager
import com.alretix.gui.R

import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_video_viewer.*

class PreviewVideoActivity : AppCompatActivity() {
    private lateinit var sendFab: FloatingActionButton
    private var messageId = ""
    private var fileName = ""
    private var videoTitle = ""
    private var subtitle = ""
    private var isConfirmMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer)
        // Missing extras fall back to an empty bundle, so every read below gets its default; an
        // empty file name then closes the activity at the end of onCreate.
        val bundle = intent.extras ?: Bundle()

        messageId =
                bundle.getString("com.alretix.gui_extraImageViewerId", "")
        fileName =
                bundle.getString("com.alretix.gui_extraImageViewerUrl", "")
        videoTitle =
                bundle.getString("com.alretix.gui_extraImageViewerTitle", "")
        subtitle =
                bundle.getString("com.alretix.gui_extraImageViewerSubtitle", "")
        isConfirmMode =
                bundle.getBoolean(
                        "com.alretix.gui_extraImageViewerIsConfirmMode",
                        false
                )

        val toolBar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        sendFab = findViewById(R.id.fab_video_viewer_send)
        sendFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (video_view.isPlaying) {
                    video_view.stopPlayback()
                }
                // The result always carries the file name, but the code is OK only in confirm
                // mode, which is the only mode that shows this button.
                val resultIntent = Intent()
                resultIntent.putExtra("fileName", fileName)
                if (isConfirmMode) {
                    setResult(Activity.RESULT_OK, resultIntent)
                } else {
                    setResult(Activity.RESULT_CANCELED, resultIntent)
                }
                finish()
            }
        })


        video_view.setOnPreparedListener(onPreparedListener)
        video_view.setOnErrorListener(object : OnErrorListener {
            override fun onError(e: Exception?): Boolean {
                // Shows the exception text and closes the activity without setting a result, so
                // the caller gets the default RESULT_CANCELED.
                Toasty.error(this@PreviewVideoActivity, e.toString(), Toast.LENGTH_LONG).show()
                finish()
                return false
            }

        })
        video_view.setOnCompletionListener(object : OnCompletionListener {
            override fun onCompletion() {
                // Replays from the start, so the video keeps looping until the user leaves.
                video_view.restart()
            }

        })
        supportActionBar?.title = videoTitle
        // Confirm mode clears the subtitle and shows the send button; view mode shows the subtitle
        // and hides the button.
        if (isConfirmMode) {
            //confirm mode
            supportActionBar?.subtitle = ""
            sendFab.show()
        } else {
            supportActionBar?.subtitle = subtitle
            sendFab.hide()
        }

        if (fileName.isNotEmpty()) {
            Thread.sleep(500)
            // The name is resolved through the videos store of FilesManager, and its absolute path
            // becomes the URI; once prepared, onPreparedListener starts playback.
            val mp4UncFile = FilesManager.videos().getFile(fileName)
            video_view.setVideoURI(Uri.parse(mp4UncFile.absolutePath))
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        if (video_view.isPlaying) {
            video_view.stopPlayback()
        }
        // Only confirm mode sets a result here, CANCELED with the file name; otherwise the default
        // result stands.
        if (isConfirmMode) {
            var resultIntent = android.content.Intent()
            resultIntent.putExtra("fileName", fileName)
            setResult(Activity.RESULT_CANCELED, resultIntent)
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Sets CANCELED without data first; in confirm mode onBackPressed then replaces it
                // with a CANCELED intent that carries the file name.
                setResult(RESULT_CANCELED)
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win = window
        val winParams = win.attributes
        if (on) {
            // OR sets only the given bits, and AND with the inverse clears only them; for example,
            // flags 0b0110 with bits 0b0100 turned off gives 0b0010.
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    // Starts playback as soon as the player has prepared the URI set at the end of onCreate.
    private val onPreparedListener: OnPreparedListener = object : OnPreparedListener {
        override fun onPrepared() {
            video_view.start()
        }

    }
}
