/*
 * The base URLs the app talks to. They come from BuildConfig.SITE_URL unless the system property
 * "drataro.site" names another site (the stub server, in the tests and the start command); the
 * other fixed hosts that the app calls are moved onto that site too, path and query unchanged.
 */
package com.drataro.streaming

object BuildEnv {
    private val override: String? get() = System.getProperty("drataro.site")?.trimEnd('/')?.plus("/")

    fun siteBaseUrl(): String = override ?: BuildConfig.SITE_URL

    fun apiBaseUrl(): String = siteBaseUrl() + "api/"

    /** [url] as it is, or on the overriding site when one is set. */
    fun route(url: String): String = override?.let { site -> site + url.substringAfter("://").substringAfter('/', "") } ?: url
}
