/*
 * Runs MainActivity under Robolectric against the stub server, with FreshBackend putting the
 * repository back in its first state before each test. One test waits for the highlights pager,
 * then checks that the signed-out home offers "Entrar" and, further down the home list, the "Em
 * alta" row. The other checks that the font, drawables and XML resource still resolve through
 * their R ids to the expected entry names and load.
 */
package com.drataro.streaming

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.res.ResourcesCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val backend = FreshBackend()

    /**
     * Order 1 runs this rule inside FreshBackend, so the server and repository are reset before
     * MainActivity starts.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheHomeFilledFromTheServer() {
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("highlights").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Entrar").assertExists()
        // The row can lie below the visible part of the home list; scrolling to it makes sure it
        // is composed before the assertion looks for it.
        compose.onNodeWithTag("home").performScrollToNode(hasText("Em alta"))
        compose.onNodeWithText("Em alta").assertExists()
    }

    @Test
    fun resourcesKeepTheIdsOfRJava() {
        val activity = compose.activity
        assertEquals("drataro_sans_regular", activity.resources.getResourceEntryName(R.font.drataro_sans_regular))
        assertNotNull(ResourcesCompat.getFont(activity, R.font.drataro_sans_regular))
        for ((id, name) in listOf(R.drawable.ic_offline_back to "ic_offline_back", R.drawable.ic_release_notification to "ic_release_notification",
            R.drawable.drataro_icon to "drataro_icon", R.drawable.ic_google_sign_in to "ic_google_sign_in")) {
            assertEquals(name, activity.resources.getResourceEntryName(id))
            assertNotNull(activity.getDrawable(id))
        }
        assertEquals("update_paths", activity.resources.getResourceEntryName(R.xml.update_paths))
    }
}
