/*
 * Dialog button handler that only dismisses its dialog; a single object instance is shared by
 * every dialog that uses it.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

object ProcessOnMessageSecondDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
