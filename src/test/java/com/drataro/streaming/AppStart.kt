/*
 * The start command's host part (`mvn -B test -Pstart`, not run by the test command): starts the
 * stub server, opens MainActivity under Robolectric as a user opens the app, waits for the first
 * screen and prints its texts, then lets the session restore and the first refresh finish and
 * prints the screen again.
 */
package com.drataro.streaming

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule(order = 0)
    val backend = FreshBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Drataro against ${backend.server.url}")
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("highlights").fetchSemanticsNodes().isNotEmpty() }
        printScreen("first screen")
        compose.waitUntil(30_000) { !DrataroRepository.catalog.value.isLoading }
        compose.waitForIdle()
        printScreen("after the session restore (signed in: ${DrataroRepository.session.value.authenticated})")
    }

    private fun printScreen(label: String) {
        println("--- $label")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
