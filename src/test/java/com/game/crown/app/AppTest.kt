/*
 * Checks that App startup initializes OneSignal and registers a notification click listener that
 * records, in the app's preferences, where the next launch should go. The test reaches into the
 * SDK's lifecycle service by reflection and fires the registered listeners directly with a
 * hand-built click event. It then reads the resulting preferences.
 */
package com.game.crown.app

import androidx.test.core.app.ApplicationProvider
import com.onesignal.OneSignal
import com.onesignal.common.events.EventProducer
import com.onesignal.core.internal.time.ITime
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationClickResult
import com.onesignal.notifications.internal.Notification
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: App = ApplicationProvider.getApplicationContext()

    @Test
    fun startSetsUpOneSignalWhoseClicksStoreTheirRoute() {
        assertTrue(OneSignal.isInitialized)
        // The click listeners as OneSignal holds them and fires them on a notification click.
        val lifecycle = OneSignal.getService<INotificationLifecycleService>()
        @Suppress("UNCHECKED_CAST")
        val listeners = lifecycle.javaClass.getDeclaredField("extOpenedCallback")
            .apply { isAccessible = true }.get(lifecycle) as EventProducer<INotificationClickListener>
        assertTrue(listeners.hasSubscribers)
        val prefs = AppPrefs.prefs(app)
        // Builds a click whose notification launchURL and result url both equal launchUrl.
        fun click(launchUrl: String?) = listeners.fire {
            it.onClick(object : INotificationClickEvent {
                override val notification = Notification(JSONObject(), OneSignal.getService<ITime>()).apply { launchURL = launchUrl }
                override val result = object : INotificationClickResult {
                    override val actionId: String? = null
                    override val url = launchUrl
                }
            })
        }

        // A non-blank URL sets the one-time flag, stores the URL and marks the pending type
        // "browser".
        click("https://promo.example/a")
        assertTrue(prefs.getBoolean(PrefKeys.K_PUSH_ONE_TIME, false))
        assertEquals("browser", prefs.getString(PrefKeys.K_PUSH_PENDING_TYPE, null))
        assertEquals("https://promo.example/a", prefs.getString(PrefKeys.K_PUSH_CLICK_URL, null))

        // A blank URL switches the pending type to "webview" and removes the URL stored by the
        // previous click.
        click(" ")
        assertEquals("webview", prefs.getString(PrefKeys.K_PUSH_PENDING_TYPE, null))
        assertFalse(prefs.contains(PrefKeys.K_PUSH_CLICK_URL))
    }
}
