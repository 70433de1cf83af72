/*
 * Runs one long session the way a device would. Each 100 ms tick advances the main looper's clock
 * and sleeps the same real time so background threads and network calls can progress. It then
 * launches the next activity intent the app asked for. Only one started intent is taken per tick;
 * any others wait for later ticks. Intents without a component are printed instead of launched.
 */
package com.game.crown.app

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command: starts the app from its launcher intent under Robolectric, plays the host
 * (runs the main looper and starts each activity the app asks for) for -Dseconds (default 30), and prints
 * the app's log, the screen in front and the URL its WebView was given. Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Paused frames keep Compose's endless loading animation from keeping the looper busy.
        ShadowChoreographer.setPaused(true)
        val app: App = ApplicationProvider.getApplicationContext()
        var front: Activity = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup().get()
        // -Dseconds=N gives N×10 ticks of 100 ms. A value that is not an integer throws
        // NumberFormatException before any tick.
        repeat(System.getProperty("seconds", "30").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // return@repeat ends only this tick when nothing was started.
            val next = shadowOf(app).nextStartedActivity ?: return@repeat
            val target = next.component?.className
            if (target == null) {
                println("Opened outside the app: ${next.action} ${next.data}")
            } else {
                @Suppress("UNCHECKED_CAST")
                front = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, next).setup().get()
            }
        }
        ShadowLog.getLogsForTag("MyLog").forEach { println("MyLog: ${it.msg}") }
        println("Screen in front: ${front.javaClass.simpleName}" + if (front.isFinishing) " (finished)" else "")
        // Prints the last loaded URL of every CoreViewMy in the front screen's window.
        front.window.decorView.findAll(CoreViewMy::class.java).forEach {
            println("WebView URL: ${shadowOf(it).lastLoadedUrl}")
        }
    }
}
