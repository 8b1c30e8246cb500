/*
 * Takes the file fetched for a chosen GIF and copies it into the GIF file store, under a name
 * built from TimeUtil's current time. It then shows a confirmation dialog for that copy. If the
 * user confirms, the copy goes to the activity presenter to be sent. If the user declines, the
 * copy is deleted. A null file ends the flow without a copy or a dialog.
 */
package com.alretix.gui.main.chat

import com.alretix.core.files.FilesManager
import com.alretix.core.files.GenericFileManager
import com.alretix.core.utility.Callback
import com.alretix.gui.custom.dialog.ConfirmGifDialog
import com.alretix.util.TimeUtil

import java.io.File

class GifDownloadedCallback(private val owner: GifSelectedCallback): Callback<File> {
    override fun done(file: File?) {
        file?.let{
            val fileManager = GenericFileManager()
            val destFile = FilesManager.withGifs().createFile(TimeUtil.setTimeInThreads(TimeUtil.now()).toString(), true)

            fileManager.copyFile(file, destFile)
            ConfirmGifDialog.with(destFile, object : Callback<Boolean> {
                override fun done(result: Boolean) {
                    if (result) {
                        owner.activity.presenter.actionSendGif(destFile)
                    } else {
                        // Only the copy in the GIF store is removed here; the downloaded file
                        // passed to done is left as it is.
                        destFile.delete()
                    }
                }
            }).show(owner.activity.supportFragmentManager, "confirmGif")
        }

    }
}
