package com.devlomi.record_view;

import android.view.View;

/** Stand-in for RecordView's OnRecordClickListener. */
public interface OnRecordClickListener {
    void onClick(View v);
}
