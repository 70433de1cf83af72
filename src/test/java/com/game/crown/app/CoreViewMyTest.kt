/*
 * Checks CoreViewMy's own setup outside any activity: its download listener, its chrome client for
 * full-screen views and file choosing, and its view client's link routing. The view sits in a
 * FrameLayout so that a custom view can be added beside it and removed again.
 */
package com.game.crown.app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreViewMyTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val view = CoreViewMy(app)
    private val container = FrameLayout(app).apply { addView(view) }

    @Test
    fun downloadIsNamedFromTheUrlElseFromTheMimeType() {
        // Registers pdf so an extension can be derived from the MIME type when the URL has no file
        // name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(view).downloadListener
        listener.onDownloadStart("https://files.example/docs/report.pdf", "UA", "", "application/pdf", 10)
        // This URL has no file name segment, so the download gets a generated name.
        listener.onDownloadStart("https://files.example/", "UA", "", "application/pdf", 10)
        val fromUrl = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", fromUrl.title)
        // The destination is the public Download directory plus the file name taken from the URL.
        assertTrue(fromUrl.destination.toString().endsWith("/Download/report.pdf"))
        val fromMime = shadowOf(downloads.getRequest(1)).title.toString()
        // A generated name is "file_", digits, an underscore, a 36-character UUID and the MIME
        // type's extension.
        assertTrue(fromMime, fromMime.matches(Regex("file_\\d+_[0-9a-f-]{36}\\.pdf")))
    }

    @Test
    fun chromeClientShowsCustomViewsInPlaceAndHandsFileChoosingOn() {
        val chrome = shadowOf(view).webChromeClient
        val video = View(app)
        chrome.onShowCustomView(video) { }
        // Showing a custom view hides the WebView and adds the custom view as the container's
        // second child. Hiding it undoes both.
        assertEquals(View.GONE, view.visibility)
        assertSame(video, container.getChildAt(1))
        chrome.onHideCustomView()
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1, container.childCount)

        var handed = false
        // The chrome client hands the request, with the view itself, to mFileChooserCallback and
        // returns its result.
        view.mFileChooserCallback = FileChooserListener { webView, _, _ -> handed = webView === view; true }
        assertTrue(chrome.onShowFileChooser(view, null, null) && handed)
    }

    @Test
    fun viewClientKeepsWebLinksAndSecurePagesInsideAndSendsTheRestToApps() {
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        val client = shadowOf(view).webViewClient
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/a"))
        assertEquals("https://example.com/a", shadowOf(view).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/b")))
        // Neither web link starts an activity.
        assertNull(shadowOf(app).nextStartedActivity)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:team@example.com"))
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("mailto:team@example.com"), mail.action to mail.data)
    }
}
