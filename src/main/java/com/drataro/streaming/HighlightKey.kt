/*
 * The key of a highlight: its slug, or its id when the slug is blank.
 */
package com.drataro.streaming

internal fun highlightKey(title: Title): String = title.slug.ifBlank { title.id }
