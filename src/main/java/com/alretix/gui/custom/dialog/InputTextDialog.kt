/*
 * Asks the user for one line of text in an alert dialog that cannot be cancelled, and passes the
 * text to the callback on confirm. setCallback must be called before show, because the confirm
 * button reads the lateinit field and throws without it. Close only dismisses.
 */
package com.alretix.gui.custom.dialog

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.alretix.core.utility.Callback
import com.alretix.gui.R

class InputTextDialog(val context: Context) {

    private lateinit var callback: Callback<String>

    fun setCallback(callback: Callback<String>) {
        this.callback = callback
    }

    fun show() {
        val editText = AppCompatEditText(context)
        editText.setSingleLine(true)
        editText.imeOptions = EditorInfo.IME_ACTION_DONE

        val layout = FrameLayout(context)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The edit text is wrapped in a FrameLayout so these horizontal margins take effect inside
        // the dialog.
        params.leftMargin = context.resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        params.rightMargin = params.leftMargin
        editText.layoutParams = params

        layout.addView(editText)

        AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.action_confirm) { di, i ->
                    di.dismiss()
                    // Reads the text after dismissing; an empty field still calls back with an
                    // empty string.
                    callback.done(editText.text.toString())
                }
                .setNegativeButton(R.string.action_close
                ) { di, i -> di.dismiss() }
                .show()
    }
}
