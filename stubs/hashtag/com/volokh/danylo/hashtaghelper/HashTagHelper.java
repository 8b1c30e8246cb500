package com.volokh.danylo.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for HashTagHelper: colours the #hashtags of a TextView as its text changes (clicks on them are not handled). */
public final class HashTagHelper {

    /** Stand-in for HashTagHelper.OnHashTagClickListener. */
    public interface OnHashTagClickListener {
        void onHashTagClicked(String hashTag);
    }

    /** Stand-in for HashTagHelper.Creator. */
    public static final class Creator {

        private Creator() {
        }

        /**
         * The click listener is dropped in this stub, so onHashTagClicked is never called, while
         * the library's helper makes each tag clickable.
         */
        public static HashTagHelper create(int color, OnHashTagClickListener listener) {
            return new HashTagHelper(color);
        }
    }

    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{M}\\p{N}_]+");

    private final int color;

    private HashTagHelper(int color) {
        this.color = color;
    }

    public void handle(TextView textView) {
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        colour((Spannable) textView.getText());
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                colour(s);
            }
        });
    }

    private void colour(Spannable text) {
        for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) text.removeSpan(span);
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            text.setSpan(new TagSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static final class TagSpan extends ForegroundColorSpan {
        TagSpan(int color) {
            super(color);
        }
    }
}
