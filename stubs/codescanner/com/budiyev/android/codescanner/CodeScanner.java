package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for CodeScanner: keeps its settings and passes on what the camera decodes. There is no camera here:
 * the phone's part hands decoded frames to {@link CodeScannerView#onFrameDecoded}.
 */
public final class CodeScanner {

    public static final int CAMERA_BACK = -1;

    private int camera = CAMERA_BACK;
    private List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.values());
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean decoding;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public int getCamera() {
        return camera;
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public List<BarcodeFormat> getFormats() {
        return formats;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public boolean isAutoFocusEnabled() {
        return autoFocusEnabled;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public DecodeCallback getDecodeCallback() {
        return decodeCallback;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * No camera is opened and errorCallback is never called in this stub, so it only readies
     * decoding for the next frame handed in.
     */
    public void startPreview() {
        decoding = true;
    }

    public void releaseResources() {
        decoding = false;
    }

    void decoded(Result result) {
        if (!decoding || !formats.contains(result.getBarcodeFormat())) return;
        decoding = false;
        // The callback runs on the thread that called onFrameDecoded in this stub, whereas
        // CodeScanner calls it from its decoder thread.
        if (decodeCallback != null) decodeCallback.onDecoded(result);
    }
}
