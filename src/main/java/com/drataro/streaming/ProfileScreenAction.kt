/*
 * Turns handleProfileScreenAction into a no-argument function object. Each call forwards the
 * stored mode, repository, profile, callback and both states, and returns the handler's result.
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState

private class ProfileScreenAction(
    private val mode: ViewerMode,
    private val repository: DrataroRepository,
    private val profile: ViewerProfile,
    private val callback: () -> Unit,
    private val selectedProfile: MutableState<ViewerProfile?>,
    private val editing: MutableState<Boolean>,
) : () -> Any? {
    override fun invoke(): Any? {
        return handleProfileScreenAction(mode, repository, profile, callback, selectedProfile, editing)
    }
}
