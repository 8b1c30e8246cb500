/*
 * On each new input connection, the view declares GIF support to the keyboard through the content
 * MIME types. It also wraps the connection, so committed content reaches onCommitContent. That
 * method requests read permission when the keyboard grants it and releases the previous item's
 * permission. It then stores the new item and passes its Uri string to the callback.
 */
package com.alretix.gui.custom.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.alretix.core.utility.Callback;

/**
 * Edit text that accepts GIFs committed by the keyboard (rich content) and hands the content
 * Uri, as a string, to callbackMediaSelection. Without a callback the keyboard is told the
 * content was not taken.
 */
public class ImageKeyboardEditText extends AppCompatEditText {

    private static final String[] MIME_TYPES = {"image/gif"};

    private Callback<String> callbackMediaSelection;
    /** Keeps the read permission of the last committed content until the next one arrives. */
    private InputContentInfoCompat lastContent;

    public ImageKeyboardEditText(Context context) {
        super(context);
    }

    public ImageKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Callback<String> getCallbackMediaSelection() {
        return callbackMediaSelection;
    }

    public void setCallbackMediaSelection(Callback<String> callbackMediaSelection) {
        this.callbackMediaSelection = callbackMediaSelection;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Without a base connection there is nothing to wrap, so no content types are declared.
        if (connection == null) return null;
        EditorInfoCompat.setContentMimeTypes(editorInfo, MIME_TYPES);
        return InputConnectionCompat.createWrapper(connection, editorInfo, this::onCommitContent);
    }

    private boolean onCommitContent(InputContentInfoCompat info, int flags, android.os.Bundle opts) {
        if (callbackMediaSelection == null) return false;
        // Permission is requested only on API 25 and up, and only when the keyboard set the grant
        // flag. If the request throws, the content is reported as not taken.
        if (Build.VERSION.SDK_INT >= 25
                && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                info.requestPermission();
            } catch (Exception e) {
                return false;
            }
        }
        // The previous permission is released only after the new request succeeds, so this view
        // holds at most one item's permission.
        if (lastContent != null) lastContent.releasePermission();
        lastContent = info;
        callbackMediaSelection.done(info.getContentUri().toString());
        // Returning true tells the keyboard that the content was consumed.
        return true;
    }
}
