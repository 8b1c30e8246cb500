package com.alretix.gui.activity

import android.Manifest
import android.content.Intent
import android.provider.ContactsContract
import androidx.appcompat.app.AppCompatActivity
import android.widget.ListView
import android.widget.TextView
import com.alretix.core.model.controladores.LogicHistory
import com.alretix.gui.R
import com.alretix.testing.Backend
import com.alretix.testing.DeviceContacts
import com.alretix.testing.Phone
import com.alretix.testing.answerPermissions
import com.alretix.testing.signedIn
import com.alretix.util.AppUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    private lateinit var phone: Phone
    private val device = DeviceContacts()

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
        device.install()
    }

    /** A user of the app whose number is in this phone's address book under [deviceName]. */
    private fun appUserInContacts(first: String, deviceName: String): Backend.User {
        val number = Backend.newPhone()
        device.add(deviceName, number)
        return Backend.register(first, number)
    }

    /** The contacts permission group as the app asks for it, and [others]. */
    private fun grantContacts(vararg others: String) = shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, *others)

    private fun contacts(): ContactActivity = phone.launch(Intent(phone.app, ContactActivity::class.java)) as ContactActivity

    @Test
    fun contactsSyncsTheDeviceFiltersAppUsersSearchesAndRefreshes() {
        phone.signedIn("Ana")
        grantContacts()
        appUserInContacts("Bob", "Bobby Device")
        device.add("Plumber Joe", "5550001111")
        val screen = contacts()
        phone.waitFor(what = "synced app user") { phone.find("Bobby Device") != null }
        assertNull(phone.find("Plumber Joe"))
        assertEquals("App users", (screen as AppCompatActivity).supportActionBar!!.title)

        phone.menu("menu_contact_filter")
        phone.tap("All contacts")
        phone.waitFor(what = "all contacts") { phone.find("Plumber Joe") != null && phone.find("Bobby Device") != null }

        phone.menu("menu_contact_search")
        phone.type("search_src_text", "plum")
        phone.waitFor(what = "search") { phone.find("Bobby Device") == null && phone.find("Plumber Joe") != null }

        appUserInContacts("Carl", "Carl New")
        phone.menu("menu_contact_update")
        phone.waitFor(what = "refreshed") { phone.find("Carl New") != null && phone.find("Bobby Device") != null }
    }

    @Test
    fun contactInfoCallsTheExtensionAndOpensTheSystemEditor() {
        phone.signedIn("Ana")
        grantContacts(Manifest.permission.RECORD_AUDIO)
        val bob = appUserInContacts("Bob", "Bobby Device")
        contacts()
        phone.waitFor(what = "synced app user") { phone.find("Bobby Device") != null }

        phone.tap("Bobby Device")
        phone.tap("fab_contact_info_profile")
        val edit = phone.external.last()
        assertEquals(Intent.ACTION_EDIT, edit.action)
        assertEquals(ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendPath("lookup1").build(), edit.data)

        phone.tap("Bobby Device")
        // Rows: the phone (call), the extension (SIP call), the phone (SMS).
        val actions = phone.dialog()!!.findViewById<ListView>(R.id.lv_contact_dialog_choose_action)
        assertEquals(AppUtil.formatAnnex(bob.extension), (actions.getChildAt(1).findViewById<TextView>(R.id.tv_number)).text.toString())
        actions.performItemClick(actions.getChildAt(1), 1, 0)
        phone.waitFor(what = "call placed") {
            LogicHistory.getHistoryList(phone.app).any { it.tipo_Llamada == "8" && it.nro_Destino == bob.extension }
        }
    }

    @Test
    fun withoutContactsPermissionAndNothingStoredTheScreenCloses() {
        phone.signedIn("Ana")
        device.add("Plumber Joe", "5550001111")
        val screen = contacts()
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        phone.answerPermissions(screen, allow = false)
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing || screen.isDestroyed)
    }
}
