/*
 * Gestures reach the RecordView only when one is set and listening is on; otherwise a press
 * becomes a plain click.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for RecordButton: while listening for record, press, slide left (100 dp) and release drive its
 * RecordView; otherwise a click goes to the OnRecordClickListener.
 */
public class RecordButton extends AppCompatImageView {

    private RecordView recordView;
    private boolean listenForRecord = true;
    private OnRecordClickListener onRecordClickListener;
    private float downX;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (onRecordClickListener != null) onRecordClickListener.onClick(v);
        });
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setListenForRecord(boolean listenForRecord) {
        this.listenForRecord = listenForRecord;
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        onRecordClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!listenForRecord || recordView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                recordView.press();
                break;
            case MotionEvent.ACTION_MOVE:
                // The library ties cancelling to its drawn slide-to-cancel view rather than a
                // fixed slide distance.
                if (downX - event.getX() > 100 * getResources().getDisplayMetrics().density) recordView.cancel();
                break;
            case MotionEvent.ACTION_UP:
                recordView.release();
                break;
            case MotionEvent.ACTION_CANCEL:
                recordView.cancel();
                break;
        }
        return true;
    }
}
