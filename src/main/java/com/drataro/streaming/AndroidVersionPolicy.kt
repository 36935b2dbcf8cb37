/*
 * Ties an activity to the shared version rule: after initializing AndroidVersionPolicies, it calls
 * refresh every minute while the activity is started and finishes the activity once the rule flow
 * emits a blocked rule.
 */
package com.drataro.streaming

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

internal const val DRATARO_BUILD_HEADER = "X-Drataro-App-Build"
internal const val DRATARO_DOWNLOAD_PAGE = "https://app-downloads.example/download"

internal fun ComponentActivity.enforceAndroidVersionPolicy() {
    AndroidVersionPolicies.initialize(applicationContext)
    lifecycleScope.launch {
        // repeatOnLifecycle cancels the polling loop and the wait when the activity stops, and
        // restarts both on the next start, so polling never runs in the background.
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Re-fetch the policy once a minute while the activity is started.
            launch {
                while (isActive) {
                    AndroidVersionPolicies.refresh()
                    delay(60_000)
                }
            }
            // Close the activity as soon as this build is reported as blocked.
            AndroidVersionPolicies.rule.filter { it != null && it.isBlocked }.first()
            finish()
        }
    }
}
