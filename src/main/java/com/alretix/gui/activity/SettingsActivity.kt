/*
 * Shows the settings fragment under a toolbar with an up button. Whenever the fragment reports an
 * option through its callback, the app restarts from the splash screen. A configuration change
 * that sets night mode on or off makes the activity recreate itself so the matching theme is
 * applied.
 */
package com.alretix.gui.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.alretix.core.Logic
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.fragment.SettingsFragment
import com.alretix.gui.utility.Navigator

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_settings)
        this.setSupportActionBar(this.findViewById(R.id.toolbar))

        if (this.supportActionBar != null) {
            this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val transaction = this.supportFragmentManager.beginTransaction()
        val logic = Logic.get(this)

        // The reported Int is force-unwrapped, so a null value throws; any non-null value leads to
        // the same restart.
        transaction.replace(R.id.container_settings, SettingsFragment.newInstance(logic, object : Callback<Int> {
            override fun done(integer: Int?) {
                processOption(integer!!)
            }
        }))

        transaction.commit()
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        // Masking uiMode keeps only the night bits; undefined leaves the screen as it is.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> this.recreate()   // night mode is not active, we're using the light theme
            Configuration.UI_MODE_NIGHT_YES -> this.recreate()  // night mode is active, we're using dark theme
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
        }

        super.onConfigurationChanged(newConfig)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * The option is not looked at: every call starts the splash screen and closes this task's
     * activities with the same affinity.
     */
    private fun processOption(option: Int) {
        val intent = Navigator.activitySplashIntent(this)
        this.startActivity(intent)
        this.finishAffinity()
    }
}
