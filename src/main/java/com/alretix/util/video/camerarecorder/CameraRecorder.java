/*
 * The constructor starts a camera thread, posts the camera opening to it and installs a renderer
 * on the GL view. Public calls post their work to that thread, so camera, previewTexture and
 * mediaRecorder change only there, in call order. The renderer makes the preview SurfaceTexture on
 * the GL thread and hands it over by posting; the preview starts once both camera and texture
 * exist, in whichever order they come. Recording unlocks the camera for MediaRecorder and relocks
 * it when recording ends or fails. release posts the close behind queued work, then quits the
 * thread.
 */
package com.alretix.util.video.camerarecorder;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Records video with sound from one camera (android.hardware.Camera) through MediaRecorder into
 * an MP4 file, and draws the camera preview on a GLSurfaceView. Camera work runs on its own
 * thread; the listener hears from that thread.
 */
@SuppressWarnings("deprecation")
public class CameraRecorder {

    /**
     * May be null: then no renderer is installed, no preview texture is ever made and startPreview
     * always returns early.
     */
    private final GLSurfaceView glView;
    /** How far the screen is turned from the device's natural orientation, in degrees. */
    private final int displayDegrees;
    private final CameraRecordListener listener;
    private final boolean lowQuality;
    private final LensFacing lensFacing;
    private final HandlerThread thread = new HandlerThread("CameraRecorder");
    /**
     * Bound to the camera thread's looper; everything posted here runs one at a time in posting
     * order.
     */
    private final Handler handler;

    // Touched only on the camera thread.
    private Camera camera;
    /**
     * Stays -1 until openCamera picks a camera; the search loop stops as soon as it is set.
     */
    private int cameraId = -1;
    private Camera.CameraInfo cameraInfo;
    /**
     * Set only by the renderer's posted handover; startPreview needs both this and camera.
     */
    private SurfaceTexture previewTexture;
    /**
     * Non-null exactly while a recording runs: startRecording ignores a second start and
     * stopRecording ignores a stop while it is null.
     */
    private MediaRecorder mediaRecorder;
    private String recordingPath;

    /**
     * Volatile because the camera thread writes it and isFlashSupport reads it on the caller's
     * thread.
     */
    private volatile boolean flashSupport;
    /**
     * Volatile because release sets it on the caller's thread and the texture handover reads it on
     * the camera thread; it also makes a second release do nothing.
     */
    private volatile boolean released;

    CameraRecorder(Activity activity, GLSurfaceView glView, CameraRecordListener listener,
                   boolean lowQuality, LensFacing lensFacing) {
        // getRotation counts quarter turns 0 to 3, so ROTATION_90 gives 90 degrees; read once, so
        // later screen turns are not seen.
        this.displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        this.glView = glView;
        this.listener = listener;
        this.lowQuality = lowQuality;
        this.lensFacing = lensFacing;
        thread.start();
        handler = new Handler(thread.getLooper());
        // Posted before the renderer exists, so the camera opening and the texture handover may
        // finish in either order.
        handler.post(this::openCamera);
        if (glView != null) {
            glView.setEGLContextClientVersion(2);
            glView.setRenderer(new PreviewRenderer());
            // Frames are drawn only on requestRender, which the SurfaceTexture's frame listener
            // calls for each camera frame.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    /** Starts recording into path (an .mp4 file). */
    public void start(String path) {
        handler.post(() -> startRecording(path));
    }

    /** Ends a recording in progress; onRecordComplete follows. Without one it does nothing. */
    public void stop() {
        handler.post(this::stopRecording);
    }

    /** Closes the camera and ends the camera thread; onCameraThreadFinish follows. */
    public void release() {
        if (released) return;
        released = true;
        // Runs after work already queued; quitSafely then ends the looper, so calls posted after
        // it never run.
        handler.post(() -> {
            closeCamera();
            if (listener != null) listener.onCameraThreadFinish();
            thread.quitSafely();
        });
    }

    public boolean isFlashSupport() {
        return flashSupport;
    }

    /** Turns the torch on if it is off, off if it is on. */
    public void switchFlashMode() {
        // Any mode other than torch, null included, becomes torch; torch becomes off.
        handler.post(() -> updateParameters(p -> p.setFlashMode(
                Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())
                        ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH)));
    }

    /** Goes back to continuous focus where the camera has it, else focuses once. */
    public void changeAutoFocus() {
        handler.post(() -> {
            // No camera if opening failed or the camera was closed.
            if (camera == null) return;
            List<String> modes = camera.getParameters().getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                updateParameters(p -> {
                    // Clearing the areas drops a point set by changeManualFocusPoint before
                    // continuous focus resumes.
                    p.setFocusAreas(null);
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                });
            } else {
                autoFocusOnce();
            }
        });
    }

