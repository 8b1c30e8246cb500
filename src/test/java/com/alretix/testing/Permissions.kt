package com.alretix.testing

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * The phone's permission dialog: the user answers the last request [activity] made (all allowed or all denied), and
 * the answer comes back the way the OS returns it, so the activity may ask again later.
 */
fun Phone.answerPermissions(activity: Activity, allow: Boolean = true) {
    val asked = shadowOf(activity).lastRequestedPermission ?: return
    if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { result })
    ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, "dispatchActivityResult",
        from(String::class.java, "@android:requestPermissions:"), from(Int::class.javaPrimitiveType, asked.requestCode),
        from(Int::class.javaPrimitiveType, Activity.RESULT_OK), from(Intent::class.java, data), from(String::class.java, "permissions"))
    settle()
}
