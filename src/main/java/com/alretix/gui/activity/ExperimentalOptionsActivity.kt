/*
 * Shows a screen of experimental switches and buttons for manually starting background components.
 * onCreate inflates the layout, fills fixed labels, fetches the logic instance, then binds three
 * switches to stored settings. It also wires three buttons that act only while a session exists:
 * one runs SIP initialisation and two start foreground services. Each switch saves its value on
 * every change, two through SettingsPreference and one through logic. The nullable findViewById
 * lookups with ?. let the buttons and user label be absent from the layout without a crash.
 */
package com.alretix.gui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.setting.SettingsPreference
import com.alretix.gui.R
import com.alretix.service.SinchAndreeService
import com.alretix.service.UpdateIdDeviceService
import com.alretix.sip.SipAndreeManager

class ExperimentalOptionsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any helper or listener reads it; reading it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var logic: LogicAlreTix

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_experimental_options)

        findViewById<AppCompatTextView>(R.id.tv_experimental_ambient).text = "Ambient: RELEASE"
        findViewById<AppCompatTextView>(R.id.tv_experimental_version).text = "comp 132 - version 8.1.3"

        // Must run before screenCapturesEnabled(), which reads and writes through logic.
        logic = Logic.get(this)

        screenCapturesEnabled()
        testChatUi()
        notifErrorInChatMessage()

        val session = logic.session
        if (session != null) {

            // An empty pinSip shows "-NONE-". For example, extension 200 with no pin gives "200
            // with sip -NONE-", and the force-SIP button below is disabled.
            val sip = if (session.pinSip.isNotEmpty()) session.pinSip else "-NONE-"
            findViewById<AppCompatTextView?>(R.id.tv_experimental_user_with_sip)?.apply {
                text = "${session.extension} with sip $sip"
            }
            findViewById<AppCompatButton?>(R.id.btn_experimental_force_sip)?.apply {
                isEnabled = session.pinSip.isNotEmpty()
            }
        }

        // The listener is attached whether or not a session existed at creation; each click
        // rechecks logic.session, so clicks do nothing while there is no session.
        findViewById<AppCompatButton?>(R.id.btn_experimental_force_sip)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (logic.session != null) {
                        // init(true) is called on a new instance built from the application
                        // context rather than this activity.
                        SipAndreeManager.newInstance(applicationContext)
                            .init(true)
                    }
                }
            })
        }

        findViewById<AppCompatButton?>(R.id.btn_experimental_force_iddevice)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (logic.session != null) {
                        // ContextCompat.startForegroundService picks the right start call for the
                        // running platform level.
                        ContextCompat.startForegroundService(
                            applicationContext,
                            Intent(this@ExperimentalOptionsActivity, UpdateIdDeviceService::class.java)
                        )
                    }
                }
            })
        }

        findViewById<Button?>(R.id.btn_experimental_force_sinch)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (logic.session != null) {
                        // Same session guard and start path as the device-id button, with a
                        // different service class.
                        ContextCompat.startForegroundService(
                            applicationContext,
                            Intent(this@ExperimentalOptionsActivity, SinchAndreeService::class.java)
                        )
                    }
                }
            })
        }
    }

    // Setting values: 1 = enabled, 2 = disabled
    private fun testChatUi() {
        val switchTestNewChatUi = findViewById<SwitchCompat>(R.id.switch_test_new_chat_ui)
        switchTestNewChatUi.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                var new: Int = if (checked) 1 else 2
                SettingsPreference(this@ExperimentalOptionsActivity).setSettingNewChatUi(new)
            }
        })
        // Any stored value other than 1, such as 2, leaves the switch off.
        val actNewChatUi = SettingsPreference(this).getSettingNewChatUi()
        // The listener is attached before isChecked is set, so a stored 1 turns the switch on
        // here, fires the listener and writes 1 back; a value that leaves it off fires nothing.
        findViewById<SwitchCompat>(R.id.switch_test_new_chat_ui).isChecked = actNewChatUi == 1
    }

    private fun screenCapturesEnabled() {
        val switchTestNewChatUi = findViewById<SwitchCompat>(R.id.switch_allow_capture_in_chats)
        switchTestNewChatUi.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                var new: Int = if (checked) 1 else 2
                // Uses the same 1/2 convention as the chat UI switch, but stores it through logic
                // instead of SettingsPreference.
                logic.setSettingAllowScreenCaptures(new)
            }
        })
        val actNewChatUi = logic.getSettingAllowScreenCaptures()
        findViewById<SwitchCompat>(R.id.switch_allow_capture_in_chats).isChecked = actNewChatUi == 1
    }

    private fun notifErrorInChatMessage() {
        val switchTestNewChatUi = findViewById<SwitchCompat>(R.id.switch_notif_in_error_message)
        switchTestNewChatUi.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                // Unlike the other two switches, this setting is stored directly as a Boolean.
                SettingsPreference(this@ExperimentalOptionsActivity).setSettingNotifErrorMessage(checked)
            }
        })
        var actValue = SettingsPreference(this).getSettingNotifErrorMessage()
        // Follows the same ordering as the other switches: a stored true fires the listener once
        // and rewrites true.
        findViewById<SwitchCompat>(R.id.switch_notif_in_error_message).isChecked = actValue
    }
}
