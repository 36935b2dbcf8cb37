/*
 * Keeps the Android version rule for this build. initialize loads a cached rule once from private
 * shared preferences. refresh fetches a new rule over HTTPS and publishes it through the rule
 * state flow. A rule whose mode is "off" clears both the flow and the cache. A mutex keeps
 * concurrent refreshes from interleaving. If initialize has not run, refreshed rules are published
 * but not saved.
 */
package com.drataro.streaming

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AndroidVersionPolicies {
  private const val policyUrl = "https://policy.example/api/app/android/version-policy"

  /**
   * The cache is keyed by this build's version, so a rule saved under any other key is never read
   * back.
   */
  private val buildKey = "2.1.55"

  private var preferences: SharedPreferences? = null

  private val active = MutableStateFlow<AndroidVersionRule?>(null)

  val rule: StateFlow<AndroidVersionRule?> = active.asStateFlow()

  private val lock = Mutex()

  fun initialize(context: Context) {
    if (preferences != null) {
      return
    }

    val values = context.getSharedPreferences("drataro-android-version-policy", Context.MODE_PRIVATE)
    preferences = values
    // A cached value that fails decoding or validate() leaves the rule null instead of throwing.
    active.value =
      values.getString(buildKey, null)
        ?.let { encoded ->
          runCatching {
            drataroJson.decodeFromString(AndroidVersionRule.serializer(), encoded).validate()
          }.getOrNull()
        }
  }

  suspend fun refresh() {
    lock.withLock {
      try {
        val current = withContext(Dispatchers.IO) {
          requestRule()
        }
        active.value = current.takeIf { it.mode != "off" }
        preferences?.edit {
          if (current.mode == "off") {
            remove(buildKey)
          } else {
            putString(buildKey, drataroJson.encodeToString(AndroidVersionRule.serializer(), current))
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A failed refresh keeps the last known rule.
      }
    }
  }

  private fun requestRule(): AndroidVersionRule {
    val url = Uri.parse(BuildEnv.route(policyUrl)).buildUpon()
      .appendQueryParameter("package", "com.drataro.streaming.preview.paralelo")
      .appendQueryParameter("version", "2.1.55")
      .build()
    val connection = URL(url.toString()).openConnection() as HttpsURLConnection
    // Redirects are not followed, so any 3xx response fails the status check below.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 4_000
    connection.readTimeout = 4_000
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Cache-Control", "no-cache")

    try {
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        error("Check failed.")
      }
      val body = connection.inputStream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // The body is capped at 4096 bytes. After four full 1024-byte reads, one more byte
          // throws, while a body of exactly 4096 bytes passes.
          if (output.size() + read > 4096) {
            error("Check failed.")
          }
          output.write(buffer, 0, read)
        }
        output.toString(Charsets.UTF_8.name())
      }
      return drataroJson.decodeFromString(AndroidVersionRule.serializer(), body).validate()
    } finally {
      // Runs on success and on every failure path, including the status and size checks.
      connection.disconnect()
    }
  }
}
