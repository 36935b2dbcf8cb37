/*
 * Progress payload holding one entry, a list, or both, each optional.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class ProgressResponse(
  val progress: WatchProgress? = null,
  val progresses: List<WatchProgress> = emptyList(),
)
