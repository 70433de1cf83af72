/*
 * Wraps a WebView so that every constructor applies one fixed setup: cookies and third-party
 * cookies are on, JavaScript and storage are enabled, popups are allowed, and safe browsing is
 * used where the platform offers it. The setup then installs two inner clients and a download
 * listener. MyChromeClient swaps the page for a fullscreen custom view inside the parent
 * FrameLayout, and it passes file-chooser requests to mFileChooserCallback when one is set.
 * MyViewClient keeps http, https and blob navigation inside the view and hands other schemes to
 * the system. Downloads are queued with DownloadManager into the public Downloads folder.
 */
package com.game.crown.app

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.webkit.WebViewFeature
import java.io.File
import java.util.UUID

class CoreViewMy : WebView {

    /** ChromeClient uses to show a zoomed-on-top video */
    private var customView: View? = null

    //-Callbacks for WebChromeClient-
    /** WebChromeClient listener for showing the file chooser dialog      */
    var mFileChooserCallback: FileChooserListener? = null

    /** Initialize WebView appearance and settings         */
    @SuppressLint("SetJavaScriptEnabled")
    private fun init(
        acceptCookies: Boolean,
        acceptThirdPartyCookies: Boolean,
        context: Context
    ) {
        // The CookieManager singleton is shared by the whole app, so the accept-cookie flag
        // affects every WebView. The third-party flag is set for this view only.
        CookieManager.getInstance().apply {
            setAcceptCookie(acceptCookies)
            setAcceptThirdPartyCookies(this@CoreViewMy, acceptThirdPartyCookies)
        }
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            // A page loaded over https will not load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        // -popups
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)
        // --Wide Viewport
        settings.useWideViewPort = true
        // The page is laid out at the width given by its viewport meta tag, or at a wide default
        // width. It is then zoomed out to fit the screen.
        settings.loadWithOverviewMode = true
        // override User-Agent setup
        settings.userAgentString = WebSettings.getDefaultUserAgent(context)
        // Two guards apply here. The androidx feature check covers the WebView provider, and API
        // 26 is the level that added the settings property. Any Throwable from the setter is
        // ignored, so setup goes on without safe browsing.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    settings.safeBrowsingEnabled = true
                } catch (t: Throwable) {
                    // Ignore, not available
                }
            }
        }

        // set own version of webChromeClient
        webChromeClient = MyChromeClient()
        // set own version of webViewClient
        webViewClient = MyViewClient()

        // In Kotlin, property initializers run before a secondary constructor's body, so
        // mDownloadListener is already built when init runs.
        setDownloadListener(mDownloadListener)
    }

    // широкоформатное отображение содержимого
    private val matchParentLayout =
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    /** Class extends ChromeClient to implement onShowCustomView and onShowFileChooser                */
    private inner class MyChromeClient : WebChromeClient() {
        override fun onShowCustomView(
            view: View,
            callback: CustomViewCallback
        ) {
            // The WebView stays attached but hidden while the custom view covers the parent.
            visibility = GONE
            view.layoutParams = matchParentLayout
            (getParent() as FrameLayout).addView(view)
            customView = view
        }

        override fun onHideCustomView() {
            // If no custom view was recorded, the parent is emptied and only this WebView is added
            // back. Any sibling views are lost.
            if (customView != null) (getParent() as FrameLayout).removeView(customView)
            else {
                (parent as FrameLayout).removeAllViews()
                (parent as FrameLayout).addView(this@CoreViewMy)
            }
            customView = null
            visibility = VISIBLE
        }

        // When no listener is set, the default WebChromeClient handles the request and returns
        // false, meaning no chooser is shown.
        override fun onShowFileChooser(
            wv: WebView,
            fpc: ValueCallback<Array<Uri>>?,
            fcp: FileChooserParams?
        ): Boolean {
            // Aufruf vom FileChooserListener, wenn WebChromeClient den Dateiauswahldialog anfordert
            return mFileChooserCallback?.onShowFileChooser(wv, fpc, fcp)
                ?: super.onShowFileChooser(wv, fpc, fcp)
        }
    }

    /** Class extends WebViewClient to implement shouldOverrideUrlLoading                   */
    private inner class MyViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returning false lets the WebView load the URL itself.
            val uri = request?.url ?: return false
            // keep http(s) & blob inside WebView
            if (uri.scheme?.lowercase() in listOf("http", "https", "blob")) return false
            return try {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // NEW_TASK lets startActivity work even when the view's context is not an
                    // Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                true // навигацию обработали сами
            } catch (e: ActivityNotFoundException) {
                false // не смогли — пусть WebView попробует сам (или покажет страницу ошибки)
            }
        }

        /**
         * Older platforms call this overload. Here web schemes are loaded explicitly and true is
         * returned, while the newer overload returns false for the same case.
         */
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url == null) return false

            val uri = Uri.parse(url)

            // keep http(s) & blob inside WebView
            when (uri.scheme?.lowercase()) {
                "http", "https", "blob" -> {
                    view?.loadUrl(url)
                    return true
                }
            }

            // anything else is opened in the system app
            return try {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                true
            } catch (_: ActivityNotFoundException) {

                false
            }
        }

    }

    /** Standard constructors */
    constructor(context: Context) : super(context) {
        // All three constructors enable both first-party and third-party cookies.
        init(true, true, context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(true, true, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(true, true, context)
    }
    private val mDownloadListener =
    DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(url)

            // эвристика имени файла
            var fileName = uri.lastPathSegment
            // This can be null for an unknown MIME type; the when below then falls back to the
            // bare generated name.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            val base = "file_${System.currentTimeMillis()}_${UUID.randomUUID()}"
            fileName = when {
                !fileName.isNullOrBlank() -> fileName
                !ext.isNullOrBlank() -> "$base.$ext"
                else -> base
            }

            // The page's user agent is forwarded so the server sees the same client that requested
            // the download.
            val req = DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                .setMimeType(mimeType)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .setDescription("Downloading...")

            // On Android 10 and above the request names only the public Downloads folder and the
            // file name. Older versions build an absolute file URI in the same folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ scoped storage: используем публичные Downloads
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            } else {
                // legacy-путь
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                req.setDestinationUri(Uri.fromFile(file))
            }
            // DownloadManager performs the transfer in the system service; the returned id is not
            // kept.
            dm.enqueue(req)
        } catch (_: Exception) {
            // Any Exception raised while building or enqueuing the request ends here with a short
            // toast, and nothing is retried.
            Toast.makeText(context, "Download failed. Please try again.", Toast.LENGTH_SHORT).show()
        }
    }
}
