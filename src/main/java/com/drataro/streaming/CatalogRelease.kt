/*
 * Value type for a catalog release with id, label and episode flag.
 */
package com.drataro.streaming

data class CatalogRelease(
    val id: String,
    val label: String,
    val episode: Boolean,
)
