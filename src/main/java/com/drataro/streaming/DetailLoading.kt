/*
 * Runs a suspending load up to three times, waiting 300 ms and then 900 ms between tries; the last
 * try's failure propagates unchanged.
 */
package com.drataro.streaming

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.delay

internal suspend fun <T> retryInitialDetail(load: suspend () -> T): T {
    val delays = listOf(300L, 900L)
    delays.forEach { delayMillis ->
        try {
            return load()
        } catch (e: Exception) {
            if (e is ResponseException) {
                // Only these status codes are retried, so a 404, for example, is rethrown at once.
                if (e.response.status.value !in setOf(408, 500, 502, 503, 504)) throw e
            } else if (e !is HttpRequestTimeoutException && e !is IOException) {
                throw e
            }
            delay(delayMillis)
        }
    }
    return load()
}
