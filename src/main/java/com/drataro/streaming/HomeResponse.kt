/*
 * Serializable home endpoint reply: the highlight carousel, the trending titles and the recently
 * added titles, each empty when absent.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val carousel: List<Title> = emptyList(),
    val trending: List<Title> = emptyList(),
    val recentlyAdded: List<Title> = emptyList(),
)
