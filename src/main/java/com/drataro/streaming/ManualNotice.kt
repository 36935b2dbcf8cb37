/*
 * Serializable notice written by hand on the server: its id, the notification's title and text,
 * and the slug of the title it opens, if any.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ManualNotice(
    val id: String,
    val title: String = "",
    val message: String = "",
    val titleSlug: String? = null,
)
