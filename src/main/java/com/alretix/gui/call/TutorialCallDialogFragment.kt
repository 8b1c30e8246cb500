package com.alretix.gui.call

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alretix.gui.R

/**
 * How to use the dial pad (DialBottomSheetFragment's info button): a 6-digit number is an app
 * user's extension, a longer one a phone number that needs balance.
 */
class TutorialCallDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_tutorial_call)
                .setMessage(R.string.message_tutorial_call)
                .setPositiveButton(R.string.action_close) { dialog, _ -> dialog.dismiss() }
                .create()
    }
}
