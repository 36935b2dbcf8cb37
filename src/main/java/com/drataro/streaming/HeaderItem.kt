/*
 * Renders the given header composable as the content of a lazy-list item.
 */
package com.drataro.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.HeaderItem(header: @Composable () -> Unit) = header()
