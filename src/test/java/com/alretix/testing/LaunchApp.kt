package com.alretix.testing

import android.graphics.BitmapFactory
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the backend stand-in and the app under Robolectric, shows the launcher screen, then reads one command a line
 * from standard input and shows the screen after each:
 *   tap <view id or text> | type <view id> <text> | menu <item id> | back | wait [ms] | push | allow | deny |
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
        phone.launcher()
        phone.settle(1500)
        show(phone, "launch")
        val input = System.`in`.bufferedReader()
        var peer: Peer? = null
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                when (word) {
                    "quit", "exit" -> return
                    "tap" -> phone.tap(rest)
                    "type" -> phone.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                    "menu" -> phone.menu(rest)
                    "back" -> phone.back()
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
                    else -> {
                        println("commands: tap, type, menu, back, wait, push, allow, deny, notifications, notification, alarm, qr, " +
                            "peer, png, quit")
                        continue
                    }
                }
                phone.settle(700)
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            println(phone.screen())
        }
    }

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
