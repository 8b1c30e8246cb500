/*
 * Scans one QR code with the back camera and passes its text to the rest of the app by broadcast.
 * onCreate configures the CodeScanner for QR codes only, in single-scan mode with autofocus and
 * without flash. onResume starts the preview and onPause releases the camera, so the two calls
 * pair across the lifecycle. The decode and error callbacks are posted to the UI thread, and a
 * decoded code is broadcast with action "getInvitationCode" before the activity finishes.
 */
package com.alretix.gui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.alretix.gui.R

class QRActivity : AppCompatActivity() {
    private lateinit var codeScanner: CodeScanner;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qa_reader)

        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)
        codeScanner = CodeScanner(this, scannerView)
        codeScanner.camera = CodeScanner.CAMERA_BACK
        codeScanner.formats = listOf(BarcodeFormat.QR_CODE)   // list of type BarcodeFormat, ex. listOf(BarcodeFormat.QR_CODE)
        // SINGLE mode stops after one decode, so one code ends the scan.
        codeScanner.scanMode = ScanMode.SINGLE // or CONTINUOUS or PREVIEW
        codeScanner.isAutoFocusEnabled = true // Whether to enable auto focus or not
        codeScanner.isFlashEnabled = false // Whether to enable flash or not
        codeScanner.decodeCallback = DecodeCallback {
            runOnUiThread {
                processReadedCode(it)
            }
        }
        codeScanner.errorCallback = ErrorCallback {
            runOnUiThread {
                Toast.makeText(this, "Camera initialization error: ${it.message}", Toast.LENGTH_LONG)
                        .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The preview is restarted on every resume because onPause releases the camera resources.
        codeScanner.startPreview()
    }

    override fun onPause() {
        codeScanner.releaseResources()
        super.onPause()
    }

    internal fun processReadedCode(result: Result?) {
        val resultIntent = Intent()
        resultIntent.action = "getInvitationCode"
        val data = Bundle()
        // The decoded text travels under "extra.alretix.INVITATION_CODE" in a broadcast rather
        // than as an activity result; no result is set before finish.
        data.putString("extra.alretix.INVITATION_CODE", result!!.text)
        resultIntent.putExtras(data)
        sendBroadcast(resultIntent)
        finish()
    }


}
