package com.alretix.testing

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The phone's part under Robolectric: it launches the activities and services the app starts, finishes the ones the
 * app finishes, hands results back, lets time pass on the main looper, and reads, taps and draws the screen.
 * The app's own code does everything else.
 */
class Phone {
    val app: android.app.Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val requests = HashMap<Activity, MutableList<Pair<Activity, Intent>>>()
    val services = ArrayList<Service>()
    private val destroyed = HashSet<Service>()
    private val binders = HashMap<Service, IBinder?>()
    private val binds = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Intent, Boolean>())
    val external = ArrayList<Intent>()
    /** The last request for a result to another app (a picker or the camera), and the activity that asked. */
    private var asked: Pair<Activity, Intent>? = null
    private var receivers = emptyList<Any>()
    /** What runs beside this phone and is given a turn at each step (another user's phone). */
    val beside = ArrayList<() -> Unit>()

    init {
        // At process start the OS runs the manifest's start-up provider, which initializes WorkManager; Robolectric
        // does not, and WorkManager's instance is static, so each test's app gets its own (in-memory, run in place).
        val config = androidx.work.Configuration.Builder().setExecutor(androidx.work.impl.utils.SynchronousExecutor())
            .setTaskExecutor(androidx.work.impl.utils.SynchronousExecutor()).build()
        androidx.work.impl.WorkManagerImpl.setDelegate(androidx.work.impl.WorkManagerImpl(app, config,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.taskExecutor), true))
        // Android hands a binding the binder of the service its intent names, created for it if need be; Robolectric hands
        // every binding one binder set beforehand, so the phone answers each binding (asked for inside bindService).
        ShadowInstrumentation::class.java.getDeclaredField("serviceConnectionDataForIntent").apply { isAccessible = true }.set(
            Shadow.extract(ShadowInstrumentation.getInstrumentation()),
            object : HashMap<Intent.FilterComparison, Any>() {
                override fun getOrDefault(key: Intent.FilterComparison, defaultValue: Any): Any {
                    val cn = key.intent.component ?: return defaultValue
                    binds.add(key.intent)
                    val s = running(cn.className) ?: create(key.intent)
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(key.intent, cn, binders.getOrPut(s) { s.onBind(key.intent) })
                    return get(key)!!
                }
            })
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    fun launch(intent: Intent): Activity {
        clearStarted()
        open(intent, null)
        settle()
        return top!!
    }

    fun launcher(): Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** The system re-creates the activity on screen with its saved state, as on a rotation. */
    fun recreate() {
        stack.last().recreate()
        settle()
    }

    private fun clearStarted() {
        while (shadowOf(app).nextStartedActivityForResult != null) shadowOf(app).nextStartedActivity
    }

    private fun open(intent: Intent, from: Activity?) {
        val cls = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
        if (cls == null) { external.add(intent); if (from != null) asked = from to intent; return }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(cls) as Class<out Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
        }
        stack.lastOrNull()?.pause()?.stop()
        val controller = Robolectric.buildActivity(type, intent).setup()
        if (from != null) requests.getOrPut(controller.get()) { ArrayList() }.add(from to intent)
        stack.add(controller)
    }

    /** Lets [millis] of time pass, following what the app starts and finishes. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            step()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        step()
    }

    /** Waits (up to [timeout] ms) until [done] holds, following the app meanwhile. */
    fun waitFor(timeout: Long = 10_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen:\n${screen()}")
            step()
            Thread.sleep(10)
        }
        step()
    }

    private fun step() {
        beside.forEach { it() }
        close()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        sticky()
        while (true) {
            // Robolectric lists each start twice (plain and for result): both are taken, so none is opened again later
            // (a finished call screen came back once the stack emptied).
            val next = shadowOf(app).nextStartedActivityForResult ?: break
            shadowOf(app).nextStartedActivity
            open(next.intent, if (next.requestCode >= 0) top else null)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Robolectric lists a binding with the starts; a binding is no start.
            if (binds.remove(intent)) continue
            val cls = intent.component?.className ?: continue
            // A started service runs once; a further start reaches the same instance.
            val running = running(cls)
            if (running != null) running.onStartCommand(intent, 0, services.size + 1) else create(intent).onStartCommand(intent, 0, 1)
        }
        close()
    }

    /**
     * Destroys the services stopped and the activities finished. Android does it before the app's next messages, so no
     * broadcast reaches them after (a declined call's end was stored again).
     */
    private fun close() {
        // A stopped service is destroyed; the next start makes a new one.
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.filter { it.javaClass.name == stopped.component?.className }.forEach(::destroy)
        }
        services.filter { shadowOf(it).isStoppedBySelf }.forEach(::destroy)
        // finishAffinity finishes every activity of the task below the caller too (Robolectric finishes the caller only).
        val caller = stack.indexOfLast { (shadowOf(it.get()) as? TaskShadow)?.finishedAffinity == true }
        for (k in 0 until caller) stack[k].get().finish()
        var i = stack.size - 1
        while (i >= 0) {
            val c = stack[i]
            if (c.get().isFinishing) {
                val finished = c.get()
                stack.removeAt(i)
                if (i == stack.size) c.pause()
                c.stop().destroy()
                val result = shadowOf(finished)
                requests.remove(finished)?.forEach { (from, intent) ->
                    if (stack.any { it.get() === from }) shadowOf(from).receiveResult(intent, result.resultCode, result.resultIntent)
                }
                if (i == stack.size) stack.lastOrNull()?.start()?.resume()
            }
            i--
        }
    }

    private fun running(cls: String) = services.firstOrNull { it.javaClass.name == cls && it !in destroyed && !shadowOf(it).isStoppedBySelf }

    @Suppress("UNCHECKED_CAST")
    private fun create(intent: Intent): Service =
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<out Service>, intent).create().get().also { services.add(it) }

    private fun destroy(s: Service) {
        if (destroyed.add(s)) s.onDestroy()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The text field of the dialog on screen (its first). */
    fun dialogField(): EditText {
        fun first(v: View): EditText? = when (v) {
            is EditText -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { first(v.getChildAt(it)) }
            else -> null
        }
        return dialog()?.window?.decorView?.let { first(it) } ?: throw AssertionError("no input dialog:\n${screen()}")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private val notificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    fun notifications(): List<Notification> = notificationManager.allNotifications

    fun notification(id: Int): Notification? = notificationManager.getNotification(id)

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    private fun connectivityAction() = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, connectivity.activeNetworkInfo?.isConnected != true)

    /** The phone's connectivity as the system reports it: the state plus CONNECTIVITY_ACTION. */
    fun network(up: Boolean) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (up) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(connectivityAction())
        settle()
    }

    /**
     * CONNECTIVITY_ACTION is sticky: a phone hands its current copy to each receiver newly registered for it, once the
     * registering call has returned (Robolectric hands over only what was sent sticky, inside registerReceiver).
     */
    private fun sticky() {
        val now = shadowOf(app).registeredReceivers
        for (w in now) if (receivers.none { it === w } && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
            w.broadcastReceiver.onReceive(w.context, connectivityAction())
        receivers = now
    }

    private fun roots(): List<View> = listOfNotNull(top?.window?.decorView, dialog()?.window?.decorView)

    fun find(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        for (root in roots().reversed()) {
            if (id != 0) root.findViewById<View>(id)?.takeIf { it.isShown }?.let { return it }
            byText(root, name.removeSurrounding("<", ">"))?.let { return it }
        }
        return null
    }

    private fun byText(v: View, text: String): View? {
        // An empty field shows its hint in brackets.
        if (v.isShown && v is EditText && "(${v.hint ?: ""})".equals(text, true)) return v
        if (v.isShown && (v is TextView && v.text.toString().equals(text, true) || v.contentDescription?.toString().equals(text, true))) {
            var c: View = v
            while (!c.isClickable && c.parent is View && c.parent !is android.widget.AdapterView<*>) c = c.parent as View
            return if (c.isClickable) c else v
        }
        if (v is ViewGroup) for (k in 0 until v.childCount) byText(v.getChildAt(k), text)?.let { return it }
        return null
    }

    /** Taps (or long-presses) the view [name]: the finger lands on the topmost view at its centre that takes touches. */
    fun tap(name: String, long: Boolean = false) {
        var v = find(name) ?: throw AssertionError("no view '$name' on screen:\n${screen()}")
        if (!v.isClickable) v = under(v) { it.isClickable || it.isLongClickable || it.parent is AdapterView<*> } ?: v
        // A row of a list (e.g. an AlertDialog's items) is tapped through its list.
        val list = v.parent as? AdapterView<*>
        if (long) v.performLongClick()
        else if (list != null && !v.isClickable) {
            val position = list.getPositionForView(v)
            list.performItemClick(v, position, list.getItemIdAtPosition(position))
        } else v.performClick()
        settle()
    }

    fun longPress(name: String) = tap(name, long = true)

    /** The view a finger at the centre of [v] reaches, as touch dispatch finds it: the topmost there that [takes]. */
    private fun under(v: View, takes: (View) -> Boolean): View? {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return hit(v.rootView, at[0] + v.width / 2, at[1] + v.height / 2, takes)
    }

    private fun hit(v: View, x: Int, y: Int, takes: (View) -> Boolean): View? {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        if (!v.isShown || x < at[0] || y < at[1] || x >= at[0] + v.width || y >= at[1] + v.height) return null
        if (v is ViewGroup) for (k in v.childCount - 1 downTo 0) hit(v.getChildAt(k), x, y, takes)?.let { return it }
        return v.takeIf(takes)
    }

    /** The view at the middle of the screen (the dialog's, if one shows) that [takes]. */
    private fun middle(what: String, takes: (View) -> Boolean): View {
        val root = roots().last()
        return hit(root, root.width / 2, root.height / 2, takes) ?: throw AssertionError("no $what on screen:\n${screen()}")
    }

    /** Swipes the list row that holds [name] to the left or right, as ItemTouchHelper reports a finished swipe. */
    fun swipe(name: String, left: Boolean) {
        var row = find(name) ?: throw AssertionError("no view '$name' on screen:\n${screen()}")
        while (row.parent !is RecyclerView) row = row.parent as? View ?: throw AssertionError("'$name' is in no list")
        val rv = row.parent as RecyclerView
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(rv.getChildViewHolder(row), if (left) ItemTouchHelper.LEFT else ItemTouchHelper.RIGHT)
        settle()
    }

    /** Pulls down the list in the middle of the screen (its SwipeRefreshLayout) to refresh it. */
    fun refresh() {
        val layout = middle("pull-to-refresh list") { it is SwipeRefreshLayout } as SwipeRefreshLayout
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** Scrolls the list in the middle of the screen down (or [up]) half a screen, or until [text] shows. */
    fun scroll(text: String = "", up: Boolean = false) {
        val by = if (up) -1 else 1
        while (text.isEmpty() || find(text) == null) {
            val list = middle(if (text.isEmpty()) "list to scroll" else "'$text' further on") { it.canScrollVertically(by) }
            if (list is AbsListView) list.scrollListBy(by * list.height / 2) else list.scrollBy(0, by * list.height / 2)
            settle(100)
            if (text.isEmpty()) return
        }
    }

    /** Sets the date (yyyy-mm-dd) or time (hh:mm) picker on screen, as the user turns its wheels. */
    fun setPicker(value: String) {
        val n = value.split('-', ':').map { it.trim().toInt() }
        val picker = middle("date or time picker") { it is DatePicker || it is TimePicker }
        if (picker is DatePicker) picker.updateDate(n[0], n[1] - 1, n[2]) else (picker as TimePicker).apply { hour = n[0]; minute = n[1] }
        settle(50)
    }

    /** Another app shares [text], or the image [file], into the app (ACTION_SEND to its share receiver). */
    fun share(text: String?, file: File? = null): Activity = launch(Intent(Intent.ACTION_SEND).setPackage(app.packageName).apply {
        if (file == null) setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        else setType(java.net.URLConnection.guessContentTypeFromName(file.name) ?: "image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
    })

    /**
     * The other app the screen last asked for a file (gallery, file or video picker, camera) hands back [file]: the camera
     * writes the photo to the app's EXTRA_OUTPUT uri, a picker returns the file's uri.
     */
    fun pick(file: File) {
        val (from, intent) = asked ?: throw AssertionError("no app was asked for a file:\n${screen()}")
        asked = null
        val out = (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        if (out != null) app.contentResolver.openOutputStream(out)!!.use { file.inputStream().copyTo(it) }
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, if (out == null) Intent().setData(Uri.fromFile(file)) else null)
        settle()
    }

    fun type(name: String, text: String) {
        val v = find(name) as? EditText ?: throw AssertionError("no text field '$name' on screen:\n${screen()}")
        v.setText(text)
        settle(50)
    }

    fun menu(name: String) {
        shadowOf(top).clickMenuItem(app.resources.getIdentifier(name, "id", app.packageName))
        settle()
    }

    fun back() {
        val d = dialog()
        if (d != null) d.onBackPressed() else top?.onBackPressed()
        settle()
    }

    fun texts(): List<String> = roots().flatMap { r -> ArrayList<String>().also { collect(r, it) } }

    private fun collect(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        // A view without text shows its content description in angle brackets.
        val t = if (v is TextView) v.text?.toString().orEmpty().ifEmpty { if (v is EditText) "(${v.hint ?: ""})" else "" }
            else v.contentDescription?.let { "<$it>" }.orEmpty()
        if (t.isNotBlank()) {
            val id = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
            out.add(if (id != null) "[$id] $t" else t)
        }
        if (v is ViewGroup) for (k in 0 until v.childCount) collect(v.getChildAt(k), out)
    }

    fun screen(): String {
        val a = top ?: return "(no activity)"
        val toast = toast()
        return "== ${a.javaClass.simpleName}" + (if (dialog() != null) " + dialog" else "") + "\n" +
            texts().joinToString("\n") { "  $it" } + (if (toast != null) "\n  toast: $toast" else "")
    }

    /** Draws the screen as the display does each frame; animations driven by drawing (the drawer's) move on with it. */
    fun draw(): Bitmap {
        val root = dialog()?.window?.decorView ?: top!!.window.decorView
        val bmp = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp
    }

    fun png(file: File): File {
        val bmp = draw()
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
