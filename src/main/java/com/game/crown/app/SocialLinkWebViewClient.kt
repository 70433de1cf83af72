package com.game.crown.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Holds no per-navigation state, only constant package lists and the header map, so one instance
 * serves every link the WebView reports.
 */
open class SocialLinkWebViewClient : WebViewClient() {

    // Sık görülen sosyal uygulama paket adları
    private val PKGS_FB = listOf("com.facebook.katana", "com.facebook.lite")
    /**
     * The X helpers pin their intents to the first entry of this list only.
     */
    private val PKGS_X = listOf(
        "com.twitter.android"
    )
    private val PKGS_TG = listOf(
        "org.telegram.messenger", "org.telegram.messenger.web"
    )
    private val PKGS_WA = listOf(
        "com.whatsapp", "com.whatsapp.w4b"
    )
    private val PKGS_IG = listOf(
        "com.instagram.android", "com.instagram.lite"
    )

    /**
     * Passed with every loadUrl this class makes (Facebook, Telegram, WhatsApp and intent
     * fallbacks). Loads the WebView performs after a false return do not carry it.
     */
    private val extraHeaders: Map<String, String> = mapOf(
        "X-Requested-With" to ""
    )

    /**
     * Used on API 24 and later. A missing URL returns false, so the WebView loads the request
     * normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url?.toString() ?: return false
        return handleUrl(view, url)
    }

    /**
     * Called by older WebView versions that pass only the URL string, and routed the same way.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        if (url == null) return false
        return handleUrl(view, url)
    }

    // --------------------------- Core handler ---------------------------

    private fun handleUrl(view: WebView, rawUrl: String): Boolean {
        // intent:// → Intent.parseUri + fallback_url
        if (rawUrl.startsWith("intent://", ignoreCase = true)) {
            return handleIntentScheme(view, rawUrl)
        }

        // l.instagram.com / l.facebook.com → ?u= ile gerçek hedefi çöz
        val unwrapped = unwrapLinkshim(rawUrl)

        // Normalize (http→https)
        val url = ensureHttps(unwrapped)
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: ""
        // Opaque or custom-scheme URIs may have no host; the empty string then only lets the
        // scheme checks below match.
        val host = uri.host?.lowercase() ?: ""

        // --- Instagram (öncelikli yönlendirme)
        val isInstagram = scheme == "instagram" || scheme == "ig" ||
                host == "instagram.com" || host == "www.instagram.com" ||
                host == "m.instagram.com" || host == "l.instagram.com"

        if (isInstagram) {
            return tryOpenInstagramAppOnly(view.context, url)
        }

        // --- X / Twitter
        if (scheme == "x" || scheme == "twitter" ||
            host == "x.com" || host == "www.x.com" || host == "mobile.twitter.com" || host.endsWith(
                "twitter.com"
            )
        ) {
            // Like the Instagram branch, this returns false when nothing resolves, so the page
            // loads in the WebView.
            return tryOpenXAppOnly(view.context, url)
        }

        // --- Facebook
        if (scheme == "fb" || host == "fb.com" || host.endsWith("facebook.com")) {
            // The Facebook, Telegram and WhatsApp helpers always return true, either opening the
            // app or loading a fallback page.
            return openFacebook(view, url)
        }

        // --- Telegram
        if (scheme == "tg" || scheme == "telegram" || host == "t.me" || host == "telegram.me" || host == "telegram.org") {
            return openTelegram(view, url)
        }

        // --- WhatsApp
        if (scheme == "whatsapp" || host == "wa.me" || host == "api.whatsapp.com" || host.endsWith("whatsapp.com")) {
            return openWhatsApp(view, url)
        }

        // Diğer schemes: varsa uygulamayı dene, yoksa webde devam
        if (scheme.isBlank() || scheme in listOf("http", "https")) return false
        // Reached only for non-blank schemes other than http and https, such as market: or
        // mailto:.
        return tryOpenExternalStrict(view, url)
    }

    // intent:// → Intent.parseUri(URI_INTENT_SCHEME).
    // Çözülemezse Instagram/X ipuçlarını dene, sonra sosyal bir https fallback varsa onu kullan.
    private fun handleIntentScheme(view: WebView, intentUrl: String): Boolean {
        val ctx = view.context
        try {
            // A malformed intent URI throws here, and the catch below shows the toast.
            val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
            // Clearing component and selector means the activity is chosen by action, data and
            // package only, not by a class named inside the link; the link's own launch flags are
            // dropped too, and its extras before the start.
            intent.component = null
            intent.selector = null
            intent.flags = 0
            addLaunchFlags(ctx, intent)
            val pkg = intent.`package`

            // If a resolved activity exists, it is started with its extras removed.
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent.replaceExtras(null as Bundle?))
                return true
            } else {
                //fallback_url (https://t.me/..., https://wa.me/..., vs.)
                val data = intent.dataString ?: ""
                // The Instagram hint is checked before the X hint, so data mentioning both goes to
                // Instagram.
                val igHint =
                    pkg == "com.instagram.android" || data.contains("instagram.com", true)
                val xHint =
                    pkg == "com.twitter.android" || data.contains("x.com", true) || data.contains("twitter.com",true)

                if (igHint) {
                    // Instagram intent’ini host+path’e çevirip tryOpenInstagramAppOnly(ctx, https...) kullan
                    val host = intent.data?.host ?: "instagram.com"
                    val path = intent.data?.encodedPath ?: ""
                    val httpsIg = "https://$host$path"
                    if (tryOpenInstagramAppOnly(ctx, httpsIg)) return true
                } else if (xHint) {
                    // Uses the full data string when present; otherwise it falls back to the bare
                    // x.com home page.
                    val httpsX = intent.dataString ?: "https://x.com"
                    if (tryOpenXAppOnly(ctx, httpsX)) return true
                }

                // Son çare: fallback_url ile web'de aç
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (!fallbackUrl.isNullOrBlank() && isSocialHost(fallbackUrl)) {
                    view.loadUrl(ensureHttps(fallbackUrl), extraHeaders)
                } else {
                    Toast.makeText(ctx, "App not found. Please try another method.", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(view.context, "App not found. Please try another method.", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // --------------------------- App-first helpers ---------------------------

    //Instagram için: profil deep link + app-package link, ikisinde de app yoksa durdur
    private fun tryOpenInstagramAppOnly(ctx: Context, httpUrl: String): Boolean {
        // Repeats the unwrap and https normalization, so the result is the same whether the URL
        // came from handleUrl or from handleIntentScheme.
        val normalized = ensureHttps(
            unwrapLinkshim(httpUrl)
        )

        // Kullanıcı adını çıkart
        val uri = Uri.parse(normalized)
        val host = (uri.host ?: "").lowercase()
        val segs = uri.pathSegments ?: emptyList()
        val first = segs.firstOrNull() ?: ""
        // Examples: /_u/name and /name both give "name", while /p/ABC or /reel/ABC give an empty
        // username because those first segments are reserved.
        val username = when {
            first == "_u" && segs.size >= 2 -> segs[1]
            first.isNotBlank() && first !in listOf(
                "p", "reel", "tv", "stories",
                "explore", "accounts", "directory"
            ) -> first

            else -> ""
        }

        val candidates = buildList {
            when {
                // PROFİLE
                username.isNotBlank() && (host.endsWith("instagram.com") || host == "l.instagram.com") -> {
                    add(Uri.parse("https://instagram.com/_u/$username"))
                    add(Uri.parse("instagram://user?username=$username"))
                }

            }
            add(Uri.parse(normalized))
        }

        // ------------- 1) Paketi bilerek dene -------------
        for (pkg in PKGS_IG) {
            for (dataUri in candidates) {
                val intent = Intent(Intent.ACTION_VIEW, dataUri).setPackage(pkg)
                val launchIntent = addLaunchFlags(ctx, intent)
                if (launchIntent.resolveActivity(ctx.packageManager) != null) {
                    try {
                        ctx.startActivity(launchIntent); return true
                    } catch (e: Exception) {
                        // A start failure returns false at once, without trying the remaining
                        // candidates.
                        return false
                    }
                }
            }
        }
        // ------------- 2) Paketsiz VIEW: çözen bir uygulama varsa dene, yoksa durdur -------------
        for (dataUri in candidates) {
            val plain = addLaunchFlags(ctx, Intent(Intent.ACTION_VIEW, dataUri))
            if (plain.resolveActivity(ctx.packageManager) != null) {
                try {
                    ctx.startActivity(plain); return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
        // No handler was found. In handleUrl this lets the WebView load the link; in
        // handleIntentScheme it moves on to the fallback URL.
        return false
    }

    // Intent'lerin aksiyon/data kopyalarını önce paketli, sonra paketsiz dener
    private fun startWithAnyPackageList(
        ctx: Context,
        intents: List<Intent>,
        pkgs: List<String>
    ): Boolean {
        // önce paketli
        for (i in intents) {
            for (p in pkgs) {
                // Only action and data are copied, so each try is a fresh intent with BROWSABLE
                // and launch flags re-added. With one Telegram intent, the order is
                // org.telegram.messenger, then org.telegram.messenger.web, then any handler.
                val pinned = addLaunchFlags(ctx, Intent(i.action, i.data).setPackage(p))
                if (pinned.resolveActivity(ctx.packageManager) != null) {
                    try {
                        ctx.startActivity(pinned); return true
                    } catch (e: Exception) {
                        // Any start failure returns false, and the caller then loads its web
                        // fallback.
                        return false
                    }
                }
            }
        }
        // sonra paketsiz
        for (i in intents) {
            val plain = addLaunchFlags(ctx, Intent(i.action, i.data))
            if (plain.resolveActivity(ctx.packageManager) != null) {
                try {
                    ctx.startActivity(plain); return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
        return false
    }

    //X
    //Profil, Tweet
    private fun tryOpenXAppOnly(ctx: Context, httpUrl: String): Boolean {
        val normalized = ensureHttps(httpUrl)
        // Uses path segments only, so query parameters such as ?s=20 play no part in picking
        // candidates.
        val segs = Uri.parse(normalized).pathSegments ?: emptyList()
        val candidates = mutableListOf<Intent>()

        // Tweet ID
        val statusIdx = segs.indexOfFirst { it == "status" || it == "statuses" }
        if (statusIdx >= 0 && statusIdx + 1 < segs.size) {
            val tweetId = segs[statusIdx + 1].filter { it.isDigit() }
            if (tweetId.isNotEmpty()) {
                candidates.add(
                    addLaunchFlags(
                        ctx,
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("twitter://status?id=$tweetId")
                        ).setPackage(PKGS_X.first())
                    )
                )
            }
        }
        // Profil
        val username = segs.firstOrNull()?.trim('@')?.takeIf { it.isNotEmpty() }
        if (username != null) {
            candidates.add(
                addLaunchFlags(
                    ctx,
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=$username")
                    ).setPackage(PKGS_X.first())
                )
            )
        }

        // paketli X
        candidates.add(
            addLaunchFlags(
                ctx,
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(normalized)
                ).setPackage(PKGS_X.first())
            )
        )

        // önce paketli adaylar
        for (c in candidates) {
            // Every candidate here is already pinned to the X package, so the first one it
            // resolves wins, in the order status, profile, then the page URL.
            if (c.resolveActivity(ctx.packageManager) != null) {
                try {
                    ctx.startActivity(c); return true
                } catch (e: Exception) {
                    return false
                }
            }
        }

        // paketsiz fallback
        for (c in candidates) {
            // Dropping the package lets any app that claims the twitter: scheme or the https URL
            // open it.
            val plain = addLaunchFlags(ctx, Intent(c.action, c.data))
            if (plain.resolveActivity(ctx.packageManager) != null) {
                try {
                    ctx.startActivity(plain); return true
                } catch (e: Exception) {
                    return false
                }
            }
        }
        // Returning false leaves the page to the WebView, or lets handleIntentScheme try its
        // fallback.
        return false
    }

    // --------------------------- Generic opener ---------------------------

    //FACEBOOK
    // Profili doğrudan Facebook uygulamasında aç ; başarısızsa m.facebook.com’a düş.
    private fun openFacebook(view: WebView, originalUrl: String): Boolean {
        val ctx = view.context
        val httpsUrl = ensureHttpsFacebook(originalUrl)

        // FB intent = fb://facewebmodal/...  (profile veya herhangi bir FB URL’i)
        val appCandidate = Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=$httpsUrl"))
            .setPackage("com.facebook.katana") // sadece resmi uygulamayı hedefle
            .let { addLaunchFlags(ctx, it) }

        // Always returns true; if the app is missing or fails to start, the mobile web URL is
        // loaded.
        return startIntentsOrFallbackWeb(
            ctx, view, listOf(appCandidate), httpsFallbackUrl = httpsUrl
        )
    }

    //Telegram
    //Kanal, Grup, Kullanıcı, [t.me/s/xxx
    // Profili doğrudan Telegram uygulamasında aç ; başarısızsa t.me’ye düş.
    private fun openTelegram(view: WebView, originalUrl: String): Boolean {
        val ctx = view.context
        val src = Uri.parse(originalUrl)
        val scheme = src.scheme?.lowercase() ?: ""
        val intents = mutableListOf<Intent>()

        if (scheme == "tg" || scheme == "telegram") {
            // tg: and telegram: links are passed to the app unchanged.
            intents.add(addLaunchFlags(ctx, Intent(Intent.ACTION_VIEW, src)))
        } else {
            val segs = src.pathSegments ?: emptyList()
            val tg = when {
                segs.isNotEmpty() && (segs[0].equals("joinchat", true) || segs[0].startsWith("+")) -> {
                    val inv = segs.getOrNull(1) ?: segs[0].removePrefix("+")
                    Uri.parse("tg://join?invite=$inv")
                }

                segs.isNotEmpty() -> {
                    val domain = segs[0]
                    val start = src.getQueryParameter("start")
                    if (!start.isNullOrEmpty()) Uri.parse("tg://resolve?domain=$domain&start=$start")
                    else Uri.parse("tg://resolve?domain=$domain")
                }

                else -> Uri.parse("tg://resolve")
            }
            intents.add(addLaunchFlags(ctx, Intent(Intent.ACTION_VIEW, tg)))
        }

        if (startWithAnyPackageList(ctx, intents, PKGS_TG)) return true

        // The https fallback uses the path only, so a t.me link's query, including start, is not
        // carried over. If no t.me form can be built, the original URL is loaded with http
        // rewritten to https.
        val https = tgToHttpsFallback(src) ?: ensureHttps(originalUrl)
        view.loadUrl(https, extraHeaders)
        return true
    }

    //WhatsApp
    //Sohbet, kişi, grup linkleri [wa.me/...]
    // Profili doğrudan Whatsapp uygulamasında aç ; başarısızsa wa.me’ye düş.
    private fun openWhatsApp(view: WebView, originalUrl: String): Boolean {
        val ctx = view.context
        val src = Uri.parse(originalUrl)
        val scheme = src.scheme?.lowercase() ?: ""
        val intents = mutableListOf<Intent>()

        // whatsapp: links are passed on unchanged.
        if (scheme == "whatsapp") {
            intents.add(addLaunchFlags(ctx, Intent(Intent.ACTION_VIEW, src)))
        } else {
            val host = (src.host ?: "").lowercase()
            val segs = src.pathSegments ?: emptyList()
            val phone = when {
                // Example: wa.me/15551234567 takes the phone number from the path, while
                // api.whatsapp.com/send?phone=15551234567 takes it from the query.
                host == "wa.me" && segs.isNotEmpty() -> segs[0]
                else -> src.getQueryParameter("phone") ?: ""
            }
            val text = src.getQueryParameter("text") ?: ""
            // Only the text is URI-encoded. With no phone, the message text, or the whole original
            // URL if the text is blank, becomes the share text.
            val wa = if (phone.isNotBlank()) Uri.parse("whatsapp://send?phone=$phone&text=${
                Uri.encode(
                    text
                )
            }")
            else Uri.parse("whatsapp://send?text=${Uri.encode(text.ifBlank { originalUrl })}")
            intents.add(addLaunchFlags(ctx, Intent(Intent.ACTION_VIEW, wa)))
        }

        if (startWithAnyPackageList(ctx, intents, PKGS_WA)) return true

        // Paket yoksa -> normal https (wa.me) ile webde devam
        view.loadUrl(ensureHttps(originalUrl), extraHeaders)
        // Always true; the WhatsApp web page is the fallback when no app resolves or the start
        // fails.
        return true
    }

    //GENEL
    private fun tryOpenExternalStrict(view: WebView, url: String): Boolean {
        val ctx = view.context
        try {
            // Returns true in every case, including the toast and the exception path, so the
            // WebView never tries to load a non-web scheme.
            val intent = addLaunchFlags(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent)
            } else {
                Toast.makeText(ctx, "App not found. Please try another method.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(view.context, "App not found. Please try another method.", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    // --------------------------- Utils ---------------------------

    private fun addLaunchFlags(ctx: Context, intent: Intent): Intent {
        // With BROWSABLE added, only activities that declare that category can resolve the intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // A start from a non-Activity context needs NEW_TASK, so it is added only then. The same
        // intent object is changed and returned.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    private fun startIntentsOrFallbackWeb(
        ctx: Context, view: WebView, intents: List<Intent>, httpsFallbackUrl: String
    ): Boolean {
        // Any exception during resolve or start falls through to the web fallback, so this always
        // returns true.
        return try {
            // önce açık paketi olanları
            for (i in intents) {
                val pinned = addLaunchFlags(ctx, i)
                if (pinned.resolveActivity(ctx.packageManager) != null) {
                    ctx.startActivity(pinned); return true
                }
            }
            // sonra paketsiz (şema bazlı) olanları
            for (i in intents) {
                // The copy keeps only action and data, dropping the package so scheme handlers
                // other than the pinned app can match.
                val noPkg = addLaunchFlags(ctx, Intent(i.action, i.data))
                if (noPkg.resolveActivity(ctx.packageManager) != null) {
                    ctx.startActivity(noPkg); return true
                }
            }
            // hiçbiri yok → web
            view.loadUrl(httpsFallbackUrl, extraHeaders); true
        } catch (e: Exception) {
            view.loadUrl(httpsFallbackUrl, extraHeaders); true
        }
    }

    private fun isSocialHost(u: String): Boolean {
        val h = Uri.parse(u).host?.lowercase() ?: ""
        // Allow-list for browser_fallback_url in handleIntentScheme. It repeats the host checks
        // handleUrl uses for routing, plus l.facebook.com.
        return (h == "fb.com" || h.endsWith("facebook.com") || h == "l.facebook.com" || h == "x.com" || h == "www.x.com" || h.endsWith(
            "twitter.com"
        ) || h == "t.me" || h == "telegram.me" || h == "telegram.org" || h == "wa.me" || h == "api.whatsapp.com" || h.endsWith(
            "whatsapp.com"
        ) || h == "instagram.com" || h == "www.instagram.com" || h == "m.instagram.com" || h == "l.instagram.com")
    }

    private fun unwrapLinkshim(url: String): String {
        val u = Uri.parse(url)
        val host = u.host?.lowercase() ?: ""
        if (host == "l.instagram.com" || host == "l.facebook.com") {
            val inner = u.getQueryParameter("u")
            if (inner != null) return inner
        }
        return url
    }

    private fun ensureHttps(url: String): String {
        return if (url.startsWith("http://", ignoreCase = true)) "https://" + url.removePrefix("http://")
        else url
    }

    private fun ensureHttpsFacebook(url: String): String {
        val h = ensureHttps(url)
        return if (!h.contains("://m.facebook.com") && h.contains("://facebook.com")) h.replace("://facebook.com","://m.facebook.com")
        else h
    }

    private fun tgToHttpsFallback(u: Uri): String? {
        val host = u.host ?: return null
        val path = u.path ?: ""
        val domain = u.getQueryParameter("domain")
        val invite = u.getQueryParameter("invite")
        return when {
            u.scheme?.lowercase() == "tg" && u.authority == "resolve" -> {
                if (!domain.isNullOrBlank()) "https://t.me/$domain" else null
            }
            u.scheme?.lowercase() == "tg" && u.authority == "join" -> {
                if (!invite.isNullOrBlank()) "https://t.me/+$invite" else null
            }
            // Any of these three hosts is mapped onto t.me with the same path.
            host == "t.me" || host == "telegram.me" || host == "telegram.org" ->
                "https://t.me$path"
            else -> null
        }
    }
}
