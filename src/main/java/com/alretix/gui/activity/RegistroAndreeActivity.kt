/*
 * Hosts a registration flow in a fragment container, with the toolbar up arrow acting as back.
 * onCreate installs the toolbar and places RegistroUnoFragment in the container as the first step.
 */
package com.alretix.gui.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.alretix.gui.R
import com.alretix.gui.fragment.RegistroUnoFragment

class RegistroAndreeActivity : AppCompatActivity() {

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro_andree)
        val toolbar = findViewById<View>(R.id.toolbar_registro_andree) as androidx.appcompat.widget.Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //Add first fragment to container
        val firstFragment = RegistroUnoFragment.createInstance()

        // Only on first creation; on recreation the fragment manager restores the current step.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container_registro_andree, firstFragment)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow runs the activity's own back handling instead of navigating to a
                // parent activity.
                super.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }


}
