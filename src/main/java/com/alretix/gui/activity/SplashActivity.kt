/*
 * Runs the splash screen as the view half of the SplashContract pair. onCreate builds the
 * presenter with this activity and starts it. From then on the presenter drives the screen through
 * the View methods: it shows loading text, reports errors, and sends the user on to either the
 * login or the home screen. When the server fails, a retry button appears and lets the user ask
 * for the countries again. When the activity gets a result back for the battery-optimization
 * request code, it runs the presenter's start-up again.
 */
package com.alretix.gui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.alretix.core.contract.SplashContract
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.service.NotificationService

import es.dmoral.toasty.Toasty

import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity(), SplashContract.View {

    companion object {
        /**
         * Request code that onActivityResult checks to know the result came back from the
         * battery-optimization settings flow.
         */
        private const val RESULT_BATTERY_OPTIMIZATIONS = 101
    }

    /**
     * Set in onCreate before any callback can use it; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter : SplashContract.Presenter

    // MVP

    override fun mvpContext(): Context = applicationContext

    /**
     * Only a toast is shown here; unlike errorServer, the retry button stays as it is.
     */
    override fun errorNoInternet() {
        errorGeneric(getString(R.string.error_no_internet))
    }

    override fun errorServer(text: String) {
        // The retry button is made visible so the user can start the download again; callBackRetry
        // ignores clicks while it is hidden.
        findViewById<AppCompatButton>(R.id.btn_splash_retry)
                .visibility = View.VISIBLE

        errorGeneric(text)
    }

    private fun errorGeneric(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun indicatorGetCountries(): String {
        return getString(R.string.msj_descargando_informacion)
    }

    /**
     * The message text is set even when hiding. INVISIBLE keeps the view's space in the layout, so
     * the screen does not shift when it is toggled.
     */
    override fun loading(wantVisible: Boolean, text: String) {
        findViewById<AppCompatTextView>(R.id.tv_splash_loading)
                .text = text

        val visibility =
                if (wantVisible) View.VISIBLE
                else View.INVISIBLE

        findViewById<AppCompatTextView>(R.id.tv_splash_loading)
                .visibility = visibility
    }

    override fun navigateHome() {

        Log.d("#Rest", "releaseEnqueuedMessages from SplashActivity")
        // Starts the notification service as a foreground service before leaving the splash
        // screen.
        ContextCompat.startForegroundService(
                applicationContext,
                Intent(applicationContext, NotificationService::class.java))

        // One-second timer with a single tick; the move to the main screen happens only in
        // onFinish.
        object: CountDownTimer(TimeUnit.SECONDS.toMillis(1), 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                startActivity(
                        Navigator.activityMainIntent(this@SplashActivity)
                                .setIsFromInitialSetup(false)
                                .build())

                // Clears this activity and all those below it in the task, so Back from the main
                // screen does not come back to the splash.
                finishAffinity()
            }

        }.start()

    }

    override fun navigateLogin() {
        startActivity(Navigator.activityLoginIntent(this))
        finishAffinity()
    }

    // Callback from OnClickListener from "btnRetry"
    private val callBackRetry : View.OnClickListener = object : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Acts only while the button is visible, so a hidden button cannot start a second
            // download.
            if (p0!!.visibility == View.VISIBLE) {
                presenter.actionGetCountries()
            }
        }
    }

    // Android

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        findViewById<AppCompatButton>(R.id.btn_splash_retry)
                .setOnClickListener(callBackRetry)

        setupAnalytics()

        // The presenter has to exist before any View callback runs; presenter.onCreate starts the
        // flow.
        presenter = SplashContract.Presenter(this)
        presenter.onCreate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            RESULT_BATTERY_OPTIMIZATIONS -> {

                // Check came from Settings, then validate
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

                // The result code is not used. The phone's real setting is read again, and
                // start-up runs again only if the app is now exempt; if not, nothing happens.
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    presenter.onCreate()
                }

            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

    private fun setupAnalytics() {}
}
