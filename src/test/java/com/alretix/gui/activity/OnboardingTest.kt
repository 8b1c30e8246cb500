/*
 * Robolectric tests of the way into the app and back out: the splash screen, the welcome and
 * sign-in forms, password recovery, logout from the drawer, and the logout forced when the account
 * signs in on another phone. Each test starts the Backend and a new Phone. It then either signs in
 * directly through phone.signedIn, or goes through the launcher and splash to the login screen the
 * way a first run does. Checks look at the screen through the Phone helper, at the session kept by
 * Logic, and at what the backend recorded or now answers.
 */
package com.alretix.gui.activity

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.answerPermissions
import com.alretix.testing.openHome
import com.alretix.testing.signedIn
import com.alretix.testing.tapNotification
import com.alretix.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /** The splash's first run: countries downloaded, then the welcome screen's sign-in form. */
    private fun signInForm() {
        // Starting from the launcher runs the splash, which must finish its first-run work before
        // LoginActivity shows.
        phone.launcher()
        phone.waitFor(what = "login screen") { phone.top is LoginActivity }
        phone.tap("btn_welcome_sign_in")
        // The form counts as ready once its sign-in button exists.
        phone.waitFor(what = "sign-in form") { phone.find("btn_login_sign_in_action_login") != null }
    }

    @Test
    fun splashDownloadsCountriesThenOpensLogin() {
        signInForm()
        // After the splash, the local database is expected to hold countries.
        assertFalse(Logic.getDatabase().getCountries("").isEmpty())
    }

    @Test
    fun splashWithSessionStartsHereIAmAndOpensHome() {
        // With a session already stored, the launcher goes straight to home instead of login.
        phone.signedIn("Ana")
        phone.launcher()
        phone.waitFor(what = "home") { phone.top is HomeActivity }
        // The service is matched by its simple class name among the services the phone has
        // started.
        assertTrue(phone.services.any { it.javaClass.simpleName == "NotificationService" })
    }

    @Test
    fun welcomeShowsVersionAndAsksPermissionsBeforeSignUp() {
        // The login screen is opened directly, without going through the splash.
        val login = phone.launch(Navigator.activityLoginIntent(phone.app))
        assertTrue(phone.texts().contains("[tv_login_welcome_version] 8.1.3"))
        phone.tap("btn_welcome_sign_up")
        // Sign-up needs permissions first, so the form must not show yet.
        assertNull(phone.find("btn_login_sign_up_register"))
        // Robolectric's shadow records the activity's last permission request, which must include
        // both calling and contacts.
        val asked = shadowOf(login).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS)))
        // The user allows them: the sign-up form opens.
        phone.answerPermissions(login)
        assertNotNull(phone.find("btn_login_sign_up_register"))
    }

    @Test
    fun signInOpensInitialSetupAndPrefillsTheExtensionNextTime() {
        val bob = Backend.register("Bob")
        signInForm()
        phone.type("et_login_sing_in_extension", bob.extension)
        phone.type("et_login_sign_in_password", bob.password)
        phone.tap("btn_login_sign_in_action_login")
        // A successful sign-in leads to initial setup, and the session in Logic then holds Bob's
        // extension.
        phone.waitFor(what = "initial setup") { phone.top is InitialSetupActivity }
        assertEquals(bob.extension, Logic.get(phone.app).session.extension)
        // Back at the sign-in form later, the last extension is already there.
        phone.launch(Navigator.activityLoginIntent(phone.app))
        phone.tap("btn_welcome_sign_in")
        // The extension field comes back filled with the last extension used.
        assertTrue(phone.texts().contains("[et_login_sing_in_extension] ${bob.extension}"))
    }

    @Test
    fun signInRefusesEmptyPasswordAndWrongPassword() {
        val bob = Backend.register("Bob")
        signInForm()
        phone.type("et_login_sing_in_extension", bob.extension)
        phone.tap("btn_login_sign_in_action_login")
        // With no password typed, the form refuses and shows msj_error_falta_clave as a toast.
        assertEquals(phone.app.getString(R.string.msj_error_falta_clave), phone.toast())
        phone.type("et_login_sign_in_password", "not-" + bob.password)
        phone.tap("btn_login_sign_in_action_login")
        // A wrong password reaches the server, and the server's message is shown as the toast.
        phone.waitFor(what = "server error") { phone.toast() == "Wrong extension or password" }
        assertTrue(phone.top is LoginActivity)
        // A refused sign-in leaves no session stored.
        assertNull(Logic.get(phone.app).session)
    }

    @Test
    fun recoverPasswordByMailAndBySms() {
        // The same number registers Bob and is later used to read what the backend sent him.
        val number = Backend.newPhone()
        val bob = Backend.register("Bob", number)
        signInForm()
        // The phone's part: the phone-state permission is granted, and its result reaches the sign-in form.
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The sign-in fragment in container_login gets the permission result directly, as if the
        // user had answered the system dialog.
        val signIn = (phone.top as FragmentActivity).supportFragmentManager.findFragmentById(R.id.container_login)!!
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The recovery dialog is expected to open once this result arrives, since the next steps
        // type into it.
        signIn.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), granted)
        phone.settle()
        // Bob's registered mail is built here from his name and number.
        phone.type("et_dialog_recuperar_contrasena_correo", "Bob.$number@mail.test")
        phone.tap("btnEnviarCorreo")
        phone.waitFor(what = "mail sent") { phone.toast() == phone.app.getString(R.string.msjis_info_envio_mail) }
        // By SMS: the country prefix comes from the phone's country.
        signIn.onRequestPermissionsResult(101, arrayOf(Manifest.permission.READ_PHONE_STATE), granted)
        phone.settle()
        phone.tap(phone.app.getString(R.string.action_sms))
        phone.type("et_dialog_recuperar_contrasena_phone", number)
        // Toasts are cleared so the mail step's toast, which has the same text, cannot end the SMS
        // wait early.
        ShadowToast.reset()
        // The same send button serves both the mail and the SMS mode.
        phone.tap("btnEnviarCorreo")
        phone.waitFor(what = "sms sent") { phone.toast() == phone.app.getString(R.string.msjis_info_envio_mail) }
        // Each message sent to the number becomes "kind: text", so the mail and the SMS can each
        // be checked with startsWith.
        val sent = Backend.sentTo(number).map { it.get("kind").asString + ": " + it.get("text").asString }
        assertTrue(sent.toString(), sent.any { it.startsWith("mail: Extension ${bob.extension}, new password") })
        assertTrue(sent.toString(), sent.any { it.startsWith("sms: Extension ${bob.extension}, new password") })
    }

    @Test
    fun logoutFromTheDrawerEndsTheSessionAndOpensLogin() {
        val ana = phone.signedIn("Ana")
        // The session key is kept before logout so the backend's answer to it can be checked
        // afterwards.
        val sessionKey = Logic.get(phone.app).session.sessionKey
        val home = phone.openHome()
        home.findViewById<DrawerLayout>(R.id.drawer_vista_principal).openDrawer(GravityCompat.START, false)
        // The user scrolls the drawer's menu down to its last item.
        phone.scroll(phone.app.getString(R.string.titulo_cerrar_sesion))
        phone.tap(phone.app.getString(R.string.titulo_cerrar_sesion))
        // Logout asks for confirmation.
        phone.tap(phone.app.getString(R.string.action_confirm))
        phone.waitFor(what = "login") { phone.top is LoginActivity }
        assertNull(Logic.get(phone.app).session)
        // The chat backend no longer takes the old session.
        assertEquals("Invalid session", Backend.threads("HereIAm", sessionKey, "user_id" to ana.userId).get("error").asString)
    }

    @Test
    fun signingInOnAnotherPhoneLogsThisOneOutWithANotificationThatOpensSplash() {
        val ana = phone.signedIn("Ana")
        phone.openHome()
        // Ana's account signs in on another phone.
        Backend.threads("user-add", "", "extension" to ana.extension, "name" to "Ana", "id_device" to "another-phone")
        Backend.deliverPushes(phone)
        phone.waitFor(what = "logout notification") { phone.notifications().isNotEmpty() }
        // The session is already gone when the notification is seen.
        assertNull(Logic.get(phone.app).session)
        // single() fails if more than one notification was posted.
        val notification = phone.notifications().single()
        // The text carries the extension formatted by AppUtil.formatAnnex.
        assertEquals(phone.app.getString(R.string.message_logout_other_phone, AppUtil.formatAnnex(ana.extension)),
            shadowOf(notification).contentText.toString())
        // Tapping the notification leads through the splash to login.
        phone.tapNotification(notification)
        phone.waitFor(what = "login") { phone.top is LoginActivity }
    }

    @Test
    fun errorReportShowsContentAndRestartsThroughSplash() {
        // The report screen is built with the error text as its content.
        phone.launch(Navigator.activityErrorReport(phone.app).setContent("java.lang.IllegalStateException: boom").build())
        assertTrue(phone.texts().contains("[tv_error_report_content] java.lang.IllegalStateException: boom"))
        // Sending restarts the app, and since no one is signed in, the splash ends at login.
        phone.tap("btn_error_report_send")
        phone.waitFor(what = "login after splash") { phone.top is LoginActivity }
    }
}
