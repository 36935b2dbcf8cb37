/*
 * Serializable wrapper around one title's details; null when the server has no such title.
 */
package com.drataro.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TitleResponse(val title: Title? = null)
