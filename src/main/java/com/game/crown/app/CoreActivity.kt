/*
 * Hosts a full-screen WebView that loads the URL passed in the launching intent and connects the
 * page to Android for popup windows, camera and microphone grants, and file uploads. Each pending
 * web request waits in a field until the matching activity-result callback answers it and clears
 * it: permission requests in pendingWebPermissionRequest, file choosers in uploadMessage. On start
 * it also handles notification permission and, on a background coroutine, reports a push-subscribe
 * event once, guarded by a stored flag. All result launchers are registered during construction or
 * onCreate, before the activity starts, as the Activity Result API requires.
 */
package com.game.crown.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.onesignal.OneSignal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

class CoreActivity : AppCompatActivity(), FileChooserListener {
    /**
     * Must be answered exactly once, so every path that replies or gives up sets it back to null.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private lateinit var webView: CoreViewMy
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var requestCameraMicLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Only one request is held; a newer request from the page replaces an older one still waiting
     * for its dialog result.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null

    /**
     * Registered as a property initializer, so it exists before onCreate runs, which the Activity
     * Result API requires.
     */
    private val requestNotificationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            Log.d("MyLog", "POST_NOTIFICATIONS granted → nudge OS")
            (application as App).nudgeOneSignalReinitBackoff()
        } else {
            Log.d("MyLog", "User denied POST_NOTIFICATIONS")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra's key is the package name. If the URL is missing or blank, the activity
        // finishes before webView is assigned, which is why the lifecycle methods check
        // isInitialized.
        val url = intent.getStringExtra(applicationContext.packageName)
        if (url.isNullOrBlank()) {
            finish(); return
        }

        val root = RelativeLayout(this)
        val webViewContainer = FrameLayout(this)
        webView = CoreViewMy(this)
        setContentView(root)

        webViewContainer.addView(webView)
        root.addView(
            webViewContainer,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )

        // These launchers must be registered here in onCreate, before the activity reaches
        // STARTED, or registration throws.
        registerPermissionLauncher()
        registerCameraMicLauncher()
        askNotificationPermission()
        maybeSendPushSubscribeOnce()

        webView.webViewClient = SocialLinkWebViewClient()
        webView.mFileChooserCallback = this
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                Log.d("MyLog", "onCreateWindow")
                // Returning false tells WebView that no new window was created.
                val parent = view ?: return false
                val ctx = parent.context
                val transport = when (val obj = resultMsg?.obj) {
                    is WebView.WebViewTransport -> obj
                    else -> return false
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) TODO("VERSION.SDK_INT < O")

                // Captured so that a popup's navigation can still pass through the parent page's
                // link rules.
                val outerClient = parent.webViewClient as? SocialLinkWebViewClient

                // The popup only catches its first navigation, hands it to the parent WebView and is then destroyed.
                val tempWebView = WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The popup cannot open windows of its own, so popups never nest.
                    settings.setSupportMultipleWindows(false)
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.userAgentString = parent.settings.userAgentString
                    webViewClient = object : SocialLinkWebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            v: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            val url = request.url?.toString() ?: return false
                            // Handling is tried in order: first the popup's own
                            // SocialLinkWebViewClient logic, then the parent's client, and if both
                            // decline, the parent simply loads the URL. In every case the popup
                            // returns true and is destroyed on a later pass of the parent's
                            // message loop, after this callback has returned.
                            if (!super.shouldOverrideUrlLoading(v, request)) {
                                if (outerClient?.shouldOverrideUrlLoading(parent, request) != true) {
                                    parent.loadUrl(url)
                                }
                            }
                            parent.post {
                                runCatching { v.stopLoading() }
                                v.destroy()
                            }
                            return true
                        }

                        // This is the older String overload, and it runs the same chain of
                        // handlers for WebView versions that still call it.
                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(
                            v: WebView,
                            url: String?
                        ): Boolean {
                            if (url == null) return false
                            if (!super.shouldOverrideUrlLoading(v, url)) {
                                if (outerClient?.shouldOverrideUrlLoading(parent, url) != true) {
                                    parent.loadUrl(url)
                                }
                            }
                            parent.post {
                                runCatching { v.stopLoading() }
                                v.destroy()
                            }
                            return true
                        }

                        // A popup whose page finishes without triggering an override is destroyed
                        // as well, so it never lingers.
                        override fun onPageFinished(v: WebView, url: String?) {
                            parent.post { v.destroy() }
                        }
                    }
                }

                // The transport hands the new WebView to the engine, and sendToTarget completes
                // the window creation; returning true confirms that it happened.
                transport.setWebView(tempWebView)
                resultMsg?.sendToTarget()
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // Hands off to ensureCameraMic on the UI thread, because that method may launch a
                // system permission dialog.
                runOnUiThread { ensureCameraMic(request) }
            }

            // Delegates to the activity's FileChooserListener implementation, so the callback is
            // stored in the same uploadMessage field as for CoreViewMy's own chooser.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean = this@CoreActivity.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }

        // Loaded only after the clients are set, so that even the first navigation goes through
        // them.
        webView.loadUrl(url)
    }

    private fun registerCameraMicLauncher() {
        requestCameraMicLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
                val camGranted = perms[Manifest.permission.CAMERA] == true
                val micGranted = perms[Manifest.permission.RECORD_AUDIO] == true
                // A result that arrives with no pending web request is ignored.
                val req = pendingWebPermissionRequest ?: return@registerForActivityResult
                val needCam = req.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true
                val needMic = req.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true

                // A resource that the page did not ask for never blocks the grant. For example, if
                // the page asks only for video and camera is granted, then allowMic is true and
                // the request is granted. If it asks for both and the microphone is refused, the
                // whole request is denied, because there is no partial grant.
                val allowCam = if (needCam) camGranted else true
                val allowMic = if (needMic) micGranted else true

                if (allowCam && allowMic) {
                    // Grants the full list the page asked for, including resource types other than
                    // video and audio.
                    req.grant(req.resources)
                } else {
                    req.deny()
                }
                pendingWebPermissionRequest = null
            }
    }

    /**
     * Stores the request before any dialog can open, so the launcher callback can find it later.
     * When the needed OS permissions are already present, the request is answered at once.
     */
    private fun ensureCameraMic(request: PermissionRequest) {
        pendingWebPermissionRequest = request

        val wantCam = request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true
        val wantMic = request.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) == true

        val hasCam = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

        // Asks only for the permissions that are both wanted and missing. For example, a page that
        // wants only audio, without RECORD_AUDIO granted, produces a launch with just
        // RECORD_AUDIO.
        if ((!hasCam && wantCam) || (!hasMic && wantMic)) {
            val perms = buildList {
                if (wantCam && !hasCam) add(Manifest.permission.CAMERA)
                if (wantMic && !hasMic) add(Manifest.permission.RECORD_AUDIO)
            }.toTypedArray()
            requestCameraMicLauncher.launch(perms)
        } else {
            request.grant(request.resources)
            pendingWebPermissionRequest = null
        }
    }

    override fun onResume() {
        super.onResume()
        // The WebView may never have been created if onCreate finished early.
        if (this::webView.isInitialized) webView.onResume()
    }

    override fun onPause() {
        // Pauses the WebView before calling super, the reverse of the order used in onResume.
        if (this::webView.isInitialized) webView.onPause()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Navigates back only within the WebView's own history.
        if (this::webView.isInitialized && webView.canGoBack()) webView.goBack()
    }

    private fun registerPermissionLauncher() {
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on. Below that,
        // no dialog is needed and the nudge runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                (application as App).nudgeOneSignalReinitBackoff()
            } else {
                requestNotificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            (application as App).nudgeOneSignalReinitBackoff()
        }
    }

    private fun maybeSendPushSubscribeOnce() {
        val prefs = AppPrefs.prefs(this)
        // This flag makes the report happen once across launches. It is set only after sendEvent
        // has been called.
        if (prefs.getBoolean(PrefKeys.K_PUSH_SUB_SENT, false)) {
            Log.d("MyLog", "push_subscribe already sent → skip")
            return
        }

        val tsUid = prefs.getString(PrefKeys.K_TIMESTAMP_UID, "") ?: ""
        val baseUrl = "https://events.example"
        val http = OkHttpClient()

        // Polls for up to 10 s until a push subscription id is available, then reports it once.
        CoroutineScope(Dispatchers.IO).launch {
            // Polls at 600 ms intervals until the 10 s deadline, so there are at most about 17
            // attempts.
            val deadline = System.currentTimeMillis() + 10_000

            while (System.currentTimeMillis() < deadline) {
                // Any exception from the SDK, such as one thrown before initialization, counts as
                // not opted in.
                val isOptedIn = runCatching {
                    OneSignal.User.pushSubscription?.optedIn == true
                }.getOrElse { false }

                val permGranted = AppPrefs.areNotificationsEnabled(applicationContext)
                // Either an SDK opt-in or notifications enabled at the OS level is enough to send.
                val canSend = isOptedIn || permGranted

                val subIdNow: String? = runCatching {
                    OneSignal.User.pushSubscription?.id
                }.getOrNull()

                val subIdFromStore: String? = AppPrefs.getOneSignalIdFromModelStore(applicationContext)

                // The live subscription id is preferred; when it is null or blank, the stored id
                // is used instead.
                val oneSignalId = subIdNow?.takeIf { it.isNotBlank() } ?: subIdFromStore

                if (canSend && !oneSignalId.isNullOrBlank()) {
                    AppPrefs.sendEvent(
                        http,
                        baseUrl,
                        TrackingConfig.PATH,
                        TrackingConfig.EVENT_PUSH_SUBSCRIBE,
                        tsUid
                    )
                    // Written right after sendEvent returns, so later calls return early at the
                    // check above.
                    prefs.edit().putBoolean(PrefKeys.K_PUSH_SUB_SENT, true).apply()
                    return@launch
                }

                // If the deadline passes without a send, the flag stays false and the next
                // onCreate starts polling again.
                delay(600)
            }
        }
    }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = uploadMessage ?: return@registerForActivityResult
        // parseResult yields null for a cancelled picker, and that null is passed on so the page's
        // upload request still ends.
        val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        cb.onReceiveValue(uris)
        uploadMessage = null
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A callback still waiting is answered with null first, so it is not left unanswered when
        // the new one replaces it.
        uploadMessage?.onReceiveValue(null)
        uploadMessage = filePathCallback

        return try {
            val intent = fileChooserParams?.createIntent()
            if (intent != null) {
                fileChooserLauncher.launch(intent)
                true
            } else {
                // When no intent can be built, the method returns false, WebView will not expect a
                // reply, and the stored callback is dropped.
                uploadMessage = null
                Toast.makeText(this, "No file chooser", Toast.LENGTH_LONG).show()
                false
            }
        } catch (e: ActivityNotFoundException) {
            // The same cleanup applies when no activity can handle the chooser intent.
            uploadMessage = null
            Toast.makeText(this, "Can't open File Chooser", Toast.LENGTH_LONG).show()
            false
        }
    }
}
