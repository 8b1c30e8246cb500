/*
 * Dialog with a switch for turning chat notifications on or off. The switch starts at the value
 * given by setInitialValue, and each toggle overwrites that same field. Confirm passes the field's
 * current value to the callback, if one was set, and then closes. Cancel closes without calling
 * back.
 */
package com.alretix.gui.custom.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.alretix.core.utility.Callback
import com.alretix.gui.R

class ChatNotificationConfigDialogFragment : DialogFragment() {

    private var callback: Callback<Boolean>? = null
    private var initialValueChatEnabled = true

    fun setCallbackEnabledNewValue(callback: Callback<Boolean>): ChatNotificationConfigDialogFragment {
        this.callback = callback
        return this
    }

    fun setInitialValue(isEnabled: Boolean): ChatNotificationConfigDialogFragment {
        this.initialValueChatEnabled = isEnabled
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_notification_config, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<SwitchCompat>(R.id.sw_chat_notifications_enabled)
            .apply {
                // The listener is attached before isChecked is assigned, so if that assignment
                // changes the state the listener fires and writes the same value back.
                setOnCheckedChangeListener { buttonView, isChecked ->
                    initialValueChatEnabled = isChecked
                }
                isChecked = initialValueChatEnabled
            }

        view.findViewById<AppCompatButton>(R.id.btn_chat_notification_confirm)
            .setOnClickListener {
                // Reports the last switch state, or the initial value if it was never toggled.
                callback?.done(initialValueChatEnabled)
                dismiss()
            }

        view.findViewById<AppCompatButton>(R.id.btn_chat_notification_cancel)
            .setOnClickListener { dismiss() }

    }
}
