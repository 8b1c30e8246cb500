/*
 * The search text, colour and case flag are plain fields that take effect only on the next
 * highlight() call. That call copies the current text, strips Highlight spans left by an earlier
 * call, marks each match and sets the result back. Changing a setting without calling highlight()
 * changes nothing on screen.
 */
package com.alretix.gui.custom.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that marks every occurrence of a search text with a background colour when
 * highlight() is called. The text's other spans (links) are kept.
 */
public class EmphasisTextView extends AppCompatTextView {

    private String textToHighlight = "";
    private int textHighlightColorValue = Color.YELLOW;
    private boolean caseInsensitive = false;

    public EmphasisTextView(Context context) {
        super(context);
    }

    public EmphasisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmphasisTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextToHighlight(String textToHighlight) {
        // Null is stored as an empty string, which highlight() treats as nothing to mark.
        this.textToHighlight = textToHighlight == null ? "" : textToHighlight;
    }

    public int getTextHighlightColorValue() {
        return textHighlightColorValue;
    }

    public void setTextHighlightColorValue(int textHighlightColorValue) {
        this.textHighlightColorValue = textHighlightColorValue;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }

    public void highlight() {
        CharSequence text = getText();
        if (text == null || text.length() == 0) return;

        // Copying into a SpannableString keeps the text's existing spans, so only the Highlight
        // spans need removing.
        SpannableString spannable = new SpannableString(text);
        for (Highlight old : spannable.getSpans(0, spannable.length(), Highlight.class)) {
            spannable.removeSpan(old);
        }

        String source = text.toString();
        int length = textToHighlight.length();
        if (length > 0) {
            int i = 0;
            // The scan does not overlap matches: after a match the index jumps past it. Example:
            // searching "aa" in "aaaa" marks 0–2 and 2–4, never 1–3.
            while (i + length <= source.length()) {
                // regionMatches compares the two regions character by character and ignores case
                // when caseInsensitive is true.
                if (source.regionMatches(caseInsensitive, i, textToHighlight, 0, length)) {
                    spannable.setSpan(new Highlight(textHighlightColorValue), i, i + length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i += length;
                } else {
                    i++;
                }
            }
        }
        // BufferType.SPANNABLE keeps the spans when the text is set back on the view.
        setText(spannable, BufferType.SPANNABLE);
    }

    /** Marks the spans this view adds, so a new highlight() replaces only them. */
    private static class Highlight extends BackgroundColorSpan {
        Highlight(int color) {
            super(color);
        }
    }
}
