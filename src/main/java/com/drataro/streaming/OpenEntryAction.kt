/*
 * Click action that passes its stored title to the supplied callback.
 */
package com.drataro.streaming

private class OpenEntryAction(
    private val openTitle: (Title) -> Unit,
    private val entry: Title
) : (() -> Unit) {
    override operator fun invoke() {
        openTitle(entry)
    }

}
