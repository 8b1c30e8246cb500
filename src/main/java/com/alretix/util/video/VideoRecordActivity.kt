/*
 * Shows a camera preview in a GL view, records one video into a file from the videos store and
 * returns the file name to the caller as the activity result. setUpCamera builds the recorder on
 * resume. releaseCamera tears it down on stop, on a camera switch and on a quality change. Switch
 * and quality clicks also set toggleClick, so the listener's onCameraThreadFinish builds the
 * recorder again with the new lens or quality. A CountDownTimer caps each recording at 40 s in low
 * quality or 30 s in high and shows the seconds left.
 */
package com.alretix.util.video

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.files.FilesManager
import com.alretix.gui.R
import com.alretix.util.Strings
import com.alretix.util.TimeUtil
import com.alretix.util.video.camerarecorder.CameraRecordListener
import com.alretix.util.video.camerarecorder.CameraRecorder
import com.alretix.util.video.camerarecorder.CameraRecorderBuilder
import com.alretix.util.video.camerarecorder.LensFacing

import java.util.concurrent.TimeUnit

/** Display camera preview and record video.
 * */
class VideoRecordActivity : AppCompatActivity() {

    /**
     * Created anew by setUpCameraView and placed in the preview frame, then removed from the frame
     * and nulled by releaseCamera.
     */
    internal var sampleGLView: SampleGLView? = null

    /**
     * Non-null only between setUpCamera and releaseCamera; onResume builds a recorder only while
     * this is null.
     */
    internal var cameraRecorder: CameraRecorder? = null
    /**
     * True between a camera-switch or quality click and the next camera-thread finish. It is read
     * on the listener callback, not on the click.
     */
    internal var toggleClick = false
    /**
     * Absolute path of the created file, handed to the recorder's start.
     */
    internal var filepath = ""
    /**
     * Flipped by the switch button and read only when setUpCamera builds the recorder, so a change
     * takes effect only after the rebuild.
     */
    private var lensFacing = LensFacing.BACK

    /**
     * Read once in onCreate to pick the first switch icon; later clicks pass the lens state
     * directly.
     */
    private var isFrontCameraUsed = false
    /**
     * Flipped by the capture button after each start or stop, and forced to false by onError.
     */
    internal var isRecording = false
    private var isFlashEnabled = false

    // video resolution
    private var videoWidth = 720
    private var videoHeight = 720
    /**
     * Passed to the builder's setLowQuality and used to pick the time limit: low quality allows 40
     * s, high allows 30 s. The quality button labels low as 480p and high as 720p.
     */
    internal var isLowQualityEnabled = true

    // record time
    internal val timeRecordLowInSec = 40
    internal val timeRecordHighInSec = 30

    /**
     * Set once in onCreate, so every recording in this activity instance uses the same name for
     * the file and for the result extra.
     */
    internal var fileName = ""

