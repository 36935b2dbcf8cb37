/*
 * Maps each emitted page index cyclically onto keys, so index 7 with 3 keys activates keys[1].
 */
package com.drataro.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class HighlightCollector(
    private val keys: List<String>,
    private val activeHighlight: MutableState<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activeHighlight.value = keys[value % keys.size]
    }
}
