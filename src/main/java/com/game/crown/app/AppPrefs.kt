/*
 * Gathers helpers that the app's startup and tracking code share: a private preferences store, a
 * timestamped user id, notification state, several device and SDK identifiers, and plain GET
 * requests that report a status code or send an event. The identifier getters never return null.
 * Failures become a random UUID or an empty string, so callers can build URLs without null checks.
 * The suspend functions move blocking work onto Dispatchers.IO, so coroutines on the main thread
 * can call them. The object holds no state of its own; anything that persists lives in
 * SharedPreferences.
 */
package com.game.crown.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppPrefs {
    /**
     * Every caller gets the same file, named PrefKeys.PREFS. Values written by one component, such
     * as the saved link written by the worker, are therefore read by the others.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PrefKeys.PREFS, Context.MODE_PRIVATE)

    fun generateTimestampUserId(): String {
        // Integer division drops the milliseconds, so two ids made in the same second share this
        // prefix and differ only in the random digits.
        val ts = System.currentTimeMillis() / 1000
        // Seconds since epoch, a dash, then seven random digits (for example "<seconds>-0482913");
        // the digits may repeat.
        val rnd = (0..9).map { ('0'..'9').random() }.take(7).joinToString("")
        // Ten digits are drawn and the first seven kept, so the part after the dash is always
        // exactly seven characters.
        return "$ts-$rnd"
    }

    /* ---------- Уведомления ---------- */
    fun areNotificationsEnabled(ctx: Context): Boolean {
        // Any throwable from the notification manager counts as disabled, so an unknown state is
        // treated as off.
        return try {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        } catch (_: Throwable) {
            false
        }
    }

    /* ---------- Идентификаторы ---------- */
    fun getAndroidId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()

    /**
     * The Play services lookup blocks, so it runs on the IO dispatcher. Any exception, for example
     * when Play services are missing, is printed and replaced by a random UUID.
     */
    suspend fun getAdvertisingIdOrFallback(ctx: Context): String =
        withContext(Dispatchers.IO) {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
                // Each call without an available advertising id yields a new random UUID, so
                // fallbacks differ between calls.
                info.id ?: UUID.randomUUID().toString()
            } catch (e: Exception) {
                e.printStackTrace()
                UUID.randomUUID().toString()
            }
        }

    /**
     * Reads the id straight from the preferences file named "OneSignal", looking through three
     * stored models rather than asking the SDK.
     */
    fun getOneSignalIdFromModelStore(ctx: Context): String {
        val sp = ctx.getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
        val keys = listOf("MODEL_STORE_identity", "MODEL_STORE_properties", "MODEL_STORE_operations")

        // Accepts a JSON array of objects, a single JSON object, or either of them wrapped as a
        // quoted JSON string. For example, "[{\"onesignalId\":\"a\"}]" with its outer quotes is
        // unquoted to [{"onesignalId":"a"}], and the array loop returns "a". Returns null when no
        // shape yields a non-empty onesignalId.
        fun tryExtract(raw: String): String? {
            val trimmed = raw.trim()
            // значение может храниться как JSON-строка в кавычках
            val cleaned = if (trimmed.startsWith("\"") && trimmed.endsWith("\""))
                // Strips the outer quotes and unescapes \" and \\ so the inner text parses as
                // JSON.
                trimmed.substring(1, trimmed.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
            else trimmed

            try {
                val arr = JSONArray(cleaned)
                for (i in 0 until arr.length()) {
                    // Elements that are not objects are skipped, so mixed arrays still work. The
                    // first element with a non-empty id wins.
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optString("onesignalId")
                    if (id.isNotEmpty()) return id
                }
            } catch (_: JSONException) { }
            try {
                // Reached when the text was not an array or the array held no id. If the text is
                // an array, this parse throws, and the helper returns null.
                val obj = JSONObject(cleaned)
                val id = obj.optString("onesignalId")
                if (id.isNotEmpty()) return id
            } catch (_: JSONException) { }

            return null
        }

        // Keys are tried in the listed order and the first non-empty onesignalId wins; absent keys
        // are skipped.
        for (k in keys) {
            val raw = sp.getString(k, null) ?: continue
            tryExtract(raw)?.let { return it }
        }
        // Returns an empty string, never null, when no stored value yields an id.
        return ""
    }

    /**
     * A null UID or any failure inside the AppsFlyer SDK becomes an empty string.
     */
    fun getAppsFlyerUidSafe(ctx: Context): String =
        try { AppsFlyerLib.getInstance().getAppsFlyerUID(ctx) ?: "" } catch (_: Throwable) { "" }

    /* ---------- Сеть / события ---------- */
    fun appendParam(url: String, key: String, value: String): String {
        // For example, appendParam("a?x=1", "k", "v b") gives "a?x=1&k=v%20b".
        val delim = if (url.contains("?")) "&" else "?"
        // Reserved characters in both key and value are escaped. appendParam("a", "k&", "=/")
        // gives "a?k%26=%3D%2F".
        return url + delim + Uri.encode(key) + "=" + Uri.encode(value)
    }

    suspend fun httpGetCode(client: OkHttpClient, url: String): Int =
        withContext(Dispatchers.IO) {
            // The request is built outside the try. A URL that OkHttp cannot parse therefore
            // throws IllegalArgumentException to the caller instead of yielding 0.
            val req = Request.Builder().url(url).get().build()
            try {
                // 0 stands for a network failure and never matches a real HTTP status.
                client.newCall(req).execute().use { resp -> resp.code }
            } catch (_: IOException) { 0 }
        }

    suspend fun sendEvent(
        client: OkHttpClient,
        base: String,
        path: String,
        event: String,
        tsUid: String
    ) {
        // Base and path are joined as given; only event and tsUid are encoded. Base "…", path "/p"
        // and event "uniq visit" give "/p?event=uniq%20visit&timestamp_user_id=17-42" as the
        // request path.
        val url = base + path + "?event=" + Uri.encode(event) + "&timestamp_user_id=" + Uri.encode(tsUid)
        withContext(Dispatchers.IO) {
            // Throwable is caught, so sendEvent returns normally on any failure, including a URL
            // that cannot be parsed.
            try {
                // The body is ignored and the response closed at once; failures are only logged,
                // never thrown.
                client.newCall(Request.Builder().url(url).get().build()).execute().close()
                // Both outcomes are logged under the tag MyLog, which is where the tests look for
                // the "EVENT send fail (…)" text.
                Log.d("MyLog", "EVENT sent: $event, URL = $url")
            } catch (t: Throwable) {
                Log.d("MyLog", "EVENT send fail ($event): ${t.message}")
            }
        }
    }
}
