/*
 * Shows a dialog where the user picks a top-up amount on a seven-tick range bar and confirms it.
 * Moving the pin calls pintarPrecio, which updates the dollar label and the stored monto. The OK
 * button passes monto to the callback given to with, and the cancel button closes the dialog
 * without calling it. Instances must be built through with, because callbackConfirm is assigned
 * nowhere else.
 */
package com.alretix.gui.custom.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.appyvet.materialrangebar.RangeBar
import com.alretix.core.utility.Callback
import com.alretix.gui.R

class ChooseAmountDialogFragment : DialogFragment() {

    private lateinit var callbackConfirm: Callback<Double>
    private lateinit var tvPrecio: AppCompatTextView
    private lateinit var rgbRecargas: RangeBar

    /**
     * Stays 0.0 until the range bar's text listener first runs, so confirming before that sends
     * 0.0 to the callback.
     */
    private var monto = 0.0

    /**
     * Pin labels indexed by tick. All three arrays are read with the same tick index, so they must
     * keep one entry per tick, in the same order.
     */
    private val preciosEtiqueta = arrayOf("R1", "R3", "R5", "R10", "R20", "R50", "R100")

    private val preciosEtiquetaDolares = arrayOf("$1", "$3", "$5", "$10", "$20", "$50", "$100")

    private val preciosValor = intArrayOf(1, 3, 5, 10, 20, 50, 100)

    companion object {

        @JvmStatic
        fun with(callbackConfirm: Callback<Double>): ChooseAmountDialogFragment {

            return ChooseAmountDialogFragment().apply { this.callbackConfirm = callbackConfirm }

        }

    }

    // The dialog's content is set before onViewCreated, so the window feature is requested here.
    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog =
        super.onCreateDialog(savedInstanceState).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View = inflater.inflate(R.layout.dialogo_comprar_saldo, container)

    override fun onViewCreated(

        view: View,
        savedInstanceState: Bundle?

    ) {

        super.onViewCreated(view, savedInstanceState)

        tvPrecio = view.findViewById(R.id.tv_saldo_visor)

        rgbRecargas = view.findViewById(R.id.rgb_recargas)

        with(view) {

            this.findViewById<View>(R.id.bt_ok).setOnClickListener {

                callbackConfirm.done(monto)

                dialog?.cancel()

            }

            this.findViewById<View>(R.id.bt_cancel).setOnClickListener {

                dialog?.dismiss()

            }

        }

        configuracionDialogo()

        configuracionRangeBar()

    }

    private fun configuracionRangeBar() {

        configuracionInicioRangeBar()

        rgbRecargas.setPinTextListener(RangeBar.OnRangeBarTextListener { _, tickIndex ->

            pintarPrecio(tickIndex)

            // The listener's return value is the text drawn on the pin. For tick index 3 the pin
            // shows R10, the label shows $10 and monto becomes 10.0.
            preciosEtiqueta[tickIndex]

        })

    }

    private fun pintarPrecio(tickIndex: Int) {

        tvPrecio.text = preciosEtiquetaDolares[tickIndex]

        monto = preciosValor[tickIndex].toDouble()

    }

    private fun configuracionInicioRangeBar() {

        rgbRecargas.apply {

            // Ticks 1 to 7 give tick indices 0 to 6, which match the seven entries of each array.
            tickStart = 1f

            tickEnd = 7f

            setSeekPinByIndex(1)

        }

    }

    private fun configuracionDialogo() {

        // Tapping outside no longer closes the dialog, so it closes through its buttons.
        dialog?.setCanceledOnTouchOutside(false)


    }

}
