package com.budiyev.android.codescanner;

/** Stand-in for CodeScanner's ErrorCallback. */
public interface ErrorCallback {
    void onError(Throwable thrown);
}
