// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_profile_andree (used by ProfileActivity).
package kotlinx.android.synthetic.main.activity_profile_andree

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.alretix.gui.R

/**
 * These getters search the view tree on each read; the real synthetic properties look a view up
 * once and then return the cached instance for that activity, so repeated reads here cost a fresh
 * findViewById each time.
 */
val Activity.iv_profile_photo: AppCompatImageView get() = findViewById(R.id.iv_profile_photo)
val Activity.btn_profile_country: MaterialButton get() = findViewById(R.id.btn_profile_country)
val Activity.et_profile_phone: TextInputEditText get() = findViewById(R.id.et_profile_phone)
val Activity.et_profile_website: TextInputEditText get() = findViewById(R.id.et_profile_website)
val Activity.et_profile_linkedin: TextInputEditText get() = findViewById(R.id.et_profile_linkedin)
val Activity.et_profile_last_name: TextInputEditText get() = findViewById(R.id.et_profile_last_name)
val Activity.et_profile_instagram: TextInputEditText get() = findViewById(R.id.et_profile_instagram)
val Activity.et_profile_first_name: TextInputEditText get() = findViewById(R.id.et_profile_first_name)
val Activity.et_profile_email: TextInputEditText get() = findViewById(R.id.et_profile_email)
val Activity.btn_profile_save: MaterialButton get() = findViewById(R.id.btn_profile_save)
val Activity.btn_profile_my_card: MaterialButton get() = findViewById(R.id.btn_profile_my_card)
val Activity.btn_download_photo: AppCompatButton get() = findViewById(R.id.btn_download_photo)
val Activity.btn_change_pass: AppCompatButton get() = findViewById(R.id.btn_change_pass)
