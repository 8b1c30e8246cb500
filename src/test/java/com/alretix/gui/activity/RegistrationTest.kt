/*
 * Drives the app's registration flows end to end under Robolectric against the test backend. It
 * covers the sign-up form with its PIN screen and SIM-number shortcut, the two-step legacy form,
 * the final-steps screen opened after registration, and the initial-setup permission loop. Each
 * test gets a started backend and a fresh Phone from setUp. It then taps and types by view id and
 * waits on the top activity, a toast or the backend's records. PINs are read back from the
 * backend's admin endpoint. The SIM's number and country are set on the shadow TelephonyManager
 * before the form opens, and Logic's session is checked once a flow ends.
 */
package com.alretix.gui.activity

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import com.alretix.core.Logic
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.answerPermissions
import com.alretix.testing.signedIn
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs these tests on the JVM with shadowed Android services, which is what lets them
 * set the TelephonyManager's number, country and read-phone-state permission and read back
 * requested permissions.
 */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * Replaced in setUp before every test, so no activity, typed text or session carries over from
     * one test to the next.
     */
    private lateinit var phone: Phone

    /**
     * Order matters: the backend is started first and the Phone is made after it, and every test
     * relies on both being ready.
     */
    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /**
     * Sends a GET with no body to the backend's admin endpoint and returns the pin field as text.
     * The backend has a PIN for the number only after a sign-up for it reached the server, so
     * callers wait for the PIN screen first.
     */
    private fun pinOf(number: String): String =
        Backend.call("admin/pin?phone=$number", null, "GET").asJsonObject.get("pin").asString

    /** First start (countries downloaded), welcome, sign up with the two permissions it asks for. */
    private fun signUpForm() {
        // The network country is set before the launcher starts, so it is already in place on the
        // app's first start and on the form that follows.
        shadowOf(phone.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("us")
        val login = phone.launcher()
        // The launcher may show other screens first, so the test waits until the login screen is
        // on top.
        phone.waitFor(what = "login screen") { phone.top is LoginActivity }
        phone.tap("btn_welcome_sign_up")
        // The welcome's sign-up button asks for permissions. They are answered on whatever
        // activity is on top, or on the launched login screen if top is null, so the request is
        // not left pending.
        phone.answerPermissions(phone.top ?: login)
        // The form counts as open once its register button can be found.
        phone.waitFor(what = "sign-up form") { phone.find("btn_login_sign_up_register") != null }
    }

    private fun fillSignUp(number: String, name: String = "Nina", password: String = "pass word") {
        phone.type("et_login_sign_up_phone", number)
        phone.type("et_login_sign_up_name", name)
        phone.type("et_login_sign_up_lastname", "Novak")
        phone.type("et_login_sign_up_email", "$name.$number@mail.test")
        phone.type("et_login_sign_up_password", password)
    }

    @Test
    fun newUserSignsUpConfirmsThePinAndReachesHome() {
        // A number fresh from the backend, so no earlier user can make the server answer already
        // registered.
        val number = Backend.newPhone()
        // Sign-up asks for calls and contacts only, so the SIM's number cannot be read.
        shadowOf(phone.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setReadPhoneStatePermission(false)
        signUpForm()
        fillSignUp(number)
        phone.tap("chk_login_sign_up_terms")
        phone.tap("btn_login_sign_up_register")
        // With the phone-state permission denied, the register tap leads to the PIN screen, not to
        // initial setup.
        phone.waitFor(what = "PIN screen") { phone.top is ValidatePinAndreeActivity }
        val pin = pinOf(number)
        // The wrong-PIN step below builds a four-digit value, so the issued PIN must have four
        // digits too.
        assertEquals(4, pin.length)
        // A wrong PIN is refused on the device.
        phone.type("et_validate_pin_value", ((pin.toInt() + 1) % 10000).toString().padStart(4, '0'))
        phone.tap("btn_validate_pin_confirm")
        // The wrong PIN was built as pin plus one modulo 10000, padded to four digits: 0042
        // becomes 0043 and 9999 becomes 0000, so it never equals the real PIN. The toast and the
        // PIN screen still being on top show the device refused it.
        assertEquals(phone.app.getString(R.string.incorrect_pin), phone.toast())
        assertTrue(phone.top is ValidatePinAndreeActivity)
        phone.type("et_validate_pin_value", pin)
        phone.tap("btn_validate_pin_confirm")
        // The right PIN leads to initial setup, which asks for more permissions before home.
        phone.waitFor(what = "initial setup") { phone.top is InitialSetupActivity }
        // btn_retry makes initial setup ask for its permissions, and answering them is what lets
        // it go on to home.
        phone.tap("btn_retry")
        phone.answerPermissions(phone.top!!)
        phone.waitFor(what = "home") { phone.top is HomeActivity }
        // The session now holds the typed number and first name, which shows the sign-up data was
        // kept after the PIN was confirmed.
        val me = Logic.get(phone.app).session
        assertEquals(number, me.phoneNumber)
        assertEquals("Nina", me.firstName)
    }

    @Test
    fun signUpAnswersServerErrorAlreadyRegisteredAndSimNumberWithoutPin() {
        // A number registered beforehand under another name, used by the already-registered step
        // below.
        val taken = Backend.newPhone()
        Backend.register("Bob", taken)
        signUpForm()
        // "0": the server cannot validate a phone without digits.
        fillSignUp("---")
        phone.tap("chk_login_sign_up_terms")
        phone.tap("btn_login_sign_up_register")
        // The form stays open after the server error, so the next step retypes only the phone
        // field and keeps the other fields as filled.
        phone.waitFor(what = "server error") { phone.toast() == phone.app.getString(R.string.msj_error_producido_servidor) }
        // "2": the phone is registered already; the recover action replaces sign up.
        phone.type("et_login_sign_up_phone", taken)
        phone.tap("btn_login_sign_up_register")
        phone.waitFor(what = "already registered") { phone.toast() == phone.app.getString(R.string.msjrc_error_existe_telefono) }
        // Both checks are needed: only the pair shows that recover took the place of register.
        assertNotNull(phone.find("btn_login_sign_up_recover"))
        assertNull(phone.find("btn_login_sign_up_register"))
        // "1" with the SIM's own number: registered at once, no PIN screen.
        val sim = Backend.newPhone()
        // The SIM number is given with +1, while the form is expected to show it without.
        shadowOf(phone.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number("+1$sim")
        shadowOf(phone.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("us")
        // The app is launched again so that the form is built anew and picks up the SIM number and
        // country just set.
        signUpForm()
        // texts() lists fields as [id] text, so this checks that the phone field was filled with
        // the SIM number before any typing.
        assertTrue(phone.texts().contains("[et_login_sign_up_phone] $sim"))
        fillSignUp(sim, password = "simpass")
        phone.tap("chk_login_sign_up_terms")
        phone.tap("btn_login_sign_up_register")
        phone.waitFor(what = "initial setup") { phone.top is InitialSetupActivity }
        // The session takes the SIM number at once, with no PIN step in between.
        assertEquals(sim, Logic.get(phone.app).session.phoneNumber)
        val sent = Backend.sentTo(sim)
        // Fails if the quoted word mail appears anywhere in the backend's records for the number,
        // the kind value the other tests use for mail; the whole record list is the failure
        // message.
        assertFalse(sent.toString(), sent.toString().contains("\"mail\""))
    }

    @Test
    fun pinScreenCallsMeAndMailsSupport() {
        val number = Backend.newPhone()
        signUpForm()
        fillSignUp(number)
        phone.tap("chk_login_sign_up_terms")
        phone.tap("btn_login_sign_up_register")
        phone.waitFor(what = "PIN screen") { phone.top is ValidatePinAndreeActivity }
        phone.tap("btn_validate_pin_call")
        // A lambda, so each wait and assertion reads the backend's records afresh rather than a
        // list taken once.
        val kinds = { Backend.sentTo(number).map { it.get("kind").asString } }
        phone.waitFor(what = "PIN call") { kinds().contains("call") }
        // Besides the call, the records must also hold an sms and a mail sent to the number.
        assertTrue(kinds().containsAll(listOf("sms", "mail")))
        // The support button appears once the 90 s countdown ends.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(91))
        // settle lets the work posted when the countdown ends run, so the support button exists
        // before it is tapped.
        phone.settle()
        phone.tap("btn_validate_pin_send_mail_support")
        phone.waitFor(what = "PIN screen closed") { phone.top !is ValidatePinAndreeActivity }
        // The screen closes and the success toast shows once the support mail was sent.
        assertEquals(phone.app.getString(R.string.message_send_success), phone.toast())
    }

    /** The legacy two-step registration up to its sign-up button, for [number] with [email]. */
    private fun legacyRegistration(number: String, name: String, email: String) {
        // The app is started first, so the login screen lies beneath the registration screens
        // launched next.
        phone.launcher()
        phone.waitFor(what = "login screen") { phone.top is LoginActivity }
        phone.launch(Navigator.activityRegisterIntent(phone.app))
        phone.type("et_registro_telefono", number)
        phone.type("et_registro_nombre", name)
        phone.tap("chk_terminos")
        phone.tap("fab_registro_uno_go_to_registro_dos")
        // The second step shows the number from the first step with +1 in front.
        assertTrue(phone.texts().contains("[tv_registro_dos_telefono] +1$number"))
        phone.type("et_registro_dos_email", email)
        phone.type("et_registro_dos_contrasena", "$name-pass")
        // The register tap ends the legacy flow; each test waits for its own outcome: the PIN
        // screen, initial setup or a recovery offer.
        phone.tap("fab_registro_dos_registrar")
    }

    @Test
    fun legacyTwoStepRegistrationReachesThePinAndSignsIn() {
        val number = Backend.newPhone()
        legacyRegistration(number, "Olga", "olga.$number@mail.test")
        phone.waitFor(what = "PIN screen") { phone.top is ValidatePinAndreeActivity }
        // The backend's PIN is typed straight away; the wrong-PIN case is covered by the sign-up
        // test.
        phone.type("et_validate_pin_value", pinOf(number))
        phone.tap("btn_validate_pin_confirm")
        phone.waitFor(what = "initial setup") { phone.top is InitialSetupActivity }
        // The session holds the typed number once the PIN is confirmed.
        assertEquals(number, Logic.get(phone.app).session.phoneNumber)
    }

    @Test
    fun legacyRegistrationWithTheSimNumberSignsInWithoutAPin() {
        val sim = Backend.newPhone()
        // Here the SIM number has no +1, unlike in the sign-up test, and the typed number matches
        // it exactly.
        shadowOf(phone.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number(sim)
        shadowOf(phone.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimCountryIso("us")
        legacyRegistration(sim, "Olga", "olga.$sim@mail.test")
        // A match with the SIM number skips the PIN screen and goes straight to initial setup.
        phone.waitFor(what = "initial setup") { phone.top is InitialSetupActivity }
        assertEquals(sim, Logic.get(phone.app).session.phoneNumber)
    }

    @Test
    fun legacyRegistrationOfATakenPhoneMailsANewPasswordOnRequest() {
        val taken = Backend.newPhone()
        Backend.register("Bob", taken)
        legacyRegistration(taken, "Bob", "Bob.$taken@mail.test")
        // A taken number makes the legacy flow offer password recovery instead of a PIN screen.
        phone.waitFor(what = "recovery offered") { phone.find("tv_restore_password_2") != null }
        phone.tap("tv_restore_password_2")
        // The recovery choice is tapped by its visible text, the action_email string.
        phone.tap(phone.app.getString(R.string.action_email))
        // The backend records a mail for the taken number once the new password has gone out.
        phone.waitFor(what = "password mailed") { Backend.sentTo(taken).any { it.get("kind").asString == "mail" } }
    }

    @Test
    fun finalStepsSignsInRegistersTheInvitationCodeAndSubscribesToTheExtension() {
        val bob = Backend.register("Bob")
        val carl = Backend.register("Carl")
        // The final-steps screen is opened directly with extension, password and an invitation
        // code made of IT plus the inviter's extension, e.g. IT1002 for extension 1002.
        phone.launch(Navigator.activityWelcomeFromRegisterIntent(phone.app, carl.extension, carl.password, "IT" + bob.extension))
        phone.waitFor(what = "initial setup") { phone.top is InitialSetupActivity }
        assertEquals(carl.extension, Logic.get(phone.app).session.extension)
        // After sign-in, the topic named by the extension is among the subscribed ones.
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.contains(carl.extension))
        // Bob, who invited Carl, was credited for it.
        val bobItyId = Backend.ity("loginIty", "extension" to bob.extension, "password" to Backend.sha256(bob.password))
            .getAsJsonObject("data").get("userItyId").asString
        // The inviter's ity id comes from loginIty with the password hashed by sha256; getAwards
        // for that id must mention the new user joining with the code.
        val awards = Backend.ity("getAwards", "userId" to bobItyId).getAsJsonArray("data")
        assertTrue(awards.toString(), awards.toString().contains("Carl Tester joined with your code"))
        // A sign-in that fails closes the screen, where back does nothing.
        phone.launch(Navigator.activityWelcomeFromRegisterIntent(phone.app, carl.extension, "wrong", ""))
        // A wrong password with an empty code ends with the final-steps screen no longer on top.
        phone.waitFor(what = "final steps closed") { phone.top !is FinalStepsActivity }
    }

    @Test
    fun initialSetupAsksPermissionsAgainUntilAllowedThenOpensHome() {
        phone.signedIn("Ana")
        // launch returns the activity, kept so that its shadow's permission requests can be read.
        val setup = phone.launch(Navigator.activityInitialSetupIntent(phone.app))
        phone.tap("btn_retry")
        // The request made by btn_retry, as the shadow last recorded it.
        val asked = shadowOf(setup).lastRequestedPermission
        // containsAll, so the request may hold more permissions than these four.
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)))
        // Denied: asked again.
        phone.answerPermissions(setup, allow = false)
        // A new request object after the denial shows the screen asked again instead of moving on.
        assertNotSame(asked, shadowOf(setup).lastRequestedPermission)
        assertTrue(phone.top is InitialSetupActivity)
        phone.answerPermissions(setup)
        phone.waitFor(what = "home") { phone.top is HomeActivity }
        // Home starts UpdateIdDeviceService, matched here by simple class name.
        assertTrue(phone.services.any { it.javaClass.simpleName == "UpdateIdDeviceService" })
    }
}
