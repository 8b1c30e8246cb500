/*
 * Acts as the view half of an MVP screen for editing a call redirect setting: whether it is
 * active, whether it is permanent, the target phone, its country prefix and a start and end date.
 * The activity holds the two dates as epoch milliseconds and mirrors them onto the date buttons,
 * while the presenter reads every input through the getter properties. The presenter drives the
 * screen back through the View callbacks: loading dialogs, error and success toasts, and filling
 * the form from a fetched configuration. The presenter must exist before any listener can reach
 * it, and presenter.onCreate runs only after all listeners are attached.
 */
package com.alretix.gui.activity

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.alretix.core.contract.ForwardContract
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.salidas.OutputGetRedirect
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.dialog.SelectCountryFragment
import com.alretix.util.AppUtil
import com.alretix.util.Strings
import com.alretix.util.TimeUtil

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_forward.*

import java.util.Calendar
import java.util.concurrent.TimeUnit

class ForwardKActivity : AppCompatActivity(), ForwardContract.View {

    /**
     * Assigned in onCreate and read lazily by the click listeners, so it is always set before any
     * of them runs.
     */
    private lateinit var presenter: ForwardContract.Presenter
    /**
     * Non-null only while a loading dialog is held; cleared again when a shown dialog is
     * dismissed.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Both dates are epoch milliseconds; endDate normally trails startDate by one day, 86,400,000
     * ms.
     */
    private var startDate: Long = 0
    private var endDate: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward)

        // Default range starts now and ends exactly 24 hours later, the same default
        // setInputRedirectConfig uses for an inactive redirect.
        startDate = TimeUtil.now()
        endDate = startDate + TimeUnit.DAYS.toMillis(1)

        presenter = ForwardContract.Presenter(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        fab_forward_save.setOnClickListener { presenter.actionUpdate() }

        btn_forward_country.setOnClickListener {
            SelectCountryFragment()
                    .countries(presenter.countries)
                    .language(AppUtil.getLocalLanguage())
                    .selectedCountry(presenter.currentCountry.iD_Prefijo)
                    .clickCallback(Callback {
                        // Stores the pick in the presenter so that a later actionUpdate sees it,
                        // then relabels the button with the prefix.
                        presenter.currentCountry = it.second!!
                        setInputCountry(presenter.currentCountry)
                    }).show(supportFragmentManager, "select_country")
        }

        btn_forward_start_date.setOnClickListener {
            // The date pickers open only while the active switch is on; otherwise the click does
            // nothing.
            if (sw_forward_active.isChecked) {
                val c = Calendar.getInstance()
                c.timeInMillis = startDate
                val datePickerDialog = DatePickerDialog(this,
                        DatePickerDialog.OnDateSetListener
                        { _, year, monthOfYear, dayOfMonth ->
                            val calendar = Calendar.getInstance()
                            // Seeding from the current startDate keeps its time of day, so only
                            // the day, month and year are replaced.
                            calendar.timeInMillis = startDate
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            calendar.set(Calendar.MONTH, monthOfYear)
                            calendar.set(Calendar.YEAR, year)
                            startDate = calendar.timeInMillis
                            setupStartDate()
                            // Any new start pushes the end to one day later and discards an
                            // earlier end choice, e.g. a start of 10 March at 14:00 gives an end
                            // of 11 March at 14:00.
                            endDate = startDate + TimeUnit.DAYS.toMillis(1L)
                            setupEndDate()
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH))
                datePickerDialog.setCancelable(false)
                // Days before today cannot be picked as the start.
                datePickerDialog.datePicker.minDate = TimeUtil.now()
                datePickerDialog.show()
            }
        }

        btn_forward_end_date.setOnClickListener {
            if (sw_forward_active.isChecked) {
                val c = Calendar.getInstance()
                c.timeInMillis = endDate
                val datePickerDialog = DatePickerDialog(this,
                        DatePickerDialog.OnDateSetListener
                        { _, year, monthOfYear, dayOfMonth ->
                            val calendar = Calendar.getInstance()
                            // As for the start, the time of day of the existing end is kept.
                            calendar.timeInMillis = endDate
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                            calendar.set(Calendar.MONTH, monthOfYear)
                            calendar.set(Calendar.YEAR, year)
                            endDate = calendar.timeInMillis
                            setupEndDate()
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH))
                datePickerDialog.setCancelable(false)
                // The end must fall at least one day after the start.
                datePickerDialog.datePicker.minDate = startDate + TimeUnit.DAYS.toMillis(1L)
                datePickerDialog.show()
            }
        }

        // Labels show the default dates until the presenter supplies real ones.
        setupStartDate()
        setupEndDate()

        // A permanent redirect needs no date range, so both date buttons are disabled while it is
        // checked.
        chk_forward_redirect_always.setOnCheckedChangeListener { _, isChecked ->
            btn_forward_start_date.isEnabled = !isChecked
            btn_forward_end_date.isEnabled = !isChecked
        }

        // Only the checkbox and the phone field are toggled here; the date buttons are gated by
        // the isChecked test in their click listeners instead.
        sw_forward_active.setOnCheckedChangeListener { _, isChecked ->
            chk_forward_redirect_always.isEnabled = isChecked
            et_forward_phone.isEnabled = isChecked
        }

        // Called last so that when the presenter fills the form, setting the switch and checkbox
        // already triggers the listeners above.
        presenter.onCreate()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun setupStartDate() {
        btn_forward_start_date.text = Strings.parseMediumDate(startDate)
    }

    private fun setupEndDate() {
        btn_forward_end_date.text = Strings.parseMediumDate(endDate)
    }

    /**
     * Gives the presenter the application context rather than the activity.
     */
    override fun mvpContext(): Context {
        return applicationContext
    }

    override val inputIsRedirectEnabled: Boolean get() {
        return sw_forward_active.isChecked
    }

    override val inputIsRedirectPermanent: Boolean get() {
        return chk_forward_redirect_always.isChecked
    }

    override val inputPhone: String get() {
        return et_forward_phone.text.toString()
    }

    /**
     * Raw milliseconds, not the formatted label text.
     */
    override val inputStartDate: Long get() {
        return startDate
    }

    override val inputEndDate: Long get() {
        return endDate
    }

    override fun setInputCountry(country: BeanCountry) {
        btn_forward_country.text = country.iD_Prefijo
    }

    override fun setInputRedirectConfig(output: OutputGetRedirect) {
        // Changing the switch here fires its listener, which re-enables the checkbox and phone
        // field when the redirect is active.
        sw_forward_active.isChecked = output.isRedirectActive
        if (!output.isRedirectActive)
            chk_forward_redirect_always.isEnabled = false
        // An inactive configuration shows the permanent box as checked and disabled, so the date
        // buttons are disabled as well through the checkbox listener.
        chk_forward_redirect_always.isChecked =
                if (output.isRedirectActive) output.isRedirectPermanent else true
        et_forward_phone.setText(output.phone)
        if (output.isRedirectActive) {
            // Server dates are used only for an active redirect; an inactive one falls back to the
            // now-plus-one-day default.
            startDate = AppUtil.getTimeInLongFromString(output.startDate)
            endDate = AppUtil.getTimeInLongFromString(output.endDate)
        } else {
            startDate = TimeUtil.now()
            endDate = startDate + TimeUnit.DAYS.toMillis(1)
        }
        setupStartDate()
        setupEndDate()
    }

    override fun indicatorGetConfigRedirect(): String {
        return getString(R.string.indicator_get_forwarding)
    }

    override fun indicatorSetConfigRedirect(): String {
        return getString(R.string.indicator_set_forwarding)
    }

    /**
     * Every error variant ends in a short error toast; only the server variant shows the caller's
     * text instead of a string resource.
     */
    override fun showErrorNoInternet() {
        showErrorGeneric(getString(R.string.error_no_internet))
    }

    override fun showErrorIncorrectNumber() {
        showErrorGeneric(getString(R.string.incorrect_number))
    }

    override fun showErrorRedirectToExtension() {
        showErrorGeneric(getString(R.string.msj_redireccionar_existe))
    }

    override fun showErrorExtensionIncorrect() {
        showErrorGeneric(getString(R.string.msj_redireccionar_invalido))
    }

    override fun showErrorServer(text: String) {
        showErrorGeneric(text)
    }

    private fun showErrorGeneric(message: String) {
        Toasty.error(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each show request builds a fresh indeterminate, non-cancelable dialog and stores it in
     * progressDialog.
     */
    override fun showLoading(wantVisible: Boolean, text: String) {
        if (wantVisible) {
            progressDialog = ProgressDialog(this)
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
            progressDialog?.setMessage(text)
            progressDialog?.show()
        } else {
            // Hiding dismisses and clears the stored dialog only if it is currently showing.
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                    progressDialog = null
                }
            }
        }
    }

    override fun showSuccessRedirectEnabled() {
        showSuccessGeneric(getString(R.string.msj_redireccionar_exito))
    }

    override fun showSuccessRedirectDisabled() {
        showSuccessGeneric(getString(R.string.msj_redireccionar_desactivado))
    }

    /**
     * Success messages use the same short toast as errors, in the success style.
     */
    private fun showSuccessGeneric(message: String) {
        Toasty.success(this, message, Toast.LENGTH_SHORT).show()
    }

}
