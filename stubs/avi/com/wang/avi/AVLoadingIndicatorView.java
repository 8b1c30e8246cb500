package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for AVLoadingIndicatorView: a plain view (no animation) that hide() takes away. */
public class AVLoadingIndicatorView extends View {

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
