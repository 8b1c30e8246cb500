/*
 * Dialog button handler that closes its dialog, whatever button was pressed.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

internal object OpenFileDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) = di.dismiss()
}
