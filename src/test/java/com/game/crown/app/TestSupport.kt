/*
 * Test helpers for Robolectric that poll the main looper until a check passes, search the app's
 * log and view trees, fake a WebView navigation request, and give each test a new WorkManager.
 * Waits are built on await, which advances the shadow main looper's clock step by step.
 */
package com.game.crown.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Runs the main looper (and its clock) until [block] gives a value, for up to 20 s. */
fun <T> await(block: () -> T?): T {
    // 400 rounds of 50 ms make the 20 s limit, and a null from block means keep waiting.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        block()?.let { return it }
        // The real sleep gives other threads time to progress between checks.
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** Waits for a line of the app's log (tag MyLog) that contains [text]. */
fun logged(text: String) = await { ShadowLog.getLogsForTag("MyLog").find { text in it.msg } }

/**
 * Depth-first: the view itself comes first if it matches, then each child's subtree in index
 * order.
 */
fun <T : View> View.findAll(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findAll(type) } } ?: emptyList())

/** A main-frame navigation to [url], as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // With main frame and gesture both true, the request reads as a user-started, top-level
    // navigation.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** WorkManager keeps one instance a process; each test's app gets its own, as a new process would. */
fun freshWorkManager(app: App) = WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
