/*
 * Dialog button handler that only dismisses the dialog it was clicked in; as a Kotlin object, one
 * shared instance serves every dialog it is attached to.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

object DeleteMessageMeOrAllDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
