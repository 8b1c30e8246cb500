package com.alretix.gui.activity

import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    @Test
    fun splashDownloadsCountriesThenOpensLogin() {
        phone.launcher()
        phone.waitFor(what = "login screen") { phone.top is LoginActivity }
        assertFalse(Logic.getDatabase().getCountries("").isEmpty())
        phone.tap("btn_welcome_sign_in")
        phone.waitFor(what = "sign-in form") { phone.find("btn_login_sign_in_action_login") != null }
    }
}
