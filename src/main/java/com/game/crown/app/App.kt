/*
 * Sets up OneSignal push when the process starts and saves notification clicks to preferences for
 * later handling. onCreate initialises the SDK, opts the push subscription in if permission
 * exists, and attaches a click listener. It then repeats init on a timer.
 * nudgeOneSignalReinitBackoff repeats init plus opt-in on the class's own scope.
 */
package com.game.crown.app

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class App : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration, as the app's manifest has no startup provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob stops one failed child from cancelling the scope; only
     * nudgeOneSignalReinitBackoff launches here.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()

        try {
            OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")
            Log.d("MyLog", "OneSignal inited (Application)")
        } catch (e: Throwable) {
            Log.d("MyLog", "OneSignal init failed in Application: ${e.message}")
        }

        // Opt-in runs only if notification permission is already granted; otherwise the
        // subscription is not touched here.
        if (OneSignal.Notifications.permission) {
            OneSignal.User.pushSubscription.optIn()
        }

        try {
            OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                override fun onClick(event: INotificationClickEvent) {
                    val p = AppPrefs.prefs(applicationContext)
                    val launchUrl = event.notification.launchURL

                    // This flag is set on every click, with or without a launch URL, as a separate
                    // write before the type.
                    p.edit().putBoolean(PrefKeys.K_PUSH_ONE_TIME, true).apply()

                    // A blank URL counts as absent, so "" or "   " takes the webview branch.
                    if (!launchUrl.isNullOrBlank()) {
                        Log.d("MyLog", "OS click → browser target: $launchUrl")
                        p.edit()
                            .putString(PrefKeys.K_PUSH_PENDING_TYPE, "browser")
                            .putString(PrefKeys.K_PUSH_CLICK_URL, launchUrl)
                            .apply()
                    } else {
                        Log.d("MyLog", "OS click → open in WebView (no launchURL)")
                        // Removing the URL keeps a value from an earlier browser click from being
                        // read with the webview type.
                        p.edit()
                            .putString(PrefKeys.K_PUSH_PENDING_TYPE, "webview")
                            .remove(PrefKeys.K_PUSH_CLICK_URL)
                            .apply()
                    }
                }
            })
            Log.d("MyLog", "OneSignal click listener attached (Application)")
        } catch (e: Throwable) {
            Log.d("MyLog", "OneSignal addClickListener failed (Application): ${e.message}")
        }

        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The delays run in sequence, so re-init happens about 20, 40 and 60 seconds after
                // onCreate. One try wraps all three, so a throw skips the rest.
                delay(20_000)
                OneSignal.initWithContext(this@App, "YOUR_ONESIGNAL_APP_ID")
                Log.d("MyLog", "OneSignal re-inited after 20 sec")

                delay(20_000)
                OneSignal.initWithContext(this@App, "YOUR_ONESIGNAL_APP_ID")
                Log.d("MyLog", "OneSignal re-inited after 40 sec")

                delay(20_000)
                OneSignal.initWithContext(this@App, "YOUR_ONESIGNAL_APP_ID")
                Log.d("MyLog", "OneSignal re-inited after 60 sec")
            } catch (e: Throwable) {
                Log.d("MyLog", "Re-init failed: ${e.message}")
            }
        }
    }

    /**
     * Each wait counts from the previous attempt, so five attempts start about 0, 1, 4, 11 and 26
     * seconds after the call. Each attempt has its own try, so a failure does not stop the later
     * ones.
     */
    fun nudgeOneSignalReinitBackoff() {
        appScope.launch {
            val waits = listOf(0L, 1_000L, 3_000L, 7_000L, 15_000L)
            for (w in waits) {
                delay(w)
                try {
                    OneSignal.initWithContext(this@App, "YOUR_ONESIGNAL_APP_ID")
                    OneSignal.User.pushSubscription.optIn()
                    Log.d("MyLog", "OS re-init+optIn after ${w}ms (post-permission)")
                } catch (e: Throwable) {
                    Log.d("MyLog", "OS re-init failed after ${w}ms: ${e.message}")
                }
            }
        }
    }
}
