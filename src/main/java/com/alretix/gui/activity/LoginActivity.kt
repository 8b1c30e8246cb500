package com.alretix.gui.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.alretix.gui.R
import com.alretix.gui.fragment.login.LoginWelcomeFragment

/**
 * Hosts the login fragments in container_login: the welcome screen first, from which sign in and
 * sign up are pushed onto the back stack.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container_login, LoginWelcomeFragment())
                    .commit()
        }
    }
}
