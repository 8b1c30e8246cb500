// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_forward (used by ForwardKActivity).
package kotlinx.android.synthetic.main.activity_forward

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.gui.R

/**
 * Every access repeats the findViewById lookup in this stub, whereas the plugin's synthetic
 * properties keep each found view in the activity's cache.
 */
val Activity.sw_forward_active: SwitchCompat get() = findViewById(R.id.sw_forward_active)
val Activity.chk_forward_redirect_always: CheckBox get() = findViewById(R.id.chk_forward_redirect_always)
val Activity.et_forward_phone: EditText get() = findViewById(R.id.et_forward_phone)
val Activity.btn_forward_start_date: AppCompatButton get() = findViewById(R.id.btn_forward_start_date)
val Activity.btn_forward_end_date: AppCompatButton get() = findViewById(R.id.btn_forward_end_date)
val Activity.btn_forward_country: AppCompatButton get() = findViewById(R.id.btn_forward_country)
val Activity.fab_forward_save: FloatingActionButton get() = findViewById(R.id.fab_forward_save)
