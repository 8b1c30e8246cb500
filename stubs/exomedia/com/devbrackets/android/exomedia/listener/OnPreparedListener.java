package com.devbrackets.android.exomedia.listener;

/** Stand-in for ExoMedia 4.x's OnPreparedListener. */
public interface OnPreparedListener {
    void onPrepared();
}
