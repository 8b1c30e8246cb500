/*
 * Shows a dialog without a title bar that lists the installed app's version name, the Android
 * release and API level, and the device maker and model. onCreateView inflates the layout, binds
 * the three text views, fills them through setupData, and then wires the single button. A short
 * press only closes the dialog. A long press first reports true through
 * callbackOpenExperimentalOptions, if the host has set it, and then closes the dialog.
 */
package com.alretix.gui.fragment

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.util.Strings

class AppInfoDialogFragment : DialogFragment() {
    // *********************************************************************************************
    // ** FIELDS ***********************************************************************************
    // *********************************************************************************************
    private lateinit var deviceModelTv: AppCompatTextView
    private lateinit var appVersionTv: AppCompatTextView
    private lateinit var osVersionTv: AppCompatTextView

    /**
     * Assigned by the host before the dialog is shown; while null, a long press only dismisses,
     * and when set it only ever receives true.
     */
    var callbackOpenExperimentalOptions: Callback<Boolean>? = null
    // *********************************************************************************************
    // ** ANDROID LIFECYCLE ************************************************************************
    // *********************************************************************************************
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_app_info, container, false)

        // The three views must be bound before setupData runs, because it writes straight into
        // them.
        deviceModelTv = view.findViewById(R.id.tv_device_model)
        appVersionTv = view.findViewById(R.id.tv_label_version_app_answer)
        osVersionTv = view.findViewById(R.id.tv_label_version_os_answer)
        setupData()

        val sendTestingBt = view.findViewById<AppCompatButton>(R.id.bt_send_testing)
        sendTestingBt.setOnClickListener { dismiss() }
        sendTestingBt.setOnLongClickListener {
            callbackOpenExperimentalOptions?.done(true)
            dismiss()
            // Returning true consumes the long press, so the short-click listener does not also
            // fire for the same touch.
            true
        }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The feature request comes before the framework places the fragment's view into the
        // dialog, since window features cannot be requested once content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    // *********************************************************************************************
    // ** PRIVATE **********************************************************************************
    // *********************************************************************************************
    private fun setupData() {
        // All three text assignments come after every lookup, so any exception (for example the
        // package lookup throwing) leaves every view with its layout default and no partial data.
        try {
            val appVersionName = requireContext().packageManager
                .getPackageInfo(requireContext().packageName, 0).versionName
            val appVersionAndBrand = if ("RELEASE" == "RELEASE") {
                appVersionName
            } else {
                "(RELEASE) " + appVersionName
            }

            val androidVersion = Build.VERSION.RELEASE
            val androidVersionNumber = Build.VERSION.SDK_INT
            val brand: String = Build.MANUFACTURER
            val model: String = Build.MODEL
            // startsWith is case-sensitive: brand "samsung" with model "Samsung X1" does not
            // match, so the result becomes Strings.capitalize("samsung") followed by " Samsung
            // X1".
            val brandAndModel = if (model.startsWith(brand)) {
                Strings.capitalize(model)
            } else {
                Strings.capitalize(brand) + " " + model
            }

            appVersionTv.text = appVersionAndBrand
            // For example, release "13" on API level 33 gives "Android 13 (33)".
            osVersionTv.text = ("Android $androidVersion ($androidVersionNumber)")
            deviceModelTv.text = brandAndModel
        } catch (e: Exception) {}
    }
}