    /**
     * Kept so that a manual stop, onError and onDestroy can cancel the running countdown.
     */
    private var recordTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_recorder)
        fileName = TimeUtil.setTimeInThreads(TimeUtil.now()).toString()
        // hide title
        supportActionBar?.hide()

        // capture button listener
        findViewById<FloatingActionButton>(R.id.fab_video_recorder_start).run {

            setOnClickListener {

                if (!isRecording) {
                    // start record
                    val file = FilesManager.videos().createFile(fileName, true)

                    filepath = file.absolutePath
                    cameraRecorder?.start(filepath)

                    // set max capture time
                    val timeToRecord = TimeUnit.SECONDS.toMillis(
                        (if (isLowQualityEnabled) timeRecordLowInSec else timeRecordHighInSec).toLong()
                    )

                    // Worked example: low quality gives 40 s, so 40000 ms with one tick per 1000
                    // ms; a tick at 39500 ms left shows 39 whole seconds.
                    recordTimer = object : CountDownTimer(
                        timeToRecord,
                        1000
                    ) {
                        override fun onTick(millisUntilFinished: Long) {
                            val leftTime =
                                "${Strings.formatIntegerTwoNumbers((millisUntilFinished / 1000).toInt())}s"
                            this@VideoRecordActivity.findViewById<AppCompatTextView>(R.id.tv_video_recorder_time).text =
                                leftTime
                        }

                        // When the limit runs out, this stops the recorder and finishes with
                        // RESULT_OK and the file name itself, without waiting for
                        // onRecordComplete.
                        override fun onFinish() {
                            cameraRecorder?.stop()

                            // send info switched to activity
                            val intent = Intent()
                            intent.putExtra(
                                "fileName",
                                fileName
                            )
                            setResult(RESULT_OK, intent)
                            // finish
                            finish()
                        }
                    }.start()

                } else {
                    // stop record
                    recordTimer?.cancel()
                    // On a manual stop the timer is cancelled first, so its onFinish cannot stop
                    // the recorder and finish a second time.
                    cameraRecorder?.stop()
                }

                // Flipped after both branches, so the capture button's color and icon follow each
                // click.
                isRecording = !isRecording
                uiActionCaptureStatus(isRecording)
            }
        }

        // switch camera button listener
        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_camera).run {
            setOnClickListener {
                // Only releases here. The new recorder is built later in onCameraThreadFinish,
                // once the old camera thread has ended, because toggleClick is set.
                releaseCamera()

                lensFacing = if (lensFacing == LensFacing.BACK) LensFacing.FRONT else LensFacing.BACK

                toggleClick = true
                uiActionSwitchStatus(lensFacing == LensFacing.FRONT)
            }
        }
        // flash switch listener
        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_flash).run {
            setOnClickListener {
                // Acts only when a recorder exists and reports flash support; otherwise the click
                // changes nothing, icon included.
                if (cameraRecorder != null && cameraRecorder!!.isFlashSupport()) {
                    cameraRecorder?.switchFlashMode()
                    cameraRecorder?.changeAutoFocus()
                    isFlashEnabled = !isFlashEnabled
                    uiActionFlashStatus(isFlashEnabled)
                }
            }
        }

        findViewById<AppCompatButton>(R.id.btn_video_recorder_quality).run {
            setOnClickListener {
                // Quality cannot change while recording, because the recorder would have to be
                // released in the middle of a take.
                if (!isRecording) {
                    isLowQualityEnabled = !isLowQualityEnabled
                    releaseCamera()
                    toggleClick = true

                    this@VideoRecordActivity.findViewById<AppCompatButton>(R.id.btn_video_recorder_quality)
                        .text = if (isLowQualityEnabled) "480p" else "720p"
                }
            }
        }

        // Sets the initial button states before any recorder exists.
        uiActionCaptureStatus(isRecording)
        uiActionSwitchStatus(isFrontCameraUsed)
        uiActionFlashStatus(isFlashEnabled)
        // full screen
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    override fun onResume() {
        super.onResume()
        // The camera is built on resume when none is held and released in onStop, so it is acquired
        // again each time the activity comes back.
        if (cameraRecorder == null) setUpCamera()
    }

    override fun onStop() {
        super.onStop()
        releaseCamera()
    }

    override fun onDestroy() {
        // Cancels the countdown so that onFinish cannot run on a destroyed activity.
        recordTimer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // send info canceled to activity
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * Uses the same color for the pressed and enabled states, so the button keeps one tint: the
     * stop color and icon while recording, the start ones otherwise.
     */
    internal fun uiActionCaptureStatus(isRecording: Boolean) {
        val pressedState = intArrayOf(android.R.attr.state_pressed)
        val enabledState = intArrayOf(android.R.attr.state_enabled)
        val startColorStateRes =
            if (isRecording) R.color.video_recorder_stop else R.color.video_recorder_start
        val startIconRes =
            if (isRecording) R.drawable.ic_record_video_stop else R.drawable.ic_record_video_start

        val startColor = ContextCompat.getColor(this, startColorStateRes)
        val startColorStateList = ColorStateList(
            arrayOf(pressedState, enabledState),
            intArrayOf(startColor, startColor)
        )

        findViewById<FloatingActionButton>(R.id.fab_video_recorder_start).run {
            setSupportBackgroundTintList(startColorStateList)
            setImageDrawable(
                AppCompatResources.getDrawable(this@VideoRecordActivity, startIconRes)
            )
        }
    }

    /**
     * Shows the camera the button would switch to, the rear icon while the front camera is in use.
     */
    private fun uiActionSwitchStatus(isFrontCameraUsed: Boolean) {
        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_camera).run {

            setImageDrawable(
                AppCompatResources.getDrawable(
                    this@VideoRecordActivity,
                    if (isFrontCameraUsed) R.drawable.ic_camera_rear_black else R.drawable.ic_camera_front_black
                )
            )
        }
    }

    /**
     * Shows the action the button would take, the flash-off icon while flash is on.
     */
    private fun uiActionFlashStatus(isFlashEnabled: Boolean) {
        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_flash).run {

            setImageDrawable(
                AppCompatResources.getDrawable(
                    this@VideoRecordActivity,
                    if (isFlashEnabled) R.drawable.ic_flash_off_black else R.drawable.ic_flash_on_black
                )
            )
        }
    }


    /**
     * Called from onResume and, after a switch or quality click, from onCameraThreadFinish. It
     * replaces the GL view, resets the time label to the full limit (for example "40s" in low
     * quality) and builds a recorder with the current quality and lens.
     */
    internal fun setUpCamera() {
        setUpCameraView()

        // set current time to record
        val timeToRecord = "${if (isLowQualityEnabled) timeRecordLowInSec else timeRecordHighInSec}s"
        findViewById<AppCompatTextView>(R.id.tv_video_recorder_time).text =
            timeToRecord

        cameraRecorder = CameraRecorderBuilder(this, sampleGLView)
            .cameraRecordListener(object : CameraRecordListener {
                // The listener callbacks wrap UI work in runOnUiThread; this one enables the flash
                // button only when the camera reports flash support.
                override fun onGetFlashSupport(flashSupport: Boolean) {
                    runOnUiThread {
                        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_flash).run {
                            isEnabled = flashSupport
                        }
                    }
                }

                // The camera cannot be switched while recording, so the switch button is disabled
                // and dimmed.
                override fun onRecordStart() {
                    runOnUiThread {
                        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_camera).run {
                            isEnabled = false
                            setAlpha(0.5f)
                        }
                    }
                }

                // Finishes with RESULT_OK and the same file name extra as the timer path; this is
                // the path a manual stop ends on.
                override fun onRecordComplete() {
                    val intent = Intent()
                    intent.putExtra(
                        "fileName",
                        fileName
                    )
                    setResult(RESULT_OK, intent)
                    // send info that video is recorded to video record activity
                    finish()
                }

                override fun onError(exception: Exception) {
                    runOnUiThread {
                        recordTimer?.cancel()
                        // Stops only a recording in progress, then resets the state and the
                        // capture button to idle.
                        if (isRecording) cameraRecorder?.stop()
                        isRecording = false
                        uiActionCaptureStatus(false)
                    }
                }

                // Re-enables the switch button that onRecordStart disabled.
                override fun onCameraThreadFinish() {
                    runOnUiThread {
                        findViewById<AppCompatImageButton>(R.id.btn_video_recorder_camera).run {
                            isEnabled = true
                            setAlpha(1f)
                        }
                    }

                    // Set only by the camera-switch and quality buttons. When the old camera thread ends
                    // after that release, the recorder is rebuilt here with the new lens or quality. The flag is
                    // then cleared so that a plain stop does not rebuild it.
                    if (toggleClick)
                        runOnUiThread { setUpCamera() }

                    // Cleared on every thread finish, outside the UI-thread block, so only the
                    // finish that follows a switch or quality click triggers a rebuild.
                    toggleClick = false
                }
            })
            .setLowQuality(isLowQualityEnabled)
            .lensFacing(lensFacing)
            .build()
    }

    /**
     * When called on the UI thread, as it is from setUpCamera, runOnUiThread runs the block at
     * once, so the new sampleGLView exists before the builder receives it.
     */
    private fun setUpCameraView() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.frame_video_recorder).run {
                removeAllViews()
                sampleGLView = null
                sampleGLView = SampleGLView(applicationContext)
            }
            sampleGLView?.setTouchListener(object : SampleGLView.TouchListener {
                override fun onTouch(event: MotionEvent, width: Int, height: Int) {
                    // Touches that arrive before a recorder exists are ignored; otherwise the raw
                    // touch point and the view size go to manual focus.
                    if (cameraRecorder == null) return
                    cameraRecorder?.changeManualFocusPoint(
                        event.x,
                        event.y,
                        width,
                        height
                    )
                }
            })

            findViewById<FrameLayout>(R.id.frame_video_recorder).addView(
                sampleGLView
            )
        }
    }

    /**
     * Pauses the GL view, stops and releases the recorder, then removes the view. The null checks
     * make a second call a no-op, for example onStop right after a switch click.
     */
    private fun releaseCamera() {
        sampleGLView?.onPause()

        if (cameraRecorder != null) {
            cameraRecorder?.stop()
            cameraRecorder?.release()
            cameraRecorder = null
        }

        if (sampleGLView != null) {
            findViewById<FrameLayout>(R.id.frame_video_recorder).removeView(sampleGLView)
            sampleGLView = null
        }
    }
}
