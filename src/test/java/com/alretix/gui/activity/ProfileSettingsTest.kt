/*
 * Robolectric tests of the profile, e-card, share, settings and experimental options screens, most
 * of them opened directly through Navigator intents once a user is signed in. Each change is
 * checked in up to three places: on screen, in the local Logic or SettingsPreference state, and on
 * the Backend. The backend is either queried or, for the e-card, fetched as a web page. Shares are
 * checked through the wrapped intent of the last chooser, which sharedText reads.
 */
package com.alretix.gui.activity

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.alretix.core.Logic
import com.alretix.core.setting.SettingsPreference
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.service.UpdateIdDeviceService
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.openHome
import com.alretix.testing.signedIn
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /** Taps the row showing [text] in the list dialog on screen. */
    private fun choose(text: String) {
        // The list comes from the AlertDialog now shown, and first() fails the test if no row has
        // that text.
        val list = (phone.dialog() as AlertDialog).listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        // Clicking by position fires the list's item listener without needing a row view.
        list.performItemClick(null, position, position.toLong())
        phone.settle()
    }

    /** The text another app is asked to share by the last chooser the app opened. */
    private fun sharedText(): String =
        (phone.external.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!

    @Test
    fun profileChangesPasswordThenSavesTheEditedName() {
        val ana = phone.signedIn("Ana")
        phone.launch(Navigator.activityProfileIntent(phone.app))
        phone.tap("btn_change_pass")
        // The current password must match the one the user signed in with.
        phone.type("etClaveActual", ana.password)
        phone.type("etClaveNueva", "newSecret2")
        phone.tap("btnEnviarClave")
        phone.waitFor(what = "password changed") { phone.toast() == phone.app.getString(R.string.msjcp_info_cambio_clave) }

        val profile = phone.top!!
        phone.type("et_profile_first_name", "Anita")
        phone.tap("btn_profile_save")
        // Saving finishes the profile, so the wait accepts either a finishing activity or a
        // different one on top.
        phone.waitFor(what = "profile saved") { profile.isFinishing || phone.top !== profile }
        // Robolectric's shadow reads the result the profile set before it finished.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        val server = Backend.threads("user-get-by-extension", ana.session, "extension" to ana.extension).getAsJsonObject("data")
        // The backend stores the full name: the edited first name plus " Tester".
        assertEquals("Anita Tester", server.get("name").asString)
        assertEquals("Anita", Logic.get(phone.app).session!!.firstName)
        // Signing in with the new password, hashed, shows that the change reached the server.
        val login = Backend.ity("loginIty", "extension" to ana.extension, "password" to Backend.sha256("newSecret2"))
        assertEquals(ana.extension, login.getAsJsonObject("data").get("extension").asString)
    }

    @Test
    fun eCardSharesTheLinkToTheServersCardPage() {
        val ana = phone.signedIn("Ana")
        phone.launch(Navigator.activityVCardIntent(phone.app))
        assertTrue(phone.find("Ana Tester") != null)
        phone.tap("fab_v_card_share")
        val link = sharedText()
        assertTrue(link, link.endsWith("/ecard/" + ana.userId))
        // The shared link itself is fetched, and the page must show the name and the extension.
        val page = java.net.URL(link).readText()
        assertTrue(page, page.contains("Ana Tester") && page.contains(ana.extension))
    }

    @Test
    fun shareTheAppShowsTheReferralCodeAndSharesIt() {
        val ana = phone.signedIn("Ana")
        val home = phone.openHome()
        // The drawer's share item is triggered directly through its menu, without opening the
        // drawer.
        home.findViewById<NavigationView>(R.id.navview_vista_principal).menu.performIdentifierAction(R.id.nav_menu_compartir, 0)
        val code = Backend.ity("getInvitationCode", "extension" to ana.extension).getAsJsonObject("data").get("codigo").asString
        phone.waitFor(what = "referral code") { phone.find(code) != null }
        assertTrue(phone.texts().any { it.contains(" 5 ") })
        phone.tap("btn_dialog_compartir_compartir")
        assertTrue(sharedText().contains(code))
    }

    @Test
    fun settingsStoreRingtoneAndWifiAutoDownloadChoices() {
        phone.signedIn("Ana")
        phone.launch(Navigator.activitySettingsIntent(phone.app))
        phone.tap("Ringtone")
        choose("Vibrate")
        // Choosing Vibrate is expected to store "2".
        assertEquals("2", Logic.get(phone.app).settingRingtone)
        // Images and GIFs are on by default.
        phone.tap("Auto-download on Wi-Fi")
        choose("Images")
        choose("Audio")
        // Images and GIFs start on, so tapping Images turns images off and tapping Audio turns
        // audio on, which leaves gif and audio stored as "gif,audio".
        assertEquals("gif,audio", SettingsPreference(phone.app).settingDataDownloadWifi)
    }

    @Test
    fun experimentalOptionsOpenFromAppInfoAndForceTheTokenUpload() {
        val ana = phone.signedIn("Ana")
        phone.launch(Navigator.activitySettingsIntent(phone.app))
        phone.scroll("App information")
        phone.tap("App information")
        // A long press, not a tap, on bt_send_testing opens the experimental options.
        phone.longPress("bt_send_testing")
        phone.waitFor(what = "experimental options") { phone.top is ExperimentalOptionsActivity }
        // The line with the extension must show a sip value rather than -NONE-.
        assertTrue(phone.texts().any { it.contains("${ana.extension} with sip ") && !it.contains("-NONE-") })
        phone.tap("btn_experimental_force_iddevice")
        // Forcing the device id upload starts UpdateIdDeviceService.
        assertTrue(phone.services.any { it is UpdateIdDeviceService })
        phone.tap("switch_allow_capture_in_chats")
        // The switch turns screen captures on in chats, stored as 1.
        assertEquals(1, Logic.get(phone.app).settingAllowScreenCaptures)
    }
}
