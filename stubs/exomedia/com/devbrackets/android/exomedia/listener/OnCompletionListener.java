package com.devbrackets.android.exomedia.listener;

/** Stand-in for ExoMedia 4.x's OnCompletionListener. */
public interface OnCompletionListener {
    void onCompletion();
}
