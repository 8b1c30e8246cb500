/*
 * Collects a phone number, a message and an optional scheduled send time on one screen, and hands
 * the sending to a presenter that reads them back through the SmsContract.View properties.
 * onCreate reads the phone extra, sets the schedule time to the current time, binds the views,
 * wires the listeners, fills the controls and builds the presenter last. The date and time pickers
 * each rewrite part of the shared currentTime, which inputDate returns. The presenter answers
 * through the error, loading, success and navigateHome callbacks, and the result code set there
 * reaches the caller when the screen closes.
 */
package com.alretix.gui.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.alretix.core.contract.SmsContract
import com.alretix.gui.R
import com.alretix.util.TimeUtil

import es.dmoral.toasty.Toasty

import java.util.Calendar

class SMSActivity : AppCompatActivity(), SmsContract.View {

    private lateinit var phoneEt: TextInputEditText
    private lateinit var messageEt: TextInputEditText
    private lateinit var scheduleSwitch: SwitchCompat
    private lateinit var dateBtn: AppCompatButton
    private lateinit var hourBtn: AppCompatButton
    private lateinit var sendFab: FloatingActionButton

    private var dialog: ProgressDialog? = null
    private var phone:String? = null
    /**
     * Chosen send time in epoch milliseconds, shared by both pickers and by inputDate; the date
     * picker changes only its date and the time picker only its hour and minute.
     */
    private var currentTime:Long = 0

    /**
     * Result code handed to setResult on back; it stays 0, which is RESULT_CANCELED, unless
     * navigateHome sets RESULT_OK.
     */
    private var operationResult:Int = 0

    private lateinit var presenter:SmsContract.Presenter

    override fun mvpContext(): Context = applicationContext

    companion object {
        const val EXTRA_PHONE = "smsActivity_extraPhone"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms)

        setupExtraData()
        // Must come before setupData, which writes the date and hour button texts from this value.
        currentTime = TimeUtil.now()
        setupToolbar()
        setupViews()
        setupActions()
        // Runs after setupViews because it writes into the bound views.
        setupData()

