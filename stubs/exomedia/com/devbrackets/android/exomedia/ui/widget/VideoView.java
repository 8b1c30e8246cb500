package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/** Stand-in for ExoMedia 4.x's VideoView: plays through Android's own VideoView. */
public class VideoView extends RelativeLayout {

    private final android.widget.VideoView video;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new android.widget.VideoView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(video, params);
    }

    public void setVideoURI(Uri uri) {
        video.setVideoURI(uri);
    }

    public void start() {
        video.start();
    }

    public boolean isPlaying() {
        return video.isPlaying();
    }

    public void stopPlayback() {
        video.stopPlayback();
    }

    public boolean restart() {
        video.seekTo(0);
        video.start();
        return true;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        video.setOnPreparedListener(mp -> listener.onPrepared());
    }

    public void setOnErrorListener(OnErrorListener listener) {
        // Errors reach the listener as a plain Exception carrying MediaPlayer's what and extra
        // codes in this stub, not as the ExoPlayer exception ExoMedia passes.
        video.setOnErrorListener((mp, what, extra) ->
                listener.onError(new Exception("MediaPlayer error " + what + ", " + extra)));
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        video.setOnCompletionListener(mp -> listener.onCompletion());
    }
}
