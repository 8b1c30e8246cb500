// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_validate_pin_andree (used by ValidatePinAndreeActivity).
package kotlinx.android.synthetic.main.activity_validate_pin_andree

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.alretix.gui.R

/**
 * Unlike the plugin's cached synthetic properties, each read here performs a new findViewById
 * call.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tv_validate_pin_counter: AppCompatTextView get() = findViewById(R.id.tv_validate_pin_counter)
val Activity.btn_validate_pin_send_mail_support: Button get() = findViewById(R.id.btn_validate_pin_send_mail_support)
val Activity.btn_validate_pin_resend_sms: Button get() = findViewById(R.id.btn_validate_pin_resend_sms)
val Activity.et_validate_pin_value: EditText get() = findViewById(R.id.et_validate_pin_value)
val Activity.btn_validate_pin_confirm: Button get() = findViewById(R.id.btn_validate_pin_confirm)
val Activity.btn_validate_pin_call: Button get() = findViewById(R.id.btn_validate_pin_call)
