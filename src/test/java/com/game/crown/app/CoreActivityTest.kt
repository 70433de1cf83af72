/*
 * Drives CoreActivity under Robolectric through its WebView. It covers the URL passed in the
 * intent, back navigation, pause and resume, popups, file choosing, camera permission and
 * notification permission. Each test starts a fresh activity and finds the single CoreViewMy in
 * its window. Robolectric shadows stand in for the WebView and for the activity's result and
 * permission plumbing. Results and permission answers are therefore delivered by calling
 * receiveResult and onRequestPermissionsResult by hand.
 */
package com.game.crown.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoreActivityTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * The URL extra is keyed by the package name, the same key MainActivityTest reads from the
     * started intent.
     */
    private fun start(url: String?) = Robolectric.buildActivity(
        CoreActivity::class.java,
        Intent(app, CoreActivity::class.java).putExtra(app.packageName, url)
    ).setup()

    /**
     * single() fails the test if the window holds no CoreViewMy or more than one.
     */
    private fun webViewOf(activity: Activity) = activity.window.decorView.findAll(CoreViewMy::class.java).single()

    @Test
    fun loadsTheGivenUrlGoesBackAndPassesPauseAndResumeAndFinishesWithoutOne() {
        val controller = start("https://example.com/page")
        val webView = shadowOf(webViewOf(controller.get()))
        assertEquals("https://example.com/page", webView.lastLoadedUrl)
        // With history reported, back press goes back in the WebView instead of finishing the
        // activity.
        webView.setCanGoBack(true)
        controller.get().onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        controller.pause().resume()
        assertTrue(webView.wasOnPauseCalled() && webView.wasOnResumeCalled())
        // A blank URL makes the activity finish right after setup.
        assertTrue(start(" ").get().isFinishing)
    }

    @Test
    fun popupHandsItsFirstNavigationToTheMainWebViewAndIsDestroyed() {
        val webView = webViewOf(start("https://example.com/").get())
        // onCreateWindow returns the popup WebView it creates through this transport, carried in
        // the message's obj.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        // The popup's first navigation is reported as handled and loaded into the main WebView
        // instead.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://example.com/popup")))
        assertEquals("https://example.com/popup", shadowOf(webView).lastLoadedUrl)
        // The popup is destroyed by a task posted to the main looper, so the looper must run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserResultReachesThePageOrWithoutChooserToastsAndRefuses() {
        val activity = start("https://example.com/").get()
        val webView = webViewOf(activity)
        val chrome = shadowOf(webView).webChromeClient
        var picked: Array<Uri>? = null
        // chooserParams hands back this intent from createIntent, and the activity launches it for
        // a result unchanged.
        val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        assertTrue(chrome.onShowFileChooser(webView, { picked = it }, chooserParams(chooser)))
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(chooser, launched.intent)
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), picked)

        // With no chooser intent there is nothing to launch: the client returns false and shows
        // the toast.
        assertFalse(chrome.onShowFileChooser(webView, { }, chooserParams(null)))
        assertEquals("No file chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraRequestIsGrantedWhenAllowedAndDeniedWhenTheUserRefuses() {
        val activity = start("https://example.com/").get()
        val chrome = shadowOf(webViewOf(activity)).webChromeClient
        // With camera already granted, the page's request is granted at once, without asking the
        // user.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val allowed = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(allowed)
        assertTrue(allowed.granted)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val refused = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(refused)
        // When camera is denied the activity asks for CAMERA. The page's request is denied only
        // after the user's refusal arrives.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.denied && !refused.granted)
    }

    @Test
    fun startAsksForNotificationsNudgesOneSignalWhenGrantedAndSendsPushSubscribeOnce() {
        // An id is stored in the OneSignal model store before start, so the helper that reads that
        // store finds "os-1".
        app.getSharedPreferences("OneSignal", 0).edit().putString("MODEL_STORE_identity", """[{"onesignalId":"os-1"}]""").commit()
        val activity = start("https://example.com/").get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        logged("OS re-init+optIn after 0ms")

        logged("(push_subscribe)")
        // Waits for the sent flag. The next start then logs that push_subscribe was already sent
        // instead of sending it again.
        await { AppPrefs.prefs(app).getBoolean(PrefKeys.K_PUSH_SUB_SENT, false).takeIf { it } }
        start("https://example.com/")
        logged("push_subscribe already sent")
    }

    /**
     * A request for a single resource that records whether grant or deny was called.
     */
    private class PageRequest(private val wanted: String) : PermissionRequest() {
        var granted = false
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://example.com/")
        override fun getResources() = arrayOf(wanted)
        override fun grant(resources: Array<String>?) { granted = true }
        override fun deny() { denied = true }
    }

    /**
     * Chooser params whose createIntent returns the given intent. Null models a device with no
     * chooser.
     */
    private fun chooserParams(intent: Intent?) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = intent
    }
}

/** Stands in for the device's WebView provider, which Robolectric lacks, in reading a chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * Gives a one-element array only for RESULT_OK with data. Any other code, or missing data,
         * gives null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
