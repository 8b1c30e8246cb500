/*
 * Shows the scheduled meetings that the presenter supplies, acting as the contract's View for it.
 * onCreate builds the list screen first and subscribes the presenter last, so the presenter's
 * callbacks find the views ready. The meetings list is shared by reference with the adapter:
 * setMeetings replaces its contents in place and redraws, and tapping a row opens that meeting's
 * url through a chooser. The progress dialog field persists between loadingGetMeeting calls and is
 * dismissed in onDestroy.
 */
package com.alretix.gui.activity

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.contract.ListMeetingsContract
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterScheduledMeeting
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.utility.Navigator

import es.dmoral.toasty.Toasty

class ScheduledMeetingsActivity : AppCompatActivity(), ListMeetingsContract.View {

    private lateinit var presenter: ListMeetingsContract.Presenter
    /**
     * The adapter receives this same instance, so it must be changed in place and never
     * reassigned, or the adapter would keep drawing the old list.
     */
    private val meetings = mutableListOf<DBScheduledMeeting>()

    private var dialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.presenter = ListMeetingsContract.Presenter(this)

        setContentView(R.layout.activity_list_scheduled_meetings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(R.id.recycler_scheduled_meetings).layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        findViewById<RecyclerView>(R.id.recycler_scheduled_meetings).addItemDecoration(
                DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        findViewById<RecyclerView>(R.id.recycler_scheduled_meetings).adapter = AdapterScheduledMeeting(
                meetings, object : AdapterScheduledMeeting.OnClickListener {
            override fun onClick(meeting: DBScheduledMeeting) {

                // The chooser lets the user pick a browser each time. If no app can handle the
                // intent, startActivity throws ActivityNotFoundException, and the catch turns that
                // into an error toast instead of a crash.
                val intent = Intent.createChooser(
                        Navigator.intentOpenBrowser(this@ScheduledMeetingsActivity, meeting.url),
                        getString(R.string.choose_generic))

                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val errorString = getString(R.string.error_app_not_available_open)
                    Toasty.error(this@ScheduledMeetingsActivity, errorString, Toast.LENGTH_SHORT).show()
                }

            }
        })

        // Subscribing last means any View callback it triggers, such as setMeetings, finds the
        // recycler and its adapter already set.
        presenter.subscribe()
    }

    private fun showDialogAskPassword() {
        Dialogs.showDialogInputText(
                this@ScheduledMeetingsActivity,
                getString(R.string.input_password), "",
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                object : Callback<String> {
                    override fun done(text: String?) {
                        val textPassword: String = text ?: ""
                        // A blank entry such as "   " trims to empty and shows the
                        // invalid-password toast. Any other text is passed to the presenter
                        // untrimmed.
                        if (text!!.trim().isNotEmpty()) {
                            presenter.actionRenewToken(textPassword)
                        } else {
                            Toasty.error(this@ScheduledMeetingsActivity,
                                    getString(R.string.error_invalid_password),
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like back. The call still falls through to super, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The image and the text of the empty-state indicator always share one visibility.
     */
    private fun indicatorNoItems(wantVisible: Boolean) {
        val visibility = if (wantVisible) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(R.id.iv_list_schedule_meetings_no_items).visibility = visibility
        findViewById<AppCompatTextView>(R.id.tv_list_schedule_meetings_no_items).visibility = visibility
    }

    /**
     * The presenter gets the application context rather than this activity.
     */
    override fun mvpContext(): Context {
        return applicationContext
    }

    override fun onDestroy() {
        // A dialog that is still showing is dismissed before the activity's window goes away, and
        // the field is cleared so it holds nothing afterwards.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    override fun loadingGetMeeting(wantVisible: Boolean) {
        if (wantVisible) {
            // A new dialog is built on every show; an earlier one is dismissed first. It cannot be
            // cancelled by the user, so only a later call with false or onDestroy hides it.
            dialog?.dismiss()
            dialog = ProgressDialog(this)
            dialog?.setMessage(getString(R.string.loading_get_meetings))
            dialog?.isIndeterminate = true
            dialog?.setCancelable(false)
            dialog?.show()

        } else {
            // The local copy lets the null and isShowing checks work on a mutable field. The field
            // is cleared either way, so the next show starts from nothing.
            val dia = dialog
            if (dia != null && dia.isShowing) {
                dia.dismiss()
            }
            dialog = null
        }
    }

    /**
     * The text argument is not used; the toast always shows the same fixed message.
     */
    override fun errorRenewSession(text: String?) {
        Toasty.error(this, getString(R.string.error_meeting_get_token), Toast.LENGTH_SHORT).show()
    }

    override fun errorServer() {
        Toasty.error(this, getString(R.string.error_server_no_respond), Toast.LENGTH_SHORT).show()
    }

    override fun setMeetings(items: List<DBScheduledMeeting>) {
        this.meetings.clear()
        this.meetings.addAll(items)
        // Safe calls keep this from throwing if the view or adapter is absent. The list is still
        // replaced and the indicator still updated, and notifyDataSetChanged redraws every row.
        findViewById<RecyclerView>(R.id.recycler_scheduled_meetings)?.adapter?.notifyDataSetChanged()

        // For example, an empty items list leaves meetings empty, so the no-items image and text
        // become visible.
        indicatorNoItems(meetings.isEmpty())
    }

}
