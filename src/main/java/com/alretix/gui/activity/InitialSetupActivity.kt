/*
 * Runs the first-launch setup screen and hands its decisions to an InitialSetupContract.Presenter
 * built from this activity. The retry button and the system permission result both go to the
 * presenter, which drives the screen back through the mvp callbacks and the contact-sync loading
 * state. The skip button bypasses the presenter: it starts the UpdateIdDeviceService in the
 * foreground and then opens the main screen.
 */
package com.alretix.gui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.alretix.core.contract.InitialSetupContract
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.service.UpdateIdDeviceService

class InitialSetupActivity: AppCompatActivity(), InitialSetupContract.View {

    private lateinit var presenter: InitialSetupContract.Presenter
    /**
     * Kept as a field because loadingSyncContacts enables and disables it after onCreate.
     */
    private lateinit var retryBtn: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_setup)
        presenter = InitialSetupContract.Presenter(this)

        retryBtn = findViewById(R.id.btn_retry)
        retryBtn.setOnClickListener { presenter.checkPermissions() }
        val skipBtn = findViewById<MaterialButton>(R.id.btn_initial_setup_skip)
        // The service is started before navigating because mvpGoToMain ends with finishAffinity.
        skipBtn?.setOnClickListener {
            mvpStartUpdateIdDeviceService()
            mvpGoToMain()
        }

        val privacyBtn = findViewById<MaterialButton>(R.id.btn_initial_setup_privacy)
        privacyBtn?.setOnClickListener {
            val openBrowserIntent = Navigator.intentOpenBrowser(this, getString(R.string.url_privacy_policy))
            startActivity(openBrowserIntent)
        }
    }

    /**
     * Only the request code and grant results reach the presenter; the permission names are
     * dropped.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
            presenter.processOnRequestPermissionsResult(requestCode, grantResults)

    override fun mvpContext(): Context = this

    override fun mvpRequestPermissions(permissionsToRequest: Array<String?>, requestCode: Int) =
            ActivityCompat.requestPermissions(this, permissionsToRequest, requestCode)

    override fun mvpGoToMain() {
        startActivity(Navigator.activityMainIntent(this).setIsFromInitialSetup(true).build())
        // finishAffinity closes this activity and the ones below it in the task, so Back from main
        // does not return to setup.
        finishAffinity()
    }

    override fun mvpStartUpdateIdDeviceService() =
            ContextCompat.startForegroundService(this, Intent(this, UpdateIdDeviceService::class.java))

    /**
     * Reads false when the layout has no contacts checkbox.
     */
    override fun isContactPermissionMarked(): Boolean = findViewById<MaterialCheckBox>(R.id.chk_initial_setup_contacts)?.isChecked ?: false

    /**
     * true shows the progress bar and disables the checkbox and retry button; false reverses all
     * three.
     */
    override fun loadingSyncContacts(wantVisible: Boolean) {
        findViewById<MaterialCheckBox>(R.id.chk_initial_setup_contacts)?.isEnabled = !wantVisible
        findViewById<ProgressBar>(R.id.pbar_initial_setup_sync)?.visibility = if (wantVisible) View.VISIBLE else View.GONE
        retryBtn.isEnabled = !wantVisible
    }

    override fun showSkipSync() { findViewById<MaterialButton>(R.id.btn_initial_setup_skip)?.visibility = View.VISIBLE }
}
