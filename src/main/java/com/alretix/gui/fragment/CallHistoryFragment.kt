/*
 * Hosts the call history screen: a vertical RecyclerView with divider lines, plus an empty-state
 * image and text that are always shown or hidden together. The activity captured in onAttach
 * serves as the context for the logic instance, the list's layout manager and decoration, the
 * toasts and the dialogs. The host pushes local broadcasts in through passBroadcastIntent, and
 * only the new-call-history action reloads the data. Dialing back goes through callAudio, which
 * requires SIP to be configured, or callVideo, which waits for the logic layer's callback before
 * opening the video screen. Clearing the history needs confirmation in a dialog.
 */
package com.alretix.gui.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.BeanLlamada
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator

import es.dmoral.toasty.Toasty

class CallHistoryFragment : Fragment() {
    // *********************************************************************************************
    // ** FIELDS ***********************************************************************************
    // *********************************************************************************************
    private lateinit var callsRv: RecyclerView
    private lateinit var noElementsIv: AppCompatImageView
    private lateinit var noElementsTv: AppCompatTextView

    /**
     * Stays null until onCreate fetches it with the attached activity.
     */
    private var logic: LogicAlreTix? = null
    /**
     * Set only when the attached context is an Activity, and never reset afterwards, so the
     * methods that force it with !! need the fragment to have been attached to one.
     */
    private var mvpActivity: FragmentActivity? = null


    // *********************************************************************************************
    // ** PUBLIC ***********************************************************************************
    // *********************************************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach always runs before onCreate, so mvpActivity is already set here when the host
        // is an Activity; otherwise Logic.get receives null.
        logic = Logic.get(mvpActivity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            mvpActivity = context as FragmentActivity
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_call_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is configured and the empty-state views are bound before setupData is called,
        // so it can rely on all of them.
        callsRv = view.findViewById(R.id.rv_calls)
        callsRv.layoutManager = LinearLayoutManager(
            mvpActivity, LinearLayoutManager.VERTICAL,
            false
        )
        callsRv.addItemDecoration(
            DividerItemDecoration(mvpActivity, DividerItemDecoration.VERTICAL)
        )
        noElementsIv = view.findViewById(R.id.iv_no_elements)
        noElementsTv = view.findViewById(R.id.tv_no_elements)
        setupData()
    }

    fun passBroadcastIntent(intent: Intent) {
        // A missing action becomes "", which lets the single check below reject both a missing
        // action and missing extras.
        val action = intent.action ?: ""
        val extras = intent.extras

        // A history broadcast that carries no extras is ignored as well, not only unrelated
        // actions.
        if (!(action.isNotEmpty() && extras != null)) {
            return
        }

        // Any other action that has extras is silently ignored.
        if (action == "com.alretix.gui.ACTION_LOCAL_NEW_CALL_HISTORY") {
            setupData()
        }
    }

    fun showError(text: String) {
        // Does nothing while no activity is attached, so it can be called at any time without a
        // context.
        if (mvpActivity != null) {
            Toasty.error(mvpActivity!!, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun showSuccess(text: String) {
        if (mvpActivity != null) {
            Toasty.success(mvpActivity!!, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the confirm button runs deleteAllCalls; both buttons close the dialog, and tapping
     * outside cancels it without deleting anything.
     */
    fun askClearHistory() {
        AlertDialog.Builder(mvpActivity!!).setMessage(R.string.message_delete_call_history)
            .setPositiveButton(R.string.action_confirm) { dialog: DialogInterface, _ ->
                deleteAllCalls()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.action_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    // *********************************************************************************************
    // ** PRIVATE **********************************************************************************
    // *********************************************************************************************
    private fun setupData() {
    }

    private fun showNoElements(wantVisible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden empty-state views take no space in the layout.
        val visibility = if (wantVisible) View.VISIBLE else View.GONE
        noElementsIv.visibility = visibility
        noElementsTv.visibility = visibility
    }

    private fun deleteAllCalls() {
    }

    private fun clickCall(call: BeanLlamada, position: Int) {
        AlertDialog.Builder(mvpActivity!!).setTitle(R.string.app_name)
            .setMessage(R.string.dialog_select_option)
            .setPositiveButton(R.string.texto_llamar, { dialog, _ ->
                val nroOrigen = call.nro_Origen ?: ""
                val nroDestino = call.nro_Destino ?: ""
                when (call.tipo_Llamada) {
                    "9" -> callAudio(nroOrigen, nroOrigen)
                    "8" -> callAudio(nroDestino, nroDestino)
                    "10" -> callAudio(nroOrigen, nroOrigen)
                    "13" -> callVideo(nroOrigen, nroOrigen)
                    "12" -> callVideo(nroDestino, nroDestino)
                    "11" -> callVideo(nroOrigen, nroOrigen)
                }
                dialog.dismiss()
            })
            .setNegativeButton(R.string.texto_eliminar, { dialog, _ ->
                deleteCall(call, position)
                dialog.dismiss()
            }).setNeutralButton(R.string.action_cancel, { dialog, _ ->
                dialog.dismiss()
            }).setCancelable(false)
            .show()
    }

    private fun deleteCall(call: BeanLlamada, position: Int) {
    }

    private fun callAudio(number: String, name: String) {
        // Both conditions share one else branch, so an empty number also shows the
        // no-SIP-configured error. The same string is passed as both number and user name, and the
        // call is always marked as outgoing.
        if (logic!!.isSipConfigured(mvpActivity!!) && number.isNotEmpty()) {
            val intent = Navigator
                .activityAudioCallIntent(mvpActivity!!, false)
                .number(number)
                .userName(name)
                .isIncoming(false)
                .build()
            mvpActivity!!.startActivity(intent)
        } else {
            showError(getString(R.string.error_no_sip_configured))
        }
    }

    private fun callVideo(number: String, name: String) {
        // Unlike callAudio, an empty number or missing logic does nothing at all, with no error
        // shown.
        if (number.isNotEmpty() && logic != null) {
           logic!!.launchCallIncoming(1, number, object : Callback<String> {
                override fun done(result: String) {
                    // The video screen opens only when the callback reports an empty string; any
                    // non-empty result is dropped silently.
                    if (result.isEmpty()) {
                        val intent = Navigator
                            .activityVideoCallIntent(mvpActivity!!)
                            .setInputData(number, false)
                            .build()
                        mvpActivity!!.startActivity(intent)
                    }
                }
            })
        }
    }
}
