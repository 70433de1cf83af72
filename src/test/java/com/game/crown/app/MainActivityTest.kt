/*
 * Checks MainActivity's loading screen and where it sends the user next: after AppsFlyer
 * conversion data, on later starts, and after a push click recorded in preferences. WorkManager is
 * reset before each test so the link-building worker runs fresh. Activities the app asks for are
 * not launched. Their intents are read from the application shadow instead.
 */
package com.game.crown.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoadingScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTitleAndLoadingCard() {
        compose.onNodeWithText("Goal Pinko Ball").assertExists()
        compose.onNodeWithText("Loading...").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs.prefs(app)

    // Frames wait for the clock, so the endless progress animation lets the looper go idle.
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        freshWorkManager(app)
    }

    /**
     * Launches with the package's launcher intent, as the home screen would.
     */
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    private fun nextStarted(): Intent = await { shadowOf(app).nextStartedActivity }

    @Test
    fun conversionDataEndsInWebScreenWithTheWorkersLinkAndLaterStartsGoStraightThere() {
        // Campaign "cmp_grp_ad" splits into sub1 to sub3. Site id and ad fill sub5 and sub6 and
        // again sub9 and sub10. Media source and channel end the link as sub7 and sub8.
        launch().conversionListener.onConversionDataSuccess(
            mutableMapOf<String, Any>("campaign" to "cmp_grp_ad", "af_siteid" to "site 1", "af_ad" to "ad9",
                "media_source" to "src", "af_channel" to "chan")
        )
        val web = nextStarted()
        val link = prefs.getString(PrefKeys.K_SAVED_LINK, null)!!
        assertEquals(CoreActivity::class.java.name, web.component?.className)
        // The web screen receives the saved link as its URL extra.
        assertEquals(link, web.getStringExtra(app.packageName))
        assertTrue(link.startsWith("${TrackingConfig.BASE}${TrackingConfig.PATH}?nzyxEOQX=1&sub1=cmp&sub2=grp&sub3=ad&sub5=site%201&sub6=ad9&idfa="))
        assertTrue(link.endsWith("&sub9=site%201&sub10=ad9&sub7=src&sub8=chan"))
        await { ShadowLog.getLogsForTag("MyLog").find { it.msg.contains("(webview_open)") || it.msg.contains(": webview_open") } }

        // A later launch goes straight to the web screen with the same link, without new
        // conversion data.
        launch()
        assertEquals(link, shadowOf(app).nextStartedActivity.getStringExtra(app.packageName))
    }

    @Test
    fun browserClickOpensItsUrlOutsideTheAppOnce() {
        // A pending browser click makes the launch open the URL outside the app with ACTION_VIEW
        // and finish.
        prefs.edit().putBoolean(PrefKeys.K_PUSH_ONE_TIME, true).putString(PrefKeys.K_PUSH_PENDING_TYPE, "browser")
            .putString(PrefKeys.K_PUSH_CLICK_URL, "https://promo.example/x").commit()
        assertTrue(launch().isFinishing)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://promo.example/x"), browser.data)
        logged("push_open_browser")

        // The one-time flag was used up, so the next launch neither finishes nor starts anything.
        assertFalse(launch().isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun webviewClickOpensTheSavedLink() {
        // With K_CLOAK_DONE and a saved link, a pending webview click opens that link and clears
        // K_PUSH_ONE_TIME.
        prefs.edit().putBoolean(PrefKeys.K_PUSH_ONE_TIME, true).putString(PrefKeys.K_PUSH_PENDING_TYPE, "webview")
            .putString(PrefKeys.K_SAVED_LINK, "https://saved.example/l").putBoolean(PrefKeys.K_CLOAK_DONE, true).commit()
        launch()
        assertEquals("https://saved.example/l", shadowOf(app).nextStartedActivity.getStringExtra(app.packageName))
        assertFalse(prefs.getBoolean(PrefKeys.K_PUSH_ONE_TIME, false))
        logged("push_open_webview")
    }
}
