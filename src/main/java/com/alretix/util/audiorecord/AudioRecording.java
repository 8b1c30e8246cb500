package com.alretix.util.audiorecord;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AAC (ADTS) file with MediaRecorder. stopRecording(true) discards
 * the file; stopRecording(false) keeps it and reports onRecordFinished, unless the recording was
 * too short to hold any audio, which is reported as onError(ERROR_STOP) and the file removed.
 */
public class AudioRecording {

    /** The recording held no audio when stopped. MediaRecorder's own errors pass its "what" code. */
    public static final int ERROR_STOP = -1;

    public interface OnAudioRecordListener {
        void onRecordingStarted();

        void onError(int errorCode);

        void onRecordFinished();
    }

    private OnAudioRecordListener listener;
    private String file;
    private MediaRecorder recorder;

    public AudioRecording() {
    }

    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void startRecording() throws IllegalStateException, IOException {
        if (file == null) throw new IllegalStateException("No output file set");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(64000);
            mediaRecorder.setOutputFile(file);
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                if (listener != null) listener.onError(what);
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (RuntimeException | IOException e) {
            mediaRecorder.release();
            throw e;
        }
        recorder = mediaRecorder;
        if (listener != null) listener.onRecordingStarted();
    }

    public void stopRecording(boolean cancel) {
        if (recorder == null) return;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured yet; the file is then unusable.
            stopped = false;
        }
        recorder.release();
        recorder = null;

        if (cancel || !stopped) {
            new File(file).delete();
            if (!cancel && listener != null) listener.onError(ERROR_STOP);
        } else if (listener != null) {
            listener.onRecordFinished();
        }
    }
}
