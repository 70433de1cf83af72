package com.game.crown.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreActivityTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    private fun start(url: String?) = Robolectric.buildActivity(
        CoreActivity::class.java,
        Intent(app, CoreActivity::class.java).putExtra(app.packageName, url)
    ).setup()

    @Test
    fun loadsTheGivenUrlAndFinishesWithoutOne() {
        val activity = start("https://example.com/page").get()
        val webView = activity.window.decorView.findAll(CoreViewMy::class.java).single()
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)
        assertTrue(start(" ").get().isFinishing)
    }
}

fun <T : View> View.findAll(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findAll(type) } } ?: emptyList())
