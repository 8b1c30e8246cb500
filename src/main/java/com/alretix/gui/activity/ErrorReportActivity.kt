/*
 * Shows an error report text passed in the launching intent and lets the user restart the app from
 * the splash screen. Both the button and a back press close the task's activities of the same
 * affinity.
 */
package com.alretix.gui.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.alretix.gui.R
import com.alretix.gui.utility.Navigator

class ErrorReportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_report)
        setSupportActionBar(findViewById<Toolbar>(com.braintreepayments.api.R.id.toolbar))
        findViewById<AppCompatButton>(R.id.btn_error_report_send).setOnClickListener {
            actionSendErrorReport()
        }
        // Without extras an empty bundle is used, so the text falls back to the app name.
        val bundle = intent.extras ?: Bundle()

        findViewById<AppCompatTextView>(R.id.tv_error_report_content).apply {
            text = bundle.getString("content", getString(R.string.app_name))
        }
    }

    private fun actionSendErrorReport() {
        // The splash screen is started before finishAffinity, so the app reopens while the current
        // activities close.
        startActivity(Navigator.activitySplashIntent(this))
        finishAffinity()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

}
