/*
 * Serializable catalog collection: a named, ordered group of titles (by slug) with a cover given
 * as a media key or a site path. Declared in the package, it stands before kotlin.collections.Collection.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class Collection(
    val id: String = "",
    val slug: String = "",
    val name: String = "",
    val coverKey: String? = null,
    val coverUrl: String? = null,
    val order: Int = 0,
    val titles: List<String> = emptyList(),
)
