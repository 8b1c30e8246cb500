package com.devbrackets.android.exomedia.listener;

/** Stand-in for ExoMedia 4.x's OnErrorListener. */
public interface OnErrorListener {
    boolean onError(Exception e);
}
