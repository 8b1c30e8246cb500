package com.alretix.testing

import android.app.Activity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** Notes a finishAffinity, which Robolectric takes for a finish: the phone finishes the rest of the task (Phone.step). */
@Implements(Activity::class)
class TaskShadow : ShadowActivity() {
    var finishedAffinity = false

    @Implementation
    override fun finishAffinity() {
        finishedAffinity = true
        super.finishAffinity()
    }
}
