/*
 * The HTTP client's cookie store, kept in SharedPreferences so a restart keeps the session, along
 * with the account last confirmed for it. invalidateAndClear drops both, and from then on this
 * instance neither returns nor stores cookies, so answers still arriving for a closed session
 * can't bring it back.
 */
package com.drataro.streaming

import android.app.Application
import android.content.Context
import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.client.plugins.cookies.fillDefaults
import io.ktor.client.plugins.cookies.matches
import io.ktor.http.Cookie
import io.ktor.http.Url
import io.ktor.util.date.GMTDate

class DrataroSessionCookies(context: Application, site: String) : CookiesStorage {
    private val prefs = context.getSharedPreferences("drataro-session", Context.MODE_PRIVATE)
    private val siteUrl = Url(site)
    private val cookies = runCatching {
        drataroJson.decodeFromString<List<Cookie>>(prefs.getString("cookies", "[]")!!)
    }.getOrDefault(emptyList()).toMutableList()
    private var invalidated = false

    /** Whether an unexpired cookie for the site is stored. */
    fun hasSession(): Boolean = synchronized(this) { !invalidated && live().any { it.matches(siteUrl) } }

    fun cachedAccount(): Account? = runCatching {
        prefs.getString("account", null)?.let { drataroJson.decodeFromString<Account>(it) }
    }.getOrNull()

    fun remember(account: Account) {
        synchronized(this) { if (!invalidated) prefs.edit().putString("account", drataroJson.encodeToString(account)).apply() }
    }

    fun invalidateAndClear() = synchronized(this) {
        invalidated = true
        cookies.clear()
        prefs.edit().remove("cookies").remove("account").apply()
    }

    override suspend fun get(requestUrl: Url): List<Cookie> =
        synchronized(this) { if (invalidated) emptyList() else live().filter { it.matches(requestUrl) } }

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        if (cookie.name.isBlank()) return
        synchronized(this) {
            if (invalidated) return
            val stored = cookie.fillDefaults(requestUrl)
            cookies.removeAll { it.name == stored.name && it.domain == stored.domain && it.path == stored.path }
            // Max-Age wins over Expires and becomes an absolute expiry; an expired cookie only
            // deletes the stored one.
            val expires = cookie.maxAge?.let { GMTDate(System.currentTimeMillis() + it * 1000L) } ?: cookie.expires
            if (expires == null || expires.timestamp > System.currentTimeMillis()) cookies += stored.copy(maxAge = null, expires = expires)
            persist()
        }
    }

    override fun close() = Unit

    /** Drops expired cookies and returns the rest. */
    private fun live(): List<Cookie> {
        if (cookies.removeAll { (it.expires?.timestamp ?: Long.MAX_VALUE) <= System.currentTimeMillis() }) persist()
        return cookies.toList()
    }

    private fun persist() = prefs.edit().putString("cookies", drataroJson.encodeToString(cookies.toList())).apply()
}
