/*
 * Builds AlertDialogs on the given context and reports the user's answer through a Callback. The
 * text dialog passes the edited string on confirm. The three source pickers go through showChoice,
 * which maps the tapped row to a code from a parallel array. Cancel only dismisses, so no callback
 * runs then.
 */
package com.alretix.gui.custom.dialog

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.alretix.core.utility.Callback
import com.alretix.gui.R

/**
 * The app's small choice and input dialogs. The source pickers answer with fixed codes:
 * photo 0 = gallery, 1 = camera; video 5 = gallery, 6 = record; audio 7 = loudspeaker,
 * 8 = earpiece. Dismissing a picker answers nothing.
 */
object Dialogs {

    @JvmStatic
    fun showDialogInputText(context: Context, title: String, text: String, inputType: Int, callback: Callback<String>) {
        val editText = AppCompatEditText(context)
        editText.setSingleLine(true)
        // A single line plus IME_ACTION_DONE gives the keyboard a done key instead of newlines.
        // Pressing it does not confirm the dialog, since no editor action listener is set.
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // A bare variation (e.g. TYPE_TEXT_VARIATION_PASSWORD) is a text variation.
        editText.inputType = if (inputType and InputType.TYPE_MASK_CLASS == 0) inputType or InputType.TYPE_CLASS_TEXT else inputType
        editText.setText(text)
        // Places the cursor after the prefilled text; an empty editable gives position 0.
        editText.setSelection(editText.text?.length ?: 0)

        val layout = FrameLayout(context)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The FrameLayout exists only to carry these margins, so the field is inset by the
        // activity margin on the left and the right.
        params.leftMargin = context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        params.rightMargin = params.leftMargin
        layout.addView(editText, params)

        AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.action_confirm) { dialog, _ ->
                    dialog.dismiss()
                    // The text is read when confirm is tapped, so it includes the user's edits; an
                    // empty field passes an empty string.
                    callback.done(editText.text.toString())
                }
                .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    @JvmStatic
    fun showDialogPhotoSource(context: Context, callback: Callback<Int>) {
        showChoice(context, R.string.dialog_title_photo_source,
                intArrayOf(R.string.dialog_source_gallery, R.string.dialog_source_camera), intArrayOf(0, 1), callback)
    }

    @JvmStatic
    fun showDialogVideoSource(context: Context, callback: Callback<Int>) {
        showChoice(context, R.string.dialog_title_video_source,
                intArrayOf(R.string.dialog_source_gallery, R.string.dialog_source_record_video), intArrayOf(5, 6), callback)
    }

    @JvmStatic
    fun showDialogAudioPlaySource(context: Context, callback: Callback<Int>) {
        showChoice(context, R.string.dialog_title_audio_output,
                intArrayOf(R.string.dialog_audio_speaker, R.string.dialog_audio_earpiece), intArrayOf(7, 8), callback)
    }

    private fun showChoice(context: Context, title: Int, labels: IntArray, codes: IntArray, callback: Callback<Int>) {
        // Labels and codes are parallel arrays: row `which` shows labels[which] and answers
        // codes[which], so both must have the same length.
        val items = Array<CharSequence>(labels.size) { context.getString(labels[it]) }
        AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items) { dialog, which ->
                    dialog.dismiss()
                    // Example: in the video picker, tapping the second row gives which = 1, so the
                    // callback receives codes[1] = 6.
                    callback.done(codes[which])
                }
                .setNegativeButton(R.string.action_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }
}
