package com.game.crown.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    private val client = OkHttpClient()
    private var workerStarted = false

    /** Saves the attribution that VisitTrackingWorker reads; the worker runs once data has come or failed. */
    val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
            val edit = AppPrefs.prefs(applicationContext).edit()
            listOf(
                "campaign" to PrefKeys.AF_CAMPAIGN,
                "af_siteid" to PrefKeys.AF_SITEID,
                "af_ad" to PrefKeys.AF_AD,
                "media_source" to PrefKeys.AF_MEDIA_SOURCE,
                "af_channel" to PrefKeys.AF_CHANNEL
            ).forEach { (name, key) -> data?.get(name)?.let { edit.putString(key, it.toString()) } }
            edit.apply()
            Log.d("MyLog", "AF conversion data: $data")
            runVisitWorker()
        }

        override fun onConversionDataFail(error: String?) {
            Log.d("MyLog", "AF conversion data failed: $error")
            runVisitWorker()
        }

        override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}

        override fun onAttributionFailure(error: String?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LoadingScreen() }
        val prefs = AppPrefs.prefs(this)

        // A notification click (App's listener) is handled on this start only.
        var pushRoute: String? = null
        if (prefs.getBoolean(PrefKeys.K_PUSH_ONE_TIME, false)) {
            pushRoute = prefs.getString(PrefKeys.K_PUSH_PENDING_TYPE, null)
            prefs.edit().remove(PrefKeys.K_PUSH_ONE_TIME).apply()
        }
        val clickUrl = prefs.getString(PrefKeys.K_PUSH_CLICK_URL, null)
        if (pushRoute == "browser" && !clickUrl.isNullOrBlank()) {
            Log.d("MyLog", "Push → browser: $clickUrl")
            sendEvent(TrackingConfig.EVENT_PUSH_OPEN_BROWSER)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
            finish()
            return
        }
        if (pushRoute == "webview") sendEvent(TrackingConfig.EVENT_PUSH_OPEN_WEBVIEW)

        val savedLink = prefs.getString(PrefKeys.K_SAVED_LINK, null)
        if (prefs.getBoolean(PrefKeys.K_CLOAK_DONE, false) && !savedLink.isNullOrBlank()) {
            openWeb(savedLink)
            return
        }
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, applicationContext)
        AppsFlyerLib.getInstance().start(this)
    }

    private fun runVisitWorker() {
        lifecycleScope.launch {
            if (workerStarted) return@launch
            workerStarted = true
            val request = OneTimeWorkRequestBuilder<VisitTrackingWorker>().build()
            val workManager = WorkManager.getInstance(applicationContext)
            workManager.enqueue(request)
            workManager.getWorkInfoByIdFlow(request.id).first { it?.state?.isFinished == true }
            AppPrefs.prefs(applicationContext).getString(PrefKeys.K_SAVED_LINK, null)?.let { openWeb(it) }
        }
    }

    private fun openWeb(link: String) {
        startActivity(Intent(this, CoreActivity::class.java).putExtra(packageName, link))
        sendEvent(TrackingConfig.EVENT_WEBVIEW_OPEN)
        finish()
    }

    private fun sendEvent(event: String) {
        val tsUid = AppPrefs.prefs(this).getString(PrefKeys.K_TIMESTAMP_UID, "").orEmpty()
        CoroutineScope(Dispatchers.IO).launch {
            AppPrefs.sendEvent(client, TrackingConfig.BASE, TrackingConfig.PATH, event, tsUid)
        }
    }
}

val AccentPalette = listOf(
    Color(0xFF00D2FF), // cyan
    Color(0xFFFF8A00), // orange
    Color(0xFF7C4DFF), // violet
    Color(0xFF00E676), // green
    Color(0xFFFF1744)  // red
)

/* ===================== Фоновая обёртка ===================== */
@Composable
fun Bg(theme: Int, overlay: Float = 0.25f, content: @Composable BoxScope.() -> Unit) {
    // The overlay alpha sets how much of the background is hidden; 0 leaves it untouched, 1 makes
    // it fully black.
    Box(modifier = Modifier.fillMaxSize()) {
        // затемняющий слой под содержимым
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = overlay))
        )
        // Content is emitted after the dimming layer, so it draws above it and is not darkened.
        content()
    }
}

/* ===================== Экран загрузки ===================== */
@Composable
fun LoadingScreen() {
    Bg(theme = 0, content = backgroundContent)
}
