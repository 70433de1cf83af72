/*
 * Checks how the WebView client set by CoreActivity routes links. Social and messenger links open
 * their installed apps through rewritten deep links, or fall back to web addresses when the app is
 * missing. intent: links start their target or use the browser fallback, and links nothing can
 * handle end in a toast. Apps are "installed" by registering, through the package manager shadow,
 * an activity with a browsable VIEW filter for a scheme. route reports three things for each URL:
 * the client's return value, the package and data of any started activity, and the WebView's last
 * loaded URL.
 */
package com.game.crown.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SocialLinkWebViewClientTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val webView = Robolectric.buildActivity(
        CoreActivity::class.java, Intent(app, CoreActivity::class.java).putExtra(app.packageName, "https://start.example/")
    ).setup().get().window.decorView.findAll(CoreViewMy::class.java).single()
        .also { shadowOf(app).clearNextStartedActivities() } // the notification permission request

    /** Routes [url] through the client CoreActivity set; gives what it returned, started and loaded. */
    private fun route(url: String): Triple<Boolean, String?, String?> {
        val handled = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
        val started = shadowOf(app).nextStartedActivity
        // The package reads "null" when the started intent names none, as in the market case.
        return Triple(handled, started?.let { "${it.`package`} ${it.data}" }, shadowOf(webView).lastLoadedUrl)
    }

    private fun install(pkg: String, scheme: String) {
        // Adds a stub activity to pkg that accepts browsable VIEW intents for the scheme, so the
        // client can resolve an app for it.
        val activity = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
        })
    }

    @Test
    fun socialLinksOpenTheirInstalledApps() {
        install("com.instagram.android", "https")
        install("com.twitter.android", "twitter")
        install("com.facebook.katana", "fb")
        install("org.telegram.messenger", "tg")
        install("com.whatsapp", "whatsapp")
        // The Instagram profile link becomes the _u/ form sent to the Instagram package, and the
        // WebView stays on its start page.
        assertEquals(Triple(true, "com.instagram.android https://instagram.com/_u/someone", "https://start.example/"),
            route("https://www.instagram.com/someone/"))
        assertEquals(true to "com.twitter.android twitter://status?id=123", route("https://x.com/user/status/123").let { it.first to it.second })
        assertEquals("com.facebook.katana fb://facewebmodal/f?href=https://m.facebook.com/page", route("http://facebook.com/page").second)
        assertEquals("org.telegram.messenger tg://resolve?domain=channel&start=go", route("https://t.me/channel?start=go").second)
        assertEquals("com.whatsapp whatsapp://send?phone=123&text=hi%20there", route("https://wa.me/123?text=hi%20there").second)
        install("com.example.scanner", "zxing")
        val scan = "intent://scan/#Intent;scheme=zxing;launchFlags=0x8000;S.note=x;end"
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(scan)))
        val started = shadowOf(app).nextStartedActivity // without the link's flags and extras
        assertEquals("zxing://scan/ 0 null", "${started.data} ${started.flags} ${started.extras}")
    }

    @Test
    fun socialLinksWithoutTheirAppsFallBackToTheWeb() {
        // Without their apps, Instagram and Twitter links return false and are left for the
        // WebView to load.
        assertEquals(Triple(false, null, "https://start.example/"), route("https://instagram.com/someone"))
        assertEquals(Triple(false, null, "https://start.example/"), route("https://twitter.com/user/status/9"))
        // Facebook, Telegram and WhatsApp links are instead rewritten to web addresses and loaded,
        // with http raised to https.
        assertEquals(Triple(true, null, "https://m.facebook.com/page"), route("https://facebook.com/page"))
        assertEquals(Triple(true, null, "https://t.me/channel"), route("tg://resolve?domain=channel"))
        assertEquals(Triple(true, null, "https://wa.me/123"), route("http://wa.me/123"))
        // The encoded browser_fallback_url is decoded. Being a t.me link, it is upgraded and
        // loaded.
        assertEquals(Triple(true, null, "https://t.me/x"),
            route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Ft.me%2Fx;end"))
    }

    @Test
    fun otherLinksStayInTheWebViewOrEndInAToast() {
        assertEquals(Triple(false, null, "https://start.example/"), route("https://news.example/story"))
        // A fallback that is not one of the rewritten link kinds is not loaded. The client returns
        // true and shows the toast instead.
        assertEquals(Triple(true, null, "https://start.example/"),
            route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fshop.example%2F;end"))
        assertEquals("App not found. Please try another method.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // A market link with no store app installed ends in the toast. Once a handler exists, it
        // is started with no explicit package.
        assertEquals(Triple(true, null, "https://start.example/"), route("market://details?id=x"))
        assertEquals("App not found. Please try another method.", ShadowToast.getTextOfLatestToast())
        install("com.android.vending", "market")
        assertEquals(true to "null market://details?id=x", route("market://details?id=x").let { it.first to it.second })
    }
}
