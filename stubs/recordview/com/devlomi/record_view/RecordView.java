package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for RecordView: times a press of its RecordButton and reports start, cancel (slide left), release under
 * a second or finish. The mic, timer and slide-to-cancel parts are not drawn.
 */
public class RecordView extends RelativeLayout {

    private OnRecordListener listener;
    private boolean recording;
    private long startTime;

    public RecordView(Context context) {
        super(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSmallMicColor(int color) {
    }

    public void setSlideToCancelTextColor(int color) {
    }

    public void setSlideToCancelArrowColor(int color) {
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    void press() {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        if (listener != null) listener.onStart();
    }

    void cancel() {
        if (!recording) return;
        recording = false;
        if (listener != null) listener.onCancel();
    }

    void release() {
        if (!recording) return;
        recording = false;
        long time = SystemClock.elapsedRealtime() - startTime;
        if (listener == null) return;
        if (time <= 1000) {
            listener.onLessThanSecond();
        } else {
            listener.onFinish(time);
        }
    }
}
