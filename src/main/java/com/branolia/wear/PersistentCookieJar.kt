package com.branolia.wear

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Cookie jar that keeps its cookies in shared preferences, so the session
 * survives a process restart. Expired cookies are dropped when loading.
 */
internal class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("branolia.cookies", Context.MODE_PRIVATE)
    /**
     * Keyed by name only, so a cookie with the same name replaces the earlier one whatever its
     * domain or path.
     */
    private val cache = mutableMapOf<String, Cookie>()

    init {
        // Every stored string is the cookie's host, a space and the cookie, and is parsed again
        // against that host. Entries that fail to parse are skipped.
        prefs.all.values.filterIsInstance<String>().forEach { stored ->
            Cookie.parse("https://${stored.substringBefore(' ')}/".toHttpUrlOrNull() ?: return@forEach, stored.substringAfter(' '))
                ?.let { cache[it.name] = it }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach {
            cache[it.name] = it
            prefs.edit().putString(it.name, "${it.domain} $it").apply()
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val live = cache.values.filter { it.expiresAt > now }
        // When any cookie has expired, preferences are rewritten from the live set so expired
        // entries are not reloaded on the next start.
        if (live.size != cache.size) {
            cache.keys.retainAll(live.map { it.name }.toSet())
            prefs.edit().clear().apply()
            live.forEach { prefs.edit().putString(it.name, "${it.domain} $it").apply() }
        }
        // Only the cookies whose domain, path and secure flag match the request's URL are sent.
        return live.filter { it.matches(url) }
    }

    fun clear() {
        cache.clear()
        prefs.edit().clear().apply()
    }
}
