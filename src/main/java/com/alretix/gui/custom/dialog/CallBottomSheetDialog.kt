/*
 * Bottom sheet dialog that shows a DTMF dial pad. setupDialog inflates the layout and attaches a
 * state callback to the sheet's BottomSheetBehavior. onActivityCreated then registers this
 * fragment as the pad's listener, so each tapped key is forwarded to the DTMF callback. When the
 * sheet is swiped hidden, it dismisses itself and reports that state to the status callback. Both
 * callbacks are lateinit and must be set before a key press or a hide reaches them.
 */
package com.alretix.gui.custom.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.widget.DialPadView

internal class CallBottomSheetDialog : BottomSheetDialogFragment(), DialPadView.DtmfClickListener {

    private lateinit var dtmfDialPadV: DialPadView
    private lateinit var dtmfCallback: Callback<CharSequence>
    private lateinit var statusCallback: Callback<Int>

    override fun onStart() {
        super.onStart()

        // Stretches the window to full width once it exists after super.onStart, while the height
        // wraps the content.
        if (null != dialog && dialog!!.window != null)
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    @SuppressLint("PrivateResource", "RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.bottom_sheet_call, null)
        dtmfDialPadV = contentView.findViewById<DialPadView>(R.id.call_dtmf_dial_pad_view)
        dialog.setContentView(contentView)
        // After setContentView, the content's parent must carry CoordinatorLayout.LayoutParams for
        // this cast to hold, and its behavior is the sheet's.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // dtmfDialPadV is assigned in setupDialog, so this registration relies on that having
        // already run.
        dtmfDialPadV.setDtmfClickListener(this)
    }

    override fun onDtmf(dtmf: CharSequence) {
        dtmfCallback.done(dtmf)
    }

    fun setDtmfCallback(dtmfCallback: Callback<CharSequence>) {
        this.dtmfCallback = dtmfCallback
    }

    fun setStatusCallback(statusCallback: Callback<Int>) {
        this.statusCallback = statusCallback;
    }

    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                this@CallBottomSheetDialog.dismiss()
                statusCallback.done(newState)
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

}
