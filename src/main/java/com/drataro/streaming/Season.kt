/*
 * Models one season's metadata, episodes and keyed assets for kotlinx serialization, with defaults
 * filling fields absent from input.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

/**
 * The assets map is encoded through AssetsSerializer instead of the default map format.
 */
@Serializable
data class Season(
    val id: String = "",
    val number: Int = 1,
    val name: String = "",
    val year: Int? = null,
    val status: String = "",
    val isReleased: Boolean = true,
    @Serializable(with = AssetsSerializer::class)
    val assets: Map<String, Asset> = emptyMap(),
    val episodes: List<Episode> = emptyList(),
    val playerBumperUrl: String? = null,
)
