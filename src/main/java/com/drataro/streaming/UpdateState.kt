/*
 * What the update flow shows: nothing (the default), a check under way, a release on offer, its
 * download with the bytes received so far, the archive check, a staged file ready to install, or
 * a message. AppUpdates replaces it wholesale at every step.
 */
package com.drataro.streaming

import java.io.File

data class UpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val transferredBytes: Long = 0,
    val verifying: Boolean = false,
    val ready: File? = null,
    val message: String? = null,
)
