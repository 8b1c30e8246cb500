package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

/** Stand-in for CodeScannerView: the area where the camera preview would be. */
public class CodeScannerView extends FrameLayout {

    CodeScanner scanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For the camera's part (the launcher, tests): a frame the camera decoded, e.g. with ZXing. */
    public void onFrameDecoded(Result result) {
        if (scanner != null) scanner.decoded(result);
    }
}
