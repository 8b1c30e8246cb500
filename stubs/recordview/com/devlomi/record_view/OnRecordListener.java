package com.devlomi.record_view;

/** Stand-in for RecordView's OnRecordListener (2.x). */
public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
