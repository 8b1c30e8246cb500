/*
 * Completes onboarding by reading the extension, password and invitation code passed in the
 * intent, showing the formatted extension and signing in through Logic. On success it first
 * registers the invitation code for the signed-in user, if one was given. It then subscribes to a
 * messaging topic named after the extension and opens initial setup, clearing the task. On failure
 * it shows the error and closes; back does nothing meanwhile.
 */
package com.alretix.gui.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.toSha256
import es.dmoral.toasty.Toasty

class FinalStepsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_steps)

        // logic has to be assigned before signIn runs, since the lateinit field is read there.
        logic = Logic.get(this)

        extensionTv = findViewById(R.id.tv_extension)

        setupExtrasData()

        signIn()
    }

    override fun onBackPressed() {
        // Do nothing
    }

    // Region: extras ----------------------------------------------------------------------------
    private fun setupExtrasData() {
        // Requires extras; missing keys fall back to empty strings, so the later non-null
        // assertions on the three fields hold.
        val extras = intent.extras!!
        extension = extras.getString("extra.alretix_welcomeExtension", "")
        password = extras.getString("extra.alretix_welcomePassword", "")
        invitationCode = extras.getString("extra.alretix_welcomeInvitationCode", "")

        extensionTv.text = AppUtil.formatAnnex(extension!!)
    }
    // -------------------------------------------------------------------------------------------

    // Region: functions -------------------------------------------------------------------------
    private fun signIn() {
        // Passes both the SHA-256 of the password and the password itself; the callback gets an
        // empty string on success and an error message otherwise.
        logic.signIn(
            this, extension, password!!.toSha256(), password,
            true, object : Callback<String> {
                override fun done(errorMessage: String) {
                    if (errorMessage.isEmpty()) {
                        if (invitationCode!!.isEmpty()) {
                            goToMain()
                        } else {
                            // Uses the session's user id, which is available only after the
                            // sign-in above has succeeded.
                            registerInvitationCode(logic.session.userItyId)
                        }
                    } else {
                        showError(errorMessage)
                        // Back is disabled, so a failed sign-in closes this screen; the next start
                        // offers sign-in.
                        finish()
                    }
                }
            }
        )
    }

    private fun goToMain() {
        // Navigation waits for the topic subscription to end. The user is signed in already, so a
        // failed subscription does not keep them here, where back is disabled.
        FirebaseMessaging.getInstance().subscribeToTopic(extension!!)
            .addOnCompleteListener { _: Task<Void> ->
                val intent = Navigator.activityInitialSetupIntent(this@FinalStepsActivity)
                startActivity(intent)
                // finishAffinity closes this activity and the ones below it in the task, so back
                // from setup cannot return to onboarding.
                finishAffinity()
            }
    }

    private fun registerInvitationCode(ityId: String) {
        logic.registerInvitationCode(ityId, invitationCode,
            object : Callback<String> {
                // The result is not inspected, so navigation continues whatever the registration
                // returned.
                override fun done(result: String) {
                    goToMain()
                }
            })
    }

    private fun showError(content: String) {
        Toasty.error(this, content, Toast.LENGTH_SHORT).show()
    }
    // -------------------------------------------------------------------------------------------

    // Region: shared ----------------------------------------------------------------------------
    private lateinit var extensionTv: AppCompatTextView

    private lateinit var logic: LogicAlreTix

    /**
     * These three fields stay null until setupExtrasData fills them during onCreate.
     */
    private var extension: String? = null
    private var password: String? = null
    private var invitationCode: String? = null
    // -------------------------------------------------------------------------------------------
}
