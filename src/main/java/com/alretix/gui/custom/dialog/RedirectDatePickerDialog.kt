/*
 * Wraps a DatePickerDialog that opens on today's date, applies a minimum date chosen by the
 * fragment arguments, and reports the picked date as epoch milliseconds through a callback.
 * Arguments must be set before the dialog is created, and setDateCallback must be called before a
 * date is confirmed.
 */
package com.alretix.gui.custom.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.alretix.core.utility.Callback
import java.util.Calendar

class RedirectDatePickerDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private lateinit var callback: Callback<Long>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendario = Calendar.getInstance()
        val year = calendario.get(Calendar.YEAR)
        val month = calendario.get(Calendar.MONTH)
        val dia = calendario.get(Calendar.DAY_OF_MONTH)

        val dialogoInicio: DatePickerDialog =
                DatePickerDialog(context!!, this, year, month, dia)
        dialogoInicio.setTitle("")
        val picker = dialogoInicio.datePicker
        setupData(calendario, picker, arguments!!)
        dialogoInicio.setTitle("")
        return dialogoInicio
    }

    /**
     * Type 0 limits the picker to the current moment, type 1 uses the stored value extra as the
     * minimum, and any other type sets no limit. A missing type reads as 0.
     */
    private fun setupData(cal: Calendar, picker: DatePicker, datos: Bundle) {
        val tipo: Int = datos.getInt("extra.alretix.REDIRECCIONAR_FECHA_TIPO")
        when (tipo) {
            0 -> picker.minDate = cal.timeInMillis
            1 -> picker.minDate = datos.getLong("extra.alretix.REDIRECCIONAR_FECHA_VALOR")
            else -> {}
        }
    }

    /**
     * Only the date fields are replaced, so the hour and minute are those of the moment of
     * confirmation. For example, picking month 2 (March, zero-based), day 5 at 14:30 gives the
     * milliseconds for 5 March at 14:30 local time.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar: Calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthOfYear)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        callback.done(calendar.timeInMillis)
    }

    fun setDateCallback(eventoRedireccionarFecha: Callback<Long>) {
        this.callback = eventoRedireccionarFecha
    }
}
