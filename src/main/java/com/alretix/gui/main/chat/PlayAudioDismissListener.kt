/*
 * Dialog button handler that just closes its dialog, for any button index.
 */
package com.alretix.gui.main.chat

import android.content.DialogInterface

internal object PlayAudioDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) = di.dismiss()
}
