/*
 * Wraps loadProfileScreen in a suspending callable object that forwards the stored repository,
 * loading state and message state.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ProfileScreenLoad(
    private val repository: DrataroRepository,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String>,
)  {
    suspend operator fun invoke(scope: CoroutineScope) {
        loadProfileScreen(repository, loading, message)
    }
}
