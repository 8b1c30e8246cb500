package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Stand-in for CodeScanner's DecodeCallback. */
public interface DecodeCallback {
    void onDecoded(Result result);
}