    /** Focuses on the point (x, y) of a preview of width x height pixels. */
    public void changeManualFocusPoint(float x, float y, int width, int height) {
        // A zero size would divide by zero in the mapping below.
        if (width <= 0 || height <= 0) return;
        handler.post(() -> {
            // A maximum of 0 focus areas means the camera cannot focus on a point, so the touch is
            // ignored.
            if (camera == null || camera.getParameters().getMaxNumFocusAreas() <= 0) return;
            // Camera areas run from -1000 to 1000 on both axes of the sensor image.
            // The preview shows the sensor image turned clockwise by uprightDegrees, then mirrored
            // for the front camera: undo the mirroring, then turn back.
            float vx = x / width * 2000f - 1000f;
            float vy = y / height * 2000f - 1000f;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) vx = -vx;
            double turn = Math.toRadians(uprightDegrees(cameraInfo));
            // Example: back camera, uprightDegrees 90, touch at the middle of the right edge gives
            // vx 1000, vy 0, so cx = 0 and cy = -1000, the middle of the sensor's top edge.
            int cx = (int) Math.round(vx * Math.cos(turn) + vy * Math.sin(turn));
            int cy = (int) Math.round(vy * Math.cos(turn) - vx * Math.sin(turn));
            // A 200x200 square around the point, clipped to the area range: at cx 950 the right
            // edge is 1000, not 1050.
            Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
                    Math.min(1000, cx + 100), Math.min(1000, cy + 100));
            updateParameters(p -> {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // One area with weight 1000, the highest a Camera.Area allows.
                p.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            });
            // Started after the switch to AUTO so the new area is the one focused on.
            autoFocusOnce();
        });
    }

    // region camera thread

    private void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int count = Camera.getNumberOfCameras();
            // Takes the first camera whose facing matches lensFacing.facing.
            for (int i = 0; i < count && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == lensFacing.facing) cameraId = i;
            }
            // No camera faces that way: camera 0 is used when any camera exists.
            if (cameraId < 0 && count > 0) cameraId = 0;
            if (cameraId < 0) throw new IllegalStateException("No camera");
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            camera = Camera.open(cameraId);

            Camera.Parameters parameters = camera.getParameters();
            CamcorderProfile profile = profile();
            // The preview uses the recording profile's frame size, e.g. 1280x720 for 720P, so
            // preview and recording match.
            if (profile != null) parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            try {
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // The profile's size is not a preview size of this camera: keep the default.
            }
            // Parameters are read again so the answer reflects what the camera accepted.
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            flashSupport = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            if (listener != null) listener.onGetFlashSupport(flashSupport);
            // Starts the preview only if the renderer has already handed over its texture;
            // otherwise the handover starts it.
            startPreview();
        } catch (RuntimeException e) {
            // The camera is released and nulled, so later posted calls stop at their camera ==
            // null checks.
            closeCamera();
            if (listener != null) listener.onError(e);
        }
    }

    private void startPreview() {
        // Called after opening and after the texture handover; only the later of the two finds
        // both set.
        if (camera == null || previewTexture == null) return;
        try {
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
    }

    private CamcorderProfile profile() {
        // Example: lowQuality on a camera without a 480P profile falls back to QUALITY_LOW.
        int wanted = lowQuality ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_720P;
        int fallback = lowQuality ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH;
        try {
            return CamcorderProfile.get(cameraId, CamcorderProfile.hasProfile(cameraId, wanted) ? wanted : fallback);
        } catch (RuntimeException e) {
            // Null makes the preview keep its default size and the recorder use explicit settings.
            return null;
        }
    }

    private void startRecording(String path) {
        if (mediaRecorder != null) return;
        if (camera == null) {
            if (listener != null) listener.onError(new IllegalStateException("Camera not open"));
            return;
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder can use the camera only once it is unlocked; the catch below relocks
            // it on failure.
            camera.unlock();
            recorder.setCamera(camera);
            // Sources come before setProfile, which also sets the output format that MediaRecorder
            // wants after them.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            CamcorderProfile profile = profile();
            if (profile != null) {
                recorder.setProfile(profile);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Without a profile the size follows the quality flag: 640x480 or 1280x720.
                recorder.setVideoSize(lowQuality ? 640 : 1280, lowQuality ? 480 : 720);
            }
            // Written into the file so players turn it as the preview does, without the front
            // camera's mirroring.
            recorder.setOrientationHint(uprightDegrees(cameraInfo));
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            // Set only after start succeeds, so after a failure mediaRecorder stays null and a
            // later start can try again.
            mediaRecorder = recorder;
            recordingPath = path;
            if (listener != null) listener.onRecordStart();
        } catch (Exception e) {
            // The recorder is freed and the camera relocked, so the preview and focus calls keep
            // working.
            recorder.release();
            relockCamera();
            if (listener != null) listener.onError(e);
        }
    }

    private void stopRecording() {
        if (mediaRecorder == null) return;
        boolean complete = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame was written: the file holds nothing.
            complete = false;
            // The empty file is removed, and onError is reported instead of onRecordComplete.
            new File(recordingPath).delete();
            if (listener != null) listener.onError(e);
        }
        mediaRecorder.release();
        mediaRecorder = null;
        // Gives the camera back to this object so parameters and focus can change again.
        relockCamera();
        if (complete && listener != null) listener.onRecordComplete();
    }

    /** Clockwise turn that makes the camera's image upright on the screen (before mirroring). */
    private int uprightDegrees(Camera.CameraInfo info) {
        // Front: orientation 270 on a screen turned 90 gives (270 + 90) % 360 = 0. Back:
        // orientation 0 at 270 gives (0 - 270 + 360) % 360 = 90; the added 360 keeps it
        // non-negative.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + displayDegrees) % 360
                : (info.orientation - displayDegrees + 360) % 360;
    }

    private void relockCamera() {
        try {
            if (camera != null) camera.lock();
        } catch (RuntimeException ignored) {
            // Already locked.
        }
    }

    private void closeCamera() {
        // A running recording is stopped first, so its file is finished and the camera relocked
        // before release.
        stopRecording();
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
                // Preview never started.
            }
            camera.release();
            camera = null;
        }
        // The texture handed over by the renderer is freed here as well.
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    private interface ParametersChange {
        void apply(Camera.Parameters parameters);
    }

    /**
     * Reads the whole parameter set, changes it and writes it back; when the camera rejects it,
     * the error goes to the listener and the old settings stay.
     */
    private void updateParameters(ParametersChange change) {
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            change.apply(parameters);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(e);
        }
    }

    private void autoFocusOnce() {
        try {
            // A pending focus run is cancelled before the new one; its result is not used.
            camera.cancelAutoFocus();
            camera.autoFocus((success, cam) -> { });
        } catch (RuntimeException ignored) {
            // Focus is not available now (e.g. during a mode change).
        }
    }

    // endregion

    /** Draws the camera's frames (an external OES texture) over the whole view, upright. */
    private class PreviewRenderer implements GLSurfaceView.Renderer {

        private static final String VERTEX_SHADER =
                "uniform mat4 uPosMatrix;\n"
                        + "uniform mat4 uTexMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aTexCoord;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = uPosMatrix * aPosition;\n"
                        + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                        + "}\n";
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                        + "}\n";

        /**
         * A quad filling clip space, in triangle-strip order: bottom-left, bottom-right, top-left,
         * top-right; texCoords give the matching texture corners.
         */
        private final FloatBuffer positions = buffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
        private final FloatBuffer texCoords = buffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
        private final float[] texMatrix = new float[16];
        private final float[] posMatrix = new float[16];
        /**
         * The GL thread's reference; the camera thread holds the same object in previewTexture.
         */
        private SurfaceTexture surfaceTexture;
        private int program;

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            program = link(compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER), compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));

            SurfaceTexture texture = new SurfaceTexture(textures[0]);
            // Each new camera frame asks for a redraw, which is what drives RENDERMODE_WHEN_DIRTY.
            texture.setOnFrameAvailableListener(t -> glView.requestRender());
            surfaceTexture = texture;
            // Handed over by posting because camera fields change only on the camera thread.
            handler.post(() -> {
                // release ran first: the texture is freed instead of used.
                if (released) {
                    texture.release();
                    return;
                }
                // A new GL surface replaces the texture: the preview is stopped and the old
                // texture freed before the new one is attached.
                if (previewTexture != null) {
                    if (camera != null) {
                        try {
                            camera.stopPreview();
                        } catch (RuntimeException ignored) {
                            // Preview never started.
                        }
                    }
                    previewTexture.release();
                }
                previewTexture = texture;
                startPreview();
            });
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Read once into a local, as the camera thread writes cameraInfo.
            Camera.CameraInfo info = cameraInfo;
            if (surfaceTexture == null || info == null) return;
            try {
                // Latches the newest camera frame into the texture.
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                return; // Released by the camera thread.
            }
            surfaceTexture.getTransformMatrix(texMatrix);
            // Turned upright (GL angles run counter-clockwise), then the front camera's image is
            // mirrored, as a mirror shows the user.
            Matrix.setIdentityM(posMatrix, 0);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) Matrix.scaleM(posMatrix, 0, -1f, 1f, 1f);
            Matrix.rotateM(posMatrix, 0, -uprightDegrees(info), 0f, 0f, 1f);

            GLES20.glUseProgram(program);
            // Locations are looked up anew on each frame.
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uPosMatrix"), 1, false, posMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            // Four strip vertices make two triangles covering the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(texCoord);
        }

        private int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        private int link(int vertexShader, int fragmentShader) {
            int linked = GLES20.glCreateProgram();
            GLES20.glAttachShader(linked, vertexShader);
            GLES20.glAttachShader(linked, fragmentShader);
            GLES20.glLinkProgram(linked);
            return linked;
        }
    }

    private static FloatBuffer buffer(float... values) {
        // Four bytes per float, in a direct buffer of native order as glVertexAttribPointer reads
        // it; the position goes back to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
