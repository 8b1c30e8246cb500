package com.alretix.testing

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.budiyev.android.codescanner.CodeScannerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import org.robolectric.Shadows.shadowOf

/* The system's parts beyond the screen: the notification shade, the alarm clock and the camera. */

private fun actions(n: Notification) = (0 until NotificationCompat.getActionCount(n)).map { NotificationCompat.getAction(n, it)!! }

/** The notifications posted, as the shade lists them: id, title, text, full-screen intent, actions (numbered from 1). */
fun Phone.shade(): List<String> = app.getSystemService(NotificationManager::class.java).activeNotifications.map { s ->
    val n = s.notification
    "${s.id} ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
        (if (n.fullScreenIntent != null) " [full screen]" else "") +
        actions(n).mapIndexed { k, a -> " [${k + 1} ${a.title}${if (a.remoteInputs != null) " (text)" else ""}]" }.joinToString("")
}

/**
 * A tap on notification [n]: on its body (its content intent; an auto-cancel one goes), its full-screen intent ([part]
 * "full", which the system opens itself over the lock screen) or its action [part] (number from 1, or title), with [reply]
 * typed into the action's inline reply field: the system adds it to the action's intent as RemoteInput results.
 */
fun Phone.tapNotification(n: Notification, part: String = "", reply: String? = null) {
    val fill = Intent()
    val pending = when (part) {
        "" -> n.contentIntent.also {
            val nm = app.getSystemService(NotificationManager::class.java)
            if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.activeNotifications.filter { it.notification === n }.forEach { nm.cancel(it.tag, it.id) }
        }
        "full" -> n.fullScreenIntent
        else -> {
            val action = actions(n).firstOrNull { it.title == part } ?: actions(n)[part.toInt() - 1]
            val fields = action.remoteInputs ?: if (reply == null) emptyArray() else throw AssertionError("'${action.title}' takes no text")
            if (reply != null) RemoteInput.addResultsToIntent(fields, fill, Bundle().apply { fields.forEach { putCharSequence(it.resultKey, reply) } })
            action.actionIntent
        }
    } ?: throw AssertionError("notification has no '$part' intent")
    pending.send(app, 0, fill)
    settle()
}

/** The alarm clock: the next alarm the app set goes off now. Returns false if none is set. */
fun Phone.fireAlarm(): Boolean {
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    alarms.fireAlarm(alarms.peekNextScheduledAlarm() ?: return false)
    settle()
    return true
}

/** The camera's part: the QR code [bitmap] shows, decoded (ZXing). */
fun readQr(bitmap: Bitmap): Result {
    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
}

/** The camera's part: the scanner on screen decodes a QR code holding [code]. */
fun Phone.scan(code: String) {
    (find("scanner_view") as? CodeScannerView ?: throw AssertionError("no QR scanner on screen:\n${screen()}"))
        .onFrameDecoded(Result(code, null, null, BarcodeFormat.QR_CODE))
    settle()
}