        // The send listener only reads presenter when clicked, so building it after setupActions
        // works because no click arrives before onCreate returns.
        presenter = SmsContract.Presenter(this)
    }

    /**
     * Mantiene los datos del telefono enviado por otra activity
     */
    private fun setupExtraData(){
        phone = intent.getStringExtra(EXTRA_PHONE)
    }

    /**
     * Define los valores de los controles cargados en pantalla
     */
    private fun setupData(){
        phoneEt.setText(phone)
        dateBtn.text = TimeUtil.textButtonDateTime(currentTime, true)
        hourBtn.text = TimeUtil.textButtonDateTime(currentTime, false)
        // Only the tint is changed here; the buttons stay clickable, and the switch check in their
        // listeners decides whether a picker opens.
        setupDateTimeEnabled(false)
    }

    /**
     * Define las acciones de los botones principales.
     */
    private fun setupActions(){
        sendFab.setOnClickListener{
            presenter.actionSend()
        }

        scheduleSwitch.setOnCheckedChangeListener { _, isChecked ->
            setupDateTimeEnabled(isChecked)
        }

        dateBtn.setOnClickListener {
            if (scheduleSwitch.isChecked) showDialogDate()
        }

        hourBtn.setOnClickListener {
            if (scheduleSwitch.isChecked) showDialogHour()
        }
    }

    /**
     * Genera la referencia a los controles en pantalla.
     */
    private fun setupViews(){
        phoneEt = findViewById(R.id.et_sms_phone)
        messageEt = findViewById(R.id.et_sms_message)
        scheduleSwitch = findViewById(R.id.switch_sms_schedule)
        dateBtn = findViewById(R.id.btn_sms_date)
        hourBtn = findViewById(R.id.btn_sms_hour)
        sendFab = findViewById(R.id.fab_sms_send)
    }

    /**
     * Define el toolbar y su respectiva acción.
     */
    private fun setupToolbar(){
        setSupportActionBar(findViewById<Toolbar>(com.braintreepayments.api.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Muestra el diálogo para seleccionar la hora a enviar el SMS
     */
    private fun showDialogHour() {
        val calendar = Calendar.getInstance()
        // The picker opens at the hour and minute already held in currentTime.
        calendar!!.timeInMillis = currentTime
        val dialogTime = TimePickerDialog(this,
                TimePickerDialog.OnTimeSetListener { timePicker, i, i1 ->
                    val tempCalendar = Calendar.getInstance()
                    // Starts from currentTime so the day and seconds are kept; for example a time
                    // of 14:05 with 09:30 picked becomes 09:30 on the same day.
                    tempCalendar.timeInMillis = currentTime
                    tempCalendar.set(Calendar.HOUR_OF_DAY, i)
                    tempCalendar.set(Calendar.MINUTE, i1)
                    currentTime = tempCalendar.timeInMillis
                    hourBtn.text = TimeUtil.textButtonDateTime(currentTime, false)
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true)

        // Not cancelable, so touching outside or pressing back does not close it; only its own
        // buttons do.
        dialogTime!!.setCancelable(false)
        dialogTime!!.show()
    }

    /**
     * Muestra el diálogo para seleccionar la fecha a enviar el SMS
     */
    private fun showDialogDate() {
        val calendar = Calendar.getInstance()
        calendar!!.timeInMillis = currentTime
        val dialogDate = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { datePicker, i, i1, i2 ->
                    val tempCalendar = Calendar.getInstance()
                    // Starts from currentTime so the hour and minute survive a date change; the
                    // month from the picker is zero-based, as Calendar.MONTH expects.
                    tempCalendar.timeInMillis = currentTime
                    tempCalendar.set(Calendar.DAY_OF_MONTH, i2)
                    tempCalendar.set(Calendar.MONTH, i1)
                    tempCalendar.set(Calendar.YEAR, i)
                    currentTime = tempCalendar.timeInMillis
                    dateBtn.text = TimeUtil.textButtonDateTime(currentTime, true)
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))

        dialogDate!!.setCancelable(false)
        // Days before today cannot be picked; the time picker sets no such limit on hours.
        dialogDate!!.datePicker.minDate = TimeUtil.now()
        dialogDate!!.show()
    }

    /**
     * Configura el color de fondo (tinte) de los botones fecha y hora
     * dependiendo de si está habilitado el selector de fecha programada.
     */
    private fun setupDateTimeEnabled(enabled: Boolean) {
        // Both states get the same color, accent when enabled and gray otherwise, so pressing does
        // not change the tint.
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(ContextCompat.getColor(this, if (enabled) R.color.colorAccent else android.R.color.darker_gray), ContextCompat.getColor(this, if (!enabled) android.R.color.darker_gray else R.color.colorAccent))
        dateBtn.supportBackgroundTintList = ColorStateList(states, colors)
        hourBtn.supportBackgroundTintList = ColorStateList(states, colors)
    }

    /**
     * Define la acción que debe realizar el dispositivo de android
     * cuando el botón de regresar es presionado.
     */
    override fun onBackPressed() {
        // The result must be set before super closes the screen, or the caller would not receive
        // it.
        setResult(operationResult)
        super.onBackPressed()
    }

    private fun showError(text:String){
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        if (id == android.R.id.home)
            // The toolbar up arrow goes through onBackPressed so the result code is set the same
            // way as for the back button.
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun errorNoInternet() {
        showError(getString(R.string.error_no_internet))
    }

    override fun errorNoPhone() {
        showError(getString(R.string.msj_error_falta_telefono))
    }

    override fun errorNoMessage() {
        showError(getString(R.string.msj_error_falta_mensaje))
    }

    override fun errorServer(text: String) {
        showError(text)
    }

    override val inputPhone: String get() {
        // Trims the ends and removes every '+', so " +521234 " becomes "521234"; inner spaces are
        // kept.
        return phoneEt.text.toString().trim().replace("+","")
    }

    override val inputMessage: String get() {
        return messageEt.text.toString()
    }

    override val inputIsScheduled: Boolean get() {
        return scheduleSwitch.isChecked
    }

    override val inputDate: Long get() {
        return currentTime
    }

    override fun loading(wantVisible: Boolean) {
        if (wantVisible) {
            // A new dialog is created on each show; a hide call does nothing unless one is
            // showing, and it clears the reference afterwards.
            this.dialog = ProgressDialog(this)
            dialog?.setTitle(R.string.app_name)
            dialog?.setMessage(getString(R.string.msj_enviando_sms))
            dialog?.isIndeterminate = true
            dialog?.setCancelable(false)
            dialog?.show()
        } else if (dialog?.isShowing == true) {
            dialog?.dismiss()
            this.dialog = null
        }
    }

    override fun navigateHome() {
        // Marks success for the caller, then closes the screen through onBackPressed, which passes
        // this code.
        operationResult = Activity.RESULT_OK
        onBackPressed()
    }

    /**
     * Clears the form and turns scheduling off, but currentTime is not reset, so the date and hour
     * buttons keep the last chosen values.
     */
    override fun successSendSMS() {
        phoneEt.setText("")
        messageEt.setText("")

        scheduleSwitch.isChecked = false
        setupDateTimeEnabled(false)

        Toasty.success(this, getString(R.string.msj_enviar_sms), Toast.LENGTH_SHORT).show()
    }

}
