package com.budiyev.android.codescanner;

/** Stand-in for CodeScanner's ScanMode (SINGLE: after one decoded frame, decoding waits for the next startPreview). */
public enum ScanMode {
    SINGLE
}
