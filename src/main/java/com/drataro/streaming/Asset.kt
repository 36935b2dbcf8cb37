/*
 * Serializable image asset: a media storage key, or a legacy site path when it has none.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val storageKey: String? = null,
    val legacyPath: String? = null,
)
