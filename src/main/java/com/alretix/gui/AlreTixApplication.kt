package com.alretix.gui

import android.app.Application
import android.content.Intent
import android.os.Process
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.alretix.core.model.conexion.restfull.RestAdapter
import com.alretix.core.model.realm.RealmDatabase
import com.alretix.core.setting.SettingsPreference
import com.alretix.gui.utility.Navigator
import com.alretix.util.NotificationUtil

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Start-up the rest of the app relies on: the local database, the backends' base URL, the
 * notification channels and the chosen night mode. An uncaught error opens the error report
 * screen with its stack trace.
 */
class AlreTixApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        RealmDatabase.init(this)
        RestAdapter.init(this)
        NotificationUtil.buildChannels(this)
        applyNightMode()
        setupErrorReport()
    }

    /** Night mode setting: 2 yes, 3 no; anything else follows the system. */
    private fun applyNightMode() {
        when (SettingsPreference(this).settingNightMode) {
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            3 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * The report screen starts in a new task with the stack trace as its content, then this
     * process ends, as a crash would end it; the screen's button restarts from the splash.
     */
    private fun setupErrorReport() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("#App", "uncaught error in " + thread.name, error)
            try {
                val trace = StringWriter()
                error.printStackTrace(PrintWriter(trace))
                val intent = Navigator.activityErrorReport(this)
                    .setContent(trace.toString())
                    .build()
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                Process.killProcess(Process.myPid())
            } catch (e: Exception) {
                Log.e("#App", "error report failed", e)
                previous?.uncaughtException(thread, error)
            }
        }
    }
}
