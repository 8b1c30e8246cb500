/*
 * Fetches the user's invitation code through LogicAlreTix and lets the user share it as plain
 * text. The logic object is obtained in onCreate, and the views are bound in onViewCreated.
 * onStart then requests the code while the code view is still invisible. The request callback
 * hides the spinner, then either fills in the code and a remaining-count description or shows an
 * error toast. Sharing works only after the code view has been made visible.
 */
package com.alretix.gui.custom.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.util.Pair
import androidx.fragment.app.DialogFragment

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.salidas.OutputGetInvitationCode
import com.alretix.core.utility.Callback
import com.alretix.gui.R

import es.dmoral.toasty.Toasty

class ShareDialog : DialogFragment() {

    /**
     * Obtained in onCreate from the fragment's context and used only by setupData.
     */
    private lateinit var logic: LogicAlreTix
    private lateinit var invitationCodeTv: AppCompatTextView
    private lateinit var descriptionTv: AppCompatTextView
    private lateinit var loadingPbar: ProgressBar

    /*
    @ Overwrite
    */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logic = Logic.get(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_compartir, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        invitationCodeTv = view.findViewById(R.id.tv_dialog_compartir_codigo)
        descriptionTv = view.findViewById(R.id.tv_dialog_compartir_descripcion)
        loadingPbar = view.findViewById(R.id.progress_dialog_compartir)

        val closeBtn = view.findViewById<ImageButton>(R.id.imgb_dialog_compartir_cerrar)
        closeBtn.setOnClickListener { dismiss() }

        val shareBtn = view.findViewById<AppCompatButton>(R.id.btn_dialog_compartir_compartir)
        shareBtn.setOnClickListener { shareInvitationCode() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touches outside the dialog window do not dismiss it.
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onStart() {
        // onStart can run more than once. setInvitationCode makes the code view VISIBLE, so after
        // a successful load, later starts skip the request; after a failed load, the next start
        // asks again.
        super.onStart()

        // Get the invitation code to show
        if (invitationCodeTv.visibility == View.INVISIBLE) setupData()
    }

    /*
    @private methods
     */

    private fun shareInvitationCode() {
        // The code view stays hidden until a code has arrived, and until then the share button
        // does nothing.
        if (invitationCodeTv.visibility == View.VISIBLE) {
            val firstHalf = getString(R.string.compartir_texto_parte_uno)
            val secondHalf = getString(R.string.compartir_texto_parte_dos)
            val playStoreLink = "https://play.google.com/store/apps/details?id=com.alretix.gui"
            // Joins the first text part, the code, the second text part and the store address with
            // single spaces.
            val message = "$firstHalf ${invitationCodeTv.text} $secondHalf $playStoreLink"

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, message)
                type = "text/plain"
            }

            // A chooser lets the user pick the receiving app on every share.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.action_compartir)))
        }
    }

    private fun setupData() {
        logic.getInvitationCode(object: Callback<Pair<String, OutputGetInvitationCode>> {
            override fun done(pair: Pair<String, OutputGetInvitationCode>) {
                // Hide the loading spinner
                loadingPbar.visibility = View.GONE

                // pair.first holds an error message. When it is empty the request succeeded, and
                // pair.second carries codigo and numero.
                if (pair.first!!.isEmpty()) {
                    // Format description text
                    setInvitationCode(pair.second!!.codigo, pair.second!!.numero.toInt())
                } else
                    context?.let {
                        // The fragment may have lost its context before the callback arrives, so
                        // the toast is shown only while a context is available.
                        Toasty.error(it, pair.first!!, Toast.LENGTH_SHORT).show()
                    }
            }
        })
    }

    private fun setInvitationCode(user: String, cantidad: Int) {
        // getString throws when the fragment is no longer attached. The exception is printed, and
        // the views stay unchanged.
        try {
            val descText1 = getString(R.string.usuarios_restantes_ganar_saldo_inicio)
            // A count of 1 uses the singular ending and any other count the plural one; for
            // example, 3 gives the start text, then "3", then the plural ending.
            val descText2 = getString(if (cantidad == 1) R.string.usuarios_restantes_ganar_saldo_fin_singular else R.string.usuarios_restantes_ganar_saldo_fin_plural)

            val description = "$descText1 $cantidad $descText2"

            invitationCodeTv.text = user
            invitationCodeTv.visibility = View.VISIBLE
            descriptionTv.text = description
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
