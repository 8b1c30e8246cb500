/*
 * Shows a group chat editing screen: it reads the chat id from the launching intent, hosts a
 * group-making fragment for that chat and offers leaving the group. The floating button hands
 * confirmation to the fragment. The left button asks for confirmation, then calls the logic layer
 * to abandon the chat behind a blocking progress dialog. On success it broadcasts the removal,
 * opens the main screen and finishes the task's activities of the same affinity. On failure it
 * shows the returned text as an error toast.
 */
package com.alretix.gui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.MakeBaseFragment
import com.alretix.gui.main.chat.group.MakeGroupDosChatFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.intentfilter.BroadcasterKt

import es.dmoral.toasty.Toasty

class EditGroupActivity : AppCompatActivity() {

    /**
     * Set from the intent extras, with an empty-string fallback, before the fragment is created.
     */
    private var chatId: String? = null
    private lateinit var logic: LogicAlreTix
    private lateinit var fragment: MakeBaseFragment

    private lateinit var confirmFab: FloatingActionButton
    private lateinit var leftBtn: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        logic = Logic.get(this)
        // Extras are read first because setupData passes chatId to the fragment. Views are bound
        // before setupActions attaches listeners to them.
        setupExtraData()
        setupToolbar()
        setupViews()
        setupActions()
        setupData()
    }

    private fun setupActions() {
        // The lateinit fragment is only assigned in setupData, which runs after this line. A click
        // can only arrive once onCreate has finished, so the fragment is set by then.
        confirmFab.setOnClickListener {
            fragment.clickMakeFab()
        }

        leftBtn.setOnClickListener {
            askAbandonGroup()
        }
    }

    private fun setupData() {
        fragment = MakeGroupDosChatFragment.newInstance(chatId)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container_edit_chat, fragment)
            .commit()
    }

    private fun setupExtraData() {
        // Throws if the activity was started without extras. A missing chat id key instead yields
        // an empty string.
        val extras = intent.extras!!
        chatId = extras.getString("extra.alretix.CHAT_ID", "")
    }

    private fun setupViews() {
        confirmFab = findViewById(R.id.fab_confirm)
        leftBtn = findViewById(R.id.btn_left)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(com.braintreepayments.api.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun askAbandonGroup() {
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.message_abandon_group)
            .setNegativeButton(R.string.action_cancel) { di, _ ->
                di.dismiss()
            }
            .setPositiveButton(R.string.action_confirm) { di, _ ->
                di.dismiss()
                abandonGroup()
            }
            .show()
    }

    private fun abandonGroup() {
        // The dialog is not cancelable, so the user cannot dismiss it while the abandon request
        // runs. It is closed only in the callback.
        val pDialog = ProgressDialog(this).apply {
            setTitle(R.string.app_name)
            setMessage(getString(R.string.dialog_abandon_group))
            isIndeterminate = true
            setCancelable(false)
            show()
        }
        // An empty result means the chat was abandoned successfully
        logic.abandonChat(this, chatId, object : Callback<String> {
            override fun done(result: String) {
                // Checking isShowing avoids dismissing a dialog that is no longer on screen.
                if (pDialog.isShowing) pDialog.dismiss()
                if (result.isEmpty()) {
                    broadcastChatRemoved()
                    // Opening the main screen before finishAffinity leaves it as the destination
                    // once this activity and those below it with the same affinity are closed.
                    startActivity(
                        Navigator.activityMainIntent(this@EditGroupActivity)
                            .setIsFromInitialSetup(false)
                            .build()
                    )
                    finishAffinity()
                } else {
                    showError(result)
                }
            }
        })
    }

    private fun broadcastChatRemoved() {
        BroadcasterKt.Sender(applicationContext)
            .sendChatRemoved(chatId ?: "")
    }

    private fun showError(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation behaves like the back button.
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

}
