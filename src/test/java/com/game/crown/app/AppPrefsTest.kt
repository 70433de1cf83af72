/*
 * Checks AppPrefs' URL, HTTP and OneSignal helpers, and checks VisitTrackingWorker, which builds
 * the saved link. The HTTP test queues two responses on a MockWebServer: sendEvent takes the first
 * and httpGetCode takes the second. After shutdown, the same calls exercise the failure paths. The
 * worker test runs the worker through WorkManager three times over one preferences store. Its
 * later assertions therefore depend on what the earlier runs left behind.
 */
package com.game.crown.app

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val client = OkHttpClient()

    @Test
    fun appendParamPicksTheDelimiterAndEncodes() {
        assertEquals("a?x=1&k=v%20b", AppPrefs.appendParam("a?x=1", "k", "v b"))
        assertEquals("a?k%26=%3D%2F", AppPrefs.appendParam("a", "k&", "=/"))
    }

    @Test
    fun eventsAndStatusCodesGoOverHttpAndFailuresAreSwallowed() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(204))
        // server.url("") ends with a slash, and sendEvent appends the path directly. Trimming the
        // slash keeps the request path "/p" instead of "//p".
        val base = server.url("").toString().trimEnd('/')
        AppPrefs.sendEvent(client, base, "/p", "uniq visit", "17-42")
        assertEquals("/p?event=uniq%20visit&timestamp_user_id=17-42", server.takeRequest().path)
        assertEquals(204, AppPrefs.httpGetCode(client, "$base/code"))
        server.shutdown()
        // With the server shut down the connection fails with an IOException, which httpGetCode
        // maps to 0.
        assertEquals(0, AppPrefs.httpGetCode(client, "$base/code"))
        AppPrefs.sendEvent(client, base, "/p", "lost", "17-42")
        assertTrue(ShadowLog.getLogsForTag("MyLog").any { it.msg.startsWith("EVENT send fail (lost)") })
    }

    @Test
    fun oneSignalIdIsReadFromEachStoredForm() {
        // OneSignal keeps its own store in this app; the rule is read from a store of the test's own.
        val ctx = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("test-$name", mode)
        }
        val store = ctx.getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
        // Values are added lowest priority first: operations, then properties, then identity. Each
        // new value takes over because the helper checks identity, properties and operations in
        // that order.
        assertEquals("", AppPrefs.getOneSignalIdFromModelStore(ctx))
        store.edit().putString("MODEL_STORE_operations", """{"onesignalId":"from-object"}""").commit()
        assertEquals("from-object", AppPrefs.getOneSignalIdFromModelStore(ctx))
        // A quoted JSON string with escaped inner quotes, which exercises the unquoting branch.
        store.edit().putString("MODEL_STORE_properties", """"[{\"onesignalId\":\"from-quoted\"}]"""").commit()
        assertEquals("from-quoted", AppPrefs.getOneSignalIdFromModelStore(ctx))
        // The first element has no id and is skipped, so the id comes from the second.
        store.edit().putString("MODEL_STORE_identity", """[{"x":1},{"onesignalId":"from-array"}]""").commit()
        assertEquals("from-array", AppPrefs.getOneSignalIdFromModelStore(ctx))
    }

    @Test
    fun workerSplitsTheCampaignKeepsItsUserIdAndRunsOnce() {
        freshWorkManager(app)
        val prefs = AppPrefs.prefs(app)
        // Stores the three AppsFlyer fields, runs one worker to a finished state and returns the
        // link the worker saved.
        fun runWorker(campaign: String): String {
            prefs.edit().putString(PrefKeys.AF_CAMPAIGN, campaign).putString(PrefKeys.AF_SITEID, "site")
                .putString(PrefKeys.AF_AD, "ad").commit()
            val request = OneTimeWorkRequestBuilder<VisitTrackingWorker>().build()
            val workManager = WorkManager.getInstance(app)
            workManager.enqueue(request)
            await { workManager.getWorkInfoById(request.id).get()?.takeIf { it.state.isFinished } }
            return prefs.getString(PrefKeys.K_SAVED_LINK, null)!!
        }
        val full = runWorker("a_b_c_d_e_f_g")
        // Seven underscore-separated parts map their first six to sub1 to sub6. Site and ad go to
        // sub9 and sub10 at the end.
        assertTrue(full, full.contains("?nzyxEOQX=1&sub1=a&sub2=b&sub3=c&sub4=d&sub5=e&sub6=f&idfa="))
        assertTrue(full.endsWith("&sub9=site&sub10=ad"))
        // A second run with campaign "x_y" leaves the saved link unchanged.
        assertEquals(full, runWorker("x_y"))

        // Removing K_CLOAK_DONE lets the worker build again. A campaign without underscores puts
        // site and ad in sub5 and sub6 instead.
        prefs.edit().remove(PrefKeys.K_CLOAK_DONE).commit()
        val plain = runWorker("single")
        assertTrue(plain, plain.contains("?nzyxEOQX=1&sub5=site&sub6=ad&idfa="))
        // Both links carry the same timestamp_user_id, so the id made on the first run is kept and
        // reused.
        val userId = Regex("timestamp_user_id=([^&]+)")
        assertEquals(userId.find(full)!!.groupValues[1], userId.find(plain)!!.groupValues[1])
    }
}
