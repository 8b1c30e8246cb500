/*
 * Builds the settings screen from an XML preference resource and binds each entry either to a
 * stored value or to an action. The ringtone, chat style and night mode lists are preselected from
 * values read through getLogic, and their change listeners turn the chosen entry values back into
 * stored codes. Other entries open browser pages, a multi-choice dialog or an app-info dialog. The
 * Wi-Fi auto-download choice is kept in SettingsPreference as a comma-separated string:
 * uiDialogAutoDownloadWifi reads it to pre-check options, and each tap goes through
 * processDataAutoDownloadWifiClick, which re-reads, edits and writes it.
 */
package com.alretix.gui.fragment

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.files.GenericFileManager
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.activity.ExperimentalOptionsActivity
import com.alretix.gui.utility.Navigator
import com.alretix.util.Strings

/**
 * Fragment que gerencia as configurações do app
 *
 *
 * Do not use {@link #SettingsFragment} directly.
 * Please, use {@link #newInstance()} factory method to get this instance.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * newInstance sets this. When the fragment is created any other way it stays null until
     * getLogic fills it on first use.
     */
    private var logic: LogicAlreTix? = null
    private lateinit var callback: Callback<Int>

    /**
     * findPreference returns null for a key missing from the XML, so every preference below is
     * used only through safe calls.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_app, rootKey)
        //Ringtone
        val settingRingtone =
            preferenceManager.findPreference<ListPreference>("setting_general_ringtone")
        // Stored codes "1", "2" and "3" map to list indices 0 to 2. Any other stored value selects
        // index 0.
        val ringtoneValue = getLogic().settingRingtone
        settingRingtone?.setValueIndex(
            when (ringtoneValue) {
                "1" -> 0
                "2" -> 1
                "3" -> 2
                else -> 0
            }
        )
        // Maps the entry value back to a code, so "vibrate" becomes "2", and unknown values fall
        // back to "1". Returning true lets the ListPreference keep the new entry as well.
        settingRingtone?.setOnPreferenceChangeListener { _, newValue ->
            val value = when (newValue.toString()) {
                "sound" -> "1"
                "vibrate" -> "2"
                "nosound" -> "3"
                else -> "1"
            }
            getLogic().settingRingtone = value
            return@setOnPreferenceChangeListener true
        }

        //Upgrade
        val settingUpgrade =
            preferenceManager.findPreference<Preference>("setting_general_upgrade")
        settingUpgrade?.setOnPreferenceClickListener {
            val intent = Navigator.intentOpenBrowser(requireContext(), "https://goo.gl/Z15C5M")
            requireContext().startActivity(intent)
            return@setOnPreferenceClickListener true
        }

        //Data auto download in wifi
        val settingDataAutoDownloadWifi =
            preferenceManager.findPreference<Preference>("setting_data_auto_download_wifi")
        // Returning true marks the click as handled. The dialog's item listener saves the choice,
        // not this preference.
        settingDataAutoDownloadWifi?.setOnPreferenceClickListener {
            uiDialogAutoDownloadWifi()
            return@setOnPreferenceClickListener true
        }

        //Chat style
        val settingChatStyle =
            preferenceManager.findPreference<ListPreference>("setting_ui_chat_style")
        val chatStyleValue = getLogic().settingChatStyle
        // A stored 1 selects index 0, and any other number, such as 2 or 0, selects index 1.
        settingChatStyle?.setValueIndex(if (chatStyleValue == 1) 0 else 1)
        settingChatStyle?.setOnPreferenceChangeListener { _, newValue ->
            val value = newValue.toString()
            // "inbox" is stored as 1 and every other entry value as 2, matching the index mapping
            // above.
            getLogic().settingChatStyle =
                if (value == "inbox") 1 else 2
            return@setOnPreferenceChangeListener true
        }

        //Night mode
        val settingNightMode =
            preferenceManager.findPreference<ListPreference>("setting_ui_night_mode")
        val nightModeValue = getLogic().settingNightMode
        // A stored 2 selects the first entry. Anything else, including 3, selects the second.
        settingNightMode?.setValueIndex(if (nightModeValue == 2) 0 else 1)
        settingNightMode?.setOnPreferenceChangeListener { _, newValue ->
            val settingValue = if (newValue.toString() == "yes") 2 else 3
            getLogic().settingNightMode = settingValue
            // Applies the theme at once, so the change shows without leaving the screen. A stored
            // 2 means night mode on and 3 means off.
            AppCompatDelegate.setDefaultNightMode(
                if (settingValue == 2) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
            return@setOnPreferenceChangeListener true
        }

        //Terms
        val aboutTerms =
            preferenceManager.findPreference<Preference>("setting_about_terms")
        aboutTerms?.setOnPreferenceClickListener {
            val openBrowser =
                Navigator.intentOpenBrowser(requireContext(), getString(R.string.url_terms))
            requireContext().startActivity(openBrowser)
            return@setOnPreferenceClickListener true
        }

        //Privacy Policy
        val aboutPrivacyPolicy =
            preferenceManager.findPreference<Preference>("setting_about_privacy_policy")
        aboutPrivacyPolicy?.setOnPreferenceClickListener {
            val openBrowser =
                Navigator.intentOpenBrowser(requireContext(), getString(R.string.url_privacy_policy))
            requireContext().startActivity(openBrowser)
            return@setOnPreferenceClickListener true
        }

        //App Version
        val aboutAppInfo =
            preferenceManager.findPreference<Preference>("setting_about_info")
        aboutAppInfo?.setOnPreferenceClickListener {
            // Skips the dialog when the fragment is no longer attached to an activity, because
            // requireActivity would throw.
            if (activity != null) {
                val dialog = AppInfoDialogFragment()
                // The dialog calls this to open the experimental options screen. The Boolean
                // response is ignored.
                dialog.callbackOpenExperimentalOptions = (object : Callback<Boolean> {
                    override fun done(response: Boolean?) {
                        val openExperimentalSettings = Intent(
                            activity, ExperimentalOptionsActivity::class.java
                        )
                        // CLEAR_TOP removes the activities above an existing instance of that
                        // screen in its task before showing it.
                        openExperimentalSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        this@SettingsFragment.requireActivity()
                            .startActivity(openExperimentalSettings)
                    }
                })
                dialog.show(requireActivity().supportFragmentManager, "app_info")
            }
            return@setOnPreferenceClickListener true
        }
        aboutAppInfo?.summary = if ("RELEASE" == "RELEASE") "8.1.3" else "8.1.3-RELEASE"
        // Reading the storage size may throw. The failure is shown in a long toast, using a fixed
        // text when the message is null, and the rest of the screen stays set up.
        try {
            val appMemorySpace =
                preferenceManager.findPreference<Preference>("setting_data_usage_storage")
            appMemorySpace?.summary =
                Strings.parseRootStorageSize(GenericFileManager.getRootStorageSize())
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                requireContext(),
                e.message ?: "ERROR UNKNOWN",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    private fun uiDialogAutoDownloadWifi() {
        // Shows nothing when the fragment has no context.
        if (context != null) {
            val context = requireContext()
            val settings = SettingsPreference(context)
            val settingsValue: CharSequence =
                settings.settingDataDownloadWifi
            var selected: List<String> = emptyList()
            // An empty stored string means no selections. Splitting "" would otherwise give a
            // single empty item.
            if (settingsValue.length > 0) {
                selected = settingsValue.split(",")
            }
            // Creates three flags, all false at first, in the order image, gif, audio. This order
            // must match the items of array_data_auto_download_options and the index mapping in
            // the click listener.
            val selectedBooleans = java.lang.reflect.Array.newInstance(Boolean::class.java, 3) as BooleanArray
            selectedBooleans[0] = selected.contains("image")
            selectedBooleans[1] = selected.contains("gif")
            selectedBooleans[2] = selected.contains("audio")
            AlertDialog.Builder(
                    requireContext()
                )
                .setTitle(R.string.setting_label_data_auto_down_wifi)
                .setMultiChoiceItems(R.array.array_data_auto_download_options,
                    selectedBooleans) { _: DialogInterface?, which: Int, isChecked: Boolean ->
                    val selectedOption = when (which) {
                        0 -> "image"
                        1 -> "gif"
                        else -> "audio"
                    }
                    // Each tick or untick is saved immediately. There is no confirm button, and
                    // Cancel only closes the dialog.
                    processDataAutoDownloadWifiClick(isChecked, selectedOption)
                }
                .setNegativeButton(
                    R.string.action_cancel
                ) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                .show()
        }
    }

    /**
     * Re-reads the stored string on every call instead of keeping the dialog's state, so each
     * click applies to the latest saved value. For example, unticking "image" turns a stored
     * "image,audio" into "audio", and ticking "gif" after that gives "audio,gif".
     */
    private fun processDataAutoDownloadWifiClick(
        isAdd: Boolean,
        selectedOption: String
    ) {
        val context = requireContext()
        val settings = SettingsPreference(context)
        val settingsValue: CharSequence =
            settings.settingDataDownloadWifi
        var selectedSettingOptions: MutableList<String> = ArrayList()
        if (settingsValue.length > 0) {
            selectedSettingOptions = settingsValue.split(",").toMutableList()
        }
        if (isAdd) {
            // Adding an option that is already present does nothing, so each option appears at
            // most once.
            if (!selectedSettingOptions.contains(selectedOption)) {
                selectedSettingOptions.add(selectedOption)
            }
        } else {
            if (selectedSettingOptions.contains(selectedOption)) {
                selectedSettingOptions.remove(selectedOption)
            }
        }
        // Stored as a comma-separated list of the selected options
        var newValue = ""
        // Joins the options with commas and leaves no trailing comma. An empty list gives "",
        // which the readers above treat as no selection.
        for (i in selectedSettingOptions.indices) {
            newValue += selectedSettingOptions[i]
            if (i < selectedSettingOptions.size - 1) {
                newValue += ","
            }
        }
        settings.settingDataDownloadWifi = newValue
    }

    /**
     * Fetches the logic through Logic.get with the current context on first use and caches it in
     * the field. If that call returns null, the !! throws a NullPointerException.
     */
    private fun getLogic(): LogicAlreTix {
        if (logic == null) {
            logic = Logic.get(context)
        }
        return logic!!
    }

    companion object {
        /**
         * Retorna uma instância da class SettingsFragment
         *
         * @param logic
         * @param callback
         * @return SettingsFragment
         */
        @JvmStatic
        fun newInstance(logic: LogicAlreTix, callback: Callback<Int>): SettingsFragment {
            // Injects the logic so that getLogic skips the lookup. The callback goes into the
            // lateinit field, which is set only along this path.
            val fragment = SettingsFragment()
            fragment.logic = logic
            fragment.callback = callback
            return fragment
        }
    }
}
