/*
 * Dialog button handler that only dismisses its dialog; one shared object instance serves every
 * dialog that uses it.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

object ImageShowInGalleryDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
