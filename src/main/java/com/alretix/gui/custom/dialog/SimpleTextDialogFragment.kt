package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alretix.gui.R

/**
 * Simple Text Dialog Fragment
 */
class SimpleTextDialogFragment : BottomSheetDialogFragment() {
    /**
     * Shown as given, and empty unless set by newInstance. Kept in the arguments, so a re-created
     * dialog shows it too.
     */
    private var description : String
        get() = arguments?.getString("description") ?: ""
        set(value) { arguments = Bundle().apply { putString("description", value) } }

    companion object {
        /**
         * Creates a new instance
         * @param text The text to show on the dialog
         */
        @JvmStatic
        fun newInstance(text: String) = SimpleTextDialogFragment().apply {
            this.description = text
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // The base setup runs before the content view is set.
        super.setupDialog(dialog, style)

        // Inflated without a parent, because setContentView attaches it to the sheet.
        val contentView = View.inflate(context, R.layout.fragment_simple_text, null)
        dialog.setContentView(contentView)

        contentView.findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener {
            dismiss()
        }


        val textTv = contentView.findViewById<AppCompatTextView>(R.id.tv_description)
        textTv.text = description
    }

}
