// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_broadcast_new (used by BroadcastNewActivity).
package kotlinx.android.synthetic.main.activity_broadcast_new

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.gui.R

/**
 * Each getter here runs findViewById again on every access, unlike the Kotlin Android Extensions
 * synthetic properties, which cache a found view per activity after the first lookup.
 */
val Activity.layout_broadcast_comments: LinearLayout get() = findViewById(R.id.layout_broadcast_comments)
val Activity.rv_broadcast_messages: RecyclerView get() = findViewById(R.id.rv_broadcast_messages)
val Activity.rv_broadcast_comments: RecyclerView get() = findViewById(R.id.rv_broadcast_comments)
val Activity.et_broadcast_conversation_input_text: EditText get() = findViewById(R.id.et_broadcast_conversation_input_text)
val Activity.btn_broadcast_conversation_show_hide_comments: FloatingActionButton get() = findViewById(R.id.btn_broadcast_conversation_show_hide_comments)
val Activity.btn_broadcast_conversation_attach: AppCompatImageButton get() = findViewById(R.id.btn_broadcast_conversation_attach)
val Activity.fab_broadcast_conversation_send: FloatingActionButton get() = findViewById(R.id.fab_broadcast_conversation_send)
