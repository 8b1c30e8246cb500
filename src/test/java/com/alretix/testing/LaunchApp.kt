package com.alretix.testing

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.provider.MediaStore
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the backend stand-in and the app under Robolectric, shows the launcher screen, then reads one command a line
 * from standard input and shows the screen after each:
 *   tap <view id, text or description> | long <view> | swipe left|right <view> | refresh | scroll [up] [text] |
 *   type <view id or (hint)> <text> | set <yyyy-mm-dd or hh:mm> | menu <item id> | back | open | wait [ms] | push | allow |
 *   deny | network on|off | contact <name> <phone> | share text <text> | share image <file> | pick <file> |
 *   notifications | notification <id> [full | <action number>] [reply text] | alarm | qr <code or PNG file> |
 *   peer <extension> <password> | peer [call [video] | answer | decline | hangup] | png [name] | quit
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun run() {
        Backend.start()
        val phone = Phone()
        val contacts = DeviceContacts().install()
        // The phone's camera app: the app asks for a photo only when one is installed.
        shadowOf(phone.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.camera"; name = "Camera" } })
        phone.launcher()
        phone.settle(1500)
        show(phone, "launch")
        val input = System.`in`.bufferedReader()
        var peer: Peer? = null
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val asked = phone.external.size
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                when (word) {
                    "quit", "exit" -> return
                    "tap" -> phone.tap(rest)
                    "long" -> phone.longPress(rest)
                    "swipe" -> phone.swipe(rest.substringAfter(' '), rest.startsWith("left"))
                    "refresh" -> phone.refresh()
                    "scroll" -> (rest == "up" || rest.startsWith("up ")).let { phone.scroll(if (it) rest.drop(2).trim() else rest, it) }
                    // A field without id is named by its hint as the screen shows it, in brackets.
                    "type" -> Regex("""(\(.*?\)|\S+)\s*(.*)""").matchEntire(rest)!!.destructured.let { (name, text) -> phone.type(name, text) }
                    "set" -> phone.setPicker(rest)
                    "network" -> phone.network(rest != "off")
                    "contact" -> contacts.add(rest.substringBeforeLast(' '), rest.substringAfterLast(' '))
                    "share" -> if (rest.startsWith("image ")) phone.share(null, File(rest.substringAfter(' '))) else phone.share(rest.substringAfter(' '))
                    "pick" -> phone.pick(File(rest))
                    "menu" -> phone.menu(rest)
                    "back" -> phone.back()
                    "open" -> phone.launcher()   // the app's icon on the phone's home screen
                    "wait" -> phone.settle(rest.toLongOrNull() ?: 1000)
                    "push" -> println("delivered ${Backend.deliverPushes(phone)} push(es)")
                    "allow", "deny" -> phone.top?.let { phone.answerPermissions(it, word == "allow") }
                    "notifications" -> { phone.shade().forEach(::println); continue }
                    "notification" -> rest.split(' ', limit = 3).let { w ->
                        phone.tapNotification(phone.notification(w[0].toInt()) ?: throw AssertionError("no notification ${w[0]}"),
                            w.getOrElse(1) { "" }, w.getOrNull(2))
                    }
                    "alarm" -> if (!phone.fireAlarm()) println("no alarm set")
                    "qr" -> phone.scan(File(rest).takeIf { it.isFile }?.readBytes()?.let { readQr(BitmapFactory.decodeByteArray(it, 0, it.size)).text } ?: rest)
                    "peer" -> {
                        fun p() = peer ?: throw AssertionError("no peer yet: peer <extension> <password>")
                        when (rest.substringBefore(' ')) {
                            "" -> Unit
                            "call" -> p().call(com.alretix.core.Logic.get(phone.app).session!!.extension, rest.endsWith("video"))
                            "answer" -> p().answer()
                            "decline" -> p().decline()
                            "hangup" -> p().hangup()
                            else -> peer = Peer(phone, Backend.signIn(rest.substringBefore(' '), rest.substringAfter(' ')))
                        }
                        phone.settle(700)
                        println("peer: ${p()}")
                    }
                    "png" -> { show(phone, rest.ifEmpty { "screen" }); continue }
                    else -> { println("commands: tap, long, swipe, refresh, scroll, type, set, menu, back, open, wait, push, allow, deny, " +
                        "network, contact, share, pick, notifications, notification, alarm, qr, peer, png, quit"); continue }
                }
                // The screen is drawn as time passes (Robolectric draws nothing by itself).
                repeat(7) { if (phone.top != null) phone.draw(); phone.settle(100) }
                phone.external.drop(asked).forEach { println("another app is asked: " + received(it.getParcelableExtra(Intent.EXTRA_INTENT) ?: it)) }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            println(phone.screen())
        }
    }

    /** What the other app receives: action, whole data URI, type, and the text, subject and stream extras. */
    private fun received(i: Intent): String = listOfNotNull(i.action, i.dataString, i.type).plus(
        listOf(Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT, Intent.EXTRA_STREAM).mapNotNull { k ->
            i.extras?.get(k)?.let { "${k.substringAfterLast('.').lowercase()}: $it" } }).joinToString(" | ")

    private fun show(phone: Phone, name: String) {
        println(phone.screen())
        if (phone.top != null) println("png: " + phone.png(File("target/screens/$name.png")).absolutePath)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
