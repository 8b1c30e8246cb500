/*
 * Lets the user set a meeting's title, date, hour, duration and up to five invitees, then hands
 * the scheduling to a presenter. The activity holds the editable state itself: the
 * epoch-millisecond timestamp in date, the duration in durationInMinutes, and the invitee list in
 * _users, which backs the RecyclerView adapter. The presenter reads this state through the input
 * properties and drives the screen through the ui, loading, success and error callbacks.
 * validateInput gates presenter.actionSchedule, and subscribe runs only after every view and the
 * adapter are set up. Invitees arrive either as a typed email or through
 * presenter.actionSearchUser, uiChooseUsers, presenter.getUserEmail and uiAddUserWithEmail.
 */
package com.alretix.gui.activity

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.MenuItem
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.Logic
import com.alretix.core.contract.ScheduleMeetingContract
import com.alretix.core.model.ChatUserModel
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdapterScheduleMeetingInvites
import com.alretix.gui.custom.dialog.Dialogs
import com.alretix.gui.main.chat.group.AddMembersDialogFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.Strings
import com.alretix.util.TimeUtil
import com.alretix.util.alarmsched.ScheduledMeetingAlarm
import es.dmoral.toasty.Toasty
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class ScheduleMeetingActivity : AppCompatActivity(), ScheduleMeetingContract.View
{
    // Backing list shared with the adapter. addNewUsers keeps it at five entries or fewer with no
    // repeated email, and every change here is followed by the matching notify call so the
    // adapter's count stays in step.
    private val _users = mutableListOf<AdapterScheduleMeetingInvites.ItemPairNameEmail>()
    private lateinit var adapter: AdapterScheduleMeetingInvites

    private lateinit var presenter: ScheduleMeetingContract.Presenter

    // Epoch milliseconds of the meeting start, set to now in onCreate. The date picker replaces
    // only day, month and year, and the hour picker only hour and minute, so each keeps the
    // other's choice.
    private var date = 0L
    // The default of 30 matches the radio button checked in onCreate.
    private var durationInMinutes = 30

    // Both dialog references are kept so the hide call dismisses the same instance that was shown;
    // they are null while nothing is shown.
    private var progressSchedule: ProgressDialog? = null
    private var progressSearchUser: ProgressDialog? = null

    //region EVENTOS ACTIVITY
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_meeting)

        // Setea la fecha y la hora que tendrá por defecto la reunión.
        date = TimeUtil.now()

        // Inicia el presenter.
        presenter = ScheduleMeetingContract.Presenter(this, Logic.get(this))

        // Toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Texto informativo del limite de miembros.
        findViewById<AppCompatTextView>(R.id.tv_schedule_meeting_max_size)?.text =
            getString(R.string.description_schedule_meeting_max_size, 5.toString())

        // Boton para agregar un usuario.
        findViewById<AppCompatImageButton>(R.id.btn_schedule_meeting_add_person)?.setOnClickListener()
        {
            showDialogSearchUser()
        }

        // Configura el boton popup para la fecha.
        findViewById<AppCompatButton>(R.id.btn_schedule_meeting_date)?.setOnClickListener()
        {
            showDialogDate()
        }

        // Configura el boton popup para la hora.
        findViewById<AppCompatButton>(R.id.btn_schedule_meeting_hour)?.setOnClickListener()
        {
            showDialogHour()
        }

        // Le muestra al usuario la fecha por defecto de la reunión.
        findViewById<AppCompatButton>(R.id.btn_schedule_meeting_date)?.text = TimeUtil.textButtonDateTime(date, true)
        // Both buttons are drawn from the same timestamp: true gives the date text and false the
        // hour text, the same flags the pickers use when they refresh them.
        findViewById<AppCompatButton>(R.id.btn_schedule_meeting_hour)?.text = TimeUtil.textButtonDateTime(date, false)

        // Listener de los botones para la duración.
        findViewById<RadioGroup>(R.id.rg_schedule_meeting_duration)?.setOnCheckedChangeListener { _, checkedId ->
            durationInMinutes = when(checkedId)
            {
                // Maps the checked button to minutes: 15, 30, 60 or 120. Any other id, including a
                // cleared group, falls back to 30.
                R.id.rb_schedule_meeting_duration_one -> 15
                R.id.rb_schedule_meeting_duration_two -> 30
                R.id.rb_schedule_meeting_duration_three -> TimeUnit.HOURS.toMinutes(1L).toInt()
                R.id.rb_schedule_meeting_duration_four -> TimeUnit.HOURS.toMinutes(2L).toInt()
                else -> 30
            }
        }

        //por defecto es 30 minutos
        findViewById<RadioGroup>(R.id.rg_schedule_meeting_duration)?.check(R.id.rb_schedule_meeting_duration_two)

        // Botón confirmar.
        findViewById<FloatingActionButton>(R.id.fab_schedule_meeting_confirm)?.setOnClickListener()
        {
            validateInput()
        }


        // Rv listado de usuarios elegidos.
        findViewById<RecyclerView>(R.id.rv_schedule_meeting_members)?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_schedule_meeting_members)?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Nested scrolling is turned off on the member list.
        findViewById<RecyclerView>(R.id.rv_schedule_meeting_members)?.isNestedScrollingEnabled = false

        // Adapter de adaptador de usuarios.
        adapter = AdapterScheduleMeetingInvites(_users, object : Callback<Int>
        {
            override fun done(value: Int)
            {
                // The adapter reports the row position. The entry is removed from the shared list
                // first, then notifyItemRemoved gets the same index, so the adapter's count and
                // the list agree.
                _users.removeAt(value)
                findViewById<RecyclerView>(R.id.rv_schedule_meeting_members)?.adapter?.notifyItemRemoved(value)
            }
        })

        // Setea el adaptador
        findViewById<RecyclerView>(R.id.rv_schedule_meeting_members)?.adapter = adapter

        // Subscribing last means any callback the presenter makes at once finds the toolbar,
        // buttons and adapter ready.
        presenter.subscribe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Bto back toolbar.
        if (item.itemId == android.R.id.home) onBackPressed()
        // The home arrow calls onBackPressed and still falls through, so the result is always
        // whatever the superclass returns.
        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region EVENTOS MVP

    override val inputDate: Long get() = TimeUtil.setTimeInThreads(this.date)

    override val inputDurationMinutes: Int get() = durationInMinutes

    // Chat id from the launching intent, or an empty string when the extra is absent.
    override val inputChatId: String get() = intent.getStringExtra("extra.alretix.CHAT_ID") ?: ""

    // Returns the raw, untrimmed text. validateInput trims it only to test for emptiness, so
    // surrounding spaces reach the presenter.
    override var inputTitle: String get() = findViewById<AppCompatEditText>(R.id.et_schedule_meeting_name).text.toString()

        set(text)
    {
        findViewById<AppCompatEditText>(R.id.et_schedule_meeting_name).setText(text)
    }

    // The members given here are ignored. Invitees come only from addNewUsers.
    override fun setInputMembers(members: List<ChatUserModel>)
    {
    }


    // Builds a fresh list of the invitees' emails in the order they were added, so changing it
    // never touches _users.
    override val inputMembers: List<String> get()
    {
        val outUsers = mutableListOf<String>()

        for (mail in _users)
        {
            outUsers.add(mail.email)
        }

        return outUsers
    }

    override fun mvpContext(): Context = this

    override fun mvpFinish()
    {
        finish()
    }
    //endregion

    //region BUILDS

    override fun uiAddUserWithEmail(name: String, email: String)
    {
        // ItemPairNameEmail takes the email first and the name second, the reverse of this
        // method's parameters.
        addNewUsers(AdapterScheduleMeetingInvites.ItemPairNameEmail(email, name))
    }

    override fun uiChooseUsers(users: List<ChatUserModel>)
    {
        val dialog = AddMembersDialogFragment()

        dialog.setUsers(users)
        // Single selection is requested, and the callback reads only value[0], the first chosen
        // user, to ask the presenter for its email.
        dialog.setSingleSelectEnabled(true)

        dialog.setCallback(object : Callback<List<ChatUserModel>>
        {
            override fun done(value: List<ChatUserModel>)
            {
                presenter.getUserEmail(value[0])
            }
        })

        dialog.show(supportFragmentManager, "schedule_meetings_members")
    }

    override fun uiCreateAlarm(meeting: DBScheduledMeeting)
    {
        // The alarm uses the meeting's own name, url and date rather than this screen's fields.
        // The application context is passed, not the activity.
        ScheduledMeetingAlarm.schedule(applicationContext, meeting.name, meeting.url, meeting.date)
    }

    //endregion

    override fun successSchedule()
    {
        Toasty.success(this, getString(R.string.success_schedule), Toast.LENGTH_SHORT).show()
    }

    private fun addNewUsers(newMember: AdapterScheduleMeetingInvites.ItemPairNameEmail)
    {
        // The limit is checked before duplicates. With five invitees, even a repeated email gets
        // the max-size toast, which is long, while the duplicate error uses the short generic
        // toast.
        if (_users.size < 5)
        {
            // Emails are compared exactly. The typed-email path lowercases first, but
            // uiAddUserWithEmail passes its email unchanged.
            if (_users.none { it.email == newMember.email })
            {
                _users.add(newMember)
                // New entries are appended, so the inserted position is the new size minus one;
                // with two entries, the third is notified at index 2.
                findViewById<RecyclerView>(R.id.rv_schedule_meeting_members)?.adapter?.notifyItemInserted(_users.size - 1)
            }
            else
            {
                errorGeneric(getString(R.string.error_schedule_meet_email_exist))
            }
        }
        else
        {
            Toasty.error(this,
                getString(R.string.error_schedule_meet_max_size),
                Toast.LENGTH_LONG).show()
        }
    }

    private fun validateInput()
    {
        // Only a blank title or an empty invitee list is rejected here. Date and duration go to
        // the presenter unchecked.
        if (inputTitle.trim().isEmpty() || inputMembers.isEmpty()) errorIncompleteData()
        else presenter.actionSchedule()
    }

    //region LOADERS

    override fun loadingPrepareChatUsers()
    {
        Toasty.info(this, getString(R.string.loading_create_meet_users), Toast.LENGTH_LONG).show()

    }

    override fun loadingSearchUsers(wantVisible: Boolean)
    {
        // Showing builds a new non-cancelable, indeterminate dialog each time. Hiding dismisses it
        // only if it is showing, then drops the reference.
        if (wantVisible)
        {
            // Show loader
            progressSearchUser = ProgressDialog(this)
            progressSearchUser?.setMessage(getString(R.string.searching_users))
            // Not cancelable, so back cannot close the loader while the search runs; only
            // loadingSearchUsers(false) removes it.
            progressSearchUser?.setCancelable(false)
            progressSearchUser?.isIndeterminate = true
            progressSearchUser?.show()
        }
        else
        {
            // Dismiss loader
            if (progressSearchUser?.isShowing == true) progressSearchUser?.dismiss()
            progressSearchUser = null
        }
    }

    override fun loadingSchedule(wantVisible: Boolean)
    {
        // Same show and hide pattern as loadingSearchUsers, with its own field, so both loaders
        // can be tracked separately.
        if (wantVisible)
        {
            // Show loader
            progressSchedule = ProgressDialog(this)
            progressSchedule?.setMessage(getString(R.string.indicator_schedule))
            progressSchedule?.setCancelable(false)
            progressSchedule?.isIndeterminate = true
            progressSchedule?.show()
        }
        else
        {
            // Dismiss loader
            if (progressSchedule?.isShowing == true) progressSchedule?.dismiss()
            progressSchedule = null
        }
    }


    //endregion

    //region ERRORS

    override fun errorIncompleteData()
    {
        errorGeneric(getString(R.string.msjcp_error_falta_datos_clave))
    }

    override fun errorLogin()
    {
        // Cancel just closes the dialog. The positive button also opens the rooms web page in a
        // browser through Navigator.
        AlertDialog.Builder(this)
            .setMessage(R.string.dialog_schedule_meeting_no_rooms_access)
            .setNegativeButton(R.string.action_cancel)
            { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.action_go_to_rooms)
            { dialog, _ ->
                dialog.dismiss()
                startActivity(Navigator.intentOpenBrowser(this, Strings.getUrlRoomsWeb()))
            }
            .show()
    }

    override fun errorSearchUserNoEmail()
    {
        errorGeneric(getString(R.string.error_user_dont_have_email))
    }

    override fun errorSearchUsersServer()
    {
        errorGeneric(getString(R.string.error_server_no_respond))
    }

    override fun errorSearchUsersEmptyResult()
    {
        errorGeneric(getString(R.string.error_schedule_meeting_search_user_empty))
    }

    override fun errorServer(text: String)
    {
        errorGeneric(text)
    }

    override fun errorInputSearchUser()
    {
        errorGeneric(getString(R.string.error_schedule_meeting_query_user))
    }

    override fun errorInternalServer()
    {
        errorGeneric(getString(R.string.error_schedule_meeting))
    }

    // Every error method in this region ends here as a short error toast. errorServer passes the
    // presenter's text through as given.
    private fun errorGeneric(msjError: String)
    {
        Toasty.error(this, msjError, Toast.LENGTH_SHORT).show()
    }

    //endregion

    //region DIALOG

    private fun showDialogDate()
    {
        // No debe de ser en el pasado..
        val calendar = Calendar.getInstance()
        // The picker opens on the day currently stored in date.
        calendar.timeInMillis = date

        // Date picker para obtener el día, mes y año.
        val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener()
        { _, year, month, day ->

            val mCurrentDate = Calendar.getInstance()
            // Starts from the stored date, not the picker's, so the hour survives: 10:45 on the
            // 3rd, with the 7th picked, becomes 10:45 on the 7th.
            mCurrentDate.timeInMillis = date
            mCurrentDate.set(Calendar.DAY_OF_MONTH, day)
            mCurrentDate.set(Calendar.MONTH, month)
            mCurrentDate.set(Calendar.YEAR, year)
            date = mCurrentDate.timeInMillis

            findViewById<AppCompatButton>(R.id.btn_schedule_meeting_date).text = TimeUtil.textButtonDateTime(date, true)

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        // Back cannot dismiss the picker; only its own buttons close it.
        dialog.setCancelable(false)
        val calendarDate = dialog.datePicker

        // Only the date picker gets a lower bound, the current moment. The hour picker below sets
        // none.
        calendarDate.minDate = TimeUtil.now()
        dialog.show()
    }

    private fun showDialogHour()
    {
        // Obtiene la hora por defecto según la fecha seteada.
        val calendar = Calendar.getInstance()
        // The picker opens on the stored hour and minute. The final true argument of the dialog
        // requests a 24-hour view.
        calendar.timeInMillis = date

        // Time picker para obtener la hora y los minutos.

        val dialog = TimePickerDialog(
                this,
                TimePickerDialog.OnTimeSetListener()
                { _, hour, minutes ->
                    // UI.
                    val mCurrentDate = Calendar.getInstance()
                    // Seconds and milliseconds carry over from the previous value, for example
                    // from the now() used in onCreate; only hour and minute change.
                    mCurrentDate.timeInMillis = date
                    mCurrentDate.set(Calendar.HOUR_OF_DAY, hour)
                    mCurrentDate.set(Calendar.MINUTE, minutes)
                    date = mCurrentDate.timeInMillis
                    findViewById<AppCompatButton>(R.id.btn_schedule_meeting_hour).text = TimeUtil.textButtonDateTime(date, false)
                },
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)

        dialog.setCancelable(false)
        dialog.show()
    }

    private fun showDialogSearchUser()
    {
        val builder = AlertDialog.Builder(this)
        // The first item of the string array opens the email entry; any other index opens the
        // contact search.
        builder.setItems(R.array.array_create_meet_search_user)
        { dialog, which ->

            when (which)
            {
                // The choice dialog is dismissed after the follow-up input dialog has been
                // requested.
                0 -> searchByEmail()
                else -> searchByIty()
            }

            dialog.dismiss()
        }
        builder.show()
    }

    private fun searchByEmail()
    {
        Dialogs.showDialogInputText(this, getString(R.string.hnt_email), "", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, object : Callback<String>
        {
            override fun done(value: String)
            {
                // The pattern is matched against the trimmed text, so leading or trailing spaces
                // are ignored. Empty or malformed input is dropped without any message.
                if (value.trim().isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) addNewUsers(AdapterScheduleMeetingInvites.ItemPairNameEmail(value.trim().lowercase(Locale.getDefault()), ""))
            }
        })
    }

    private fun searchByIty()
    {
        Dialogs.showDialogInputText(this, getString(R.string.hint_search_contact), "", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, object : Callback<String>
        {
            override fun done(value: String)
            {
                // A blank query shows an error. Otherwise the untrimmed text goes to the
                // presenter, which reports back through the loading, choose and error callbacks.
                if (value.trim().isNotEmpty()) presenter.actionSearchUser(value)
                else errorInputSearchUser()

            }
        })
    }

    //endregion
}
