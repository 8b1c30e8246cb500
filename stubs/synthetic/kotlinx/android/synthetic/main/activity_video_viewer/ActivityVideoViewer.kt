// Stand-in for the Kotlin Android Extensions synthetic properties of layout activity_video_viewer (used by PreviewVideoActivity).
package kotlinx.android.synthetic.main.activity_video_viewer

import android.app.Activity
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.alretix.gui.R

val Activity.video_view: VideoView get() = findViewById(R.id.video_view)
