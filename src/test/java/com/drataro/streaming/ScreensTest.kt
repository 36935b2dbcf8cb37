/*
 * Drives MainActivity's screens against a freshly set up test server: home rows, search and
 * collection filters, a saved list, a release link and continue-watching. Every wait goes through
 * waitFor, which pushes the test clock forward on each poll and, given a list tag, scrolls that
 * list to bring a match into view.
 */
package com.drataro.streaming

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule(order = 0)
    val backend = FreshBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 20 seconds until a node matches or, given a list tag, until scrolling that
     * list to a match succeeds; && binds tighter than ||, so the scroll is tried only when list is
     * set.
     */
    private fun waitFor(matcher: SemanticsMatcher, list: String? = null) = compose.waitUntil(20_000) {
        compose.mainClock.advanceTimeBy(100) // the retries' pauses run on the test clock
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() || list != null && runCatching { compose.onNodeWithTag(list).performScrollToNode(matcher) }.isSuccess
    }
    private fun openFarolFromCatalog() {
        compose.click("Catálogo")
        compose.click("O Farol")
        waitFor(hasText("Temporada 2"), "detail") // its detail is in, so its buttons no longer move down under a click
    }

    @Test
    fun homeShowsTheCarouselAndTheRowsOfTheServer() {
        waitFor(hasTestTag("highlights"))
        waitFor(hasContentDescription("O Farol") and hasAnyAncestor(hasTestTag("highlights")))
        // Each pair is a home row heading and a title expected on home; both are waited for
        // separately, so only their presence is checked.
        for ((row, title) in listOf("Em alta" to "A Última Estação", "Adicionados recentemente" to "Cidade Submersa", "Filmes" to "A Última Estação",
            "Séries" to "O Farol", "Em breve" to "Cidade Submersa", "Coleções" to "Suspense")) {
            waitFor(hasText(row), "home")
            waitFor(hasText(title), "home")
        }
        // A draft title never reaches home, and no continue-watching row shows here.
        compose.onNodeWithText("Rascunho").assertDoesNotExist()
        compose.onNodeWithText("Continuar assistindo").assertDoesNotExist()
    }

    @Test
    fun searchAndACollectionFilterTheCatalog() {
        waitFor(hasTestTag("highlights"))
        compose.click("Buscar")
        // An empty query shows the no-results message rather than the whole catalog.
        compose.onNodeWithText("Nenhum conteúdo encontrado.").assertExists()
        compose.onNodeWithTag("catalog-search-input").performTextInput("farol")
        waitFor(hasText("O Farol"))
        compose.onNodeWithText("A Última Estação").assertDoesNotExist()
        compose.onNodeWithText("Nenhum conteúdo encontrado.").assertDoesNotExist()
        compose.onNodeWithTag("catalog-search-input").performTextReplacement("inexistente")
        waitFor(hasText("Nenhum conteúdo encontrado."))
        compose.onNodeWithText("O Farol").assertDoesNotExist()

        compose.click("Início")
        waitFor(hasText("Suspense"), "home")
        compose.click("Suspense")
        waitFor(hasText("Ver tudo"))
        compose.onNodeWithText("Cidade Submersa").assertExists()
        compose.onNodeWithText("A Última Estação").assertDoesNotExist()
        compose.click("Início")                              // the same collection chosen again opens it again
        waitFor(hasText("Suspense"), "home")
        compose.click("Suspense")
        waitFor(hasText("Ver tudo"))
        compose.click("Ver tudo")
        waitFor(hasText("A Última Estação"))
    }

    @Test
    fun myListIsSavedOnTheServerForTheSignedInViewer() {
        val email = "gratis@drataro.test"
        compose.signIn(email, "gratis-senha-1")
        openFarolFromCatalog()
        compose.click("Minha lista")
        // The add is checked on the server's saved list for this account, polled because the
        // request is asynchronous.
        compose.waitUntil(20_000) { backend.server.savedList(email) == listOf("o-farol") }
        // performScrollTo brings the back button into view first, since it may be scrolled off in
        // the detail.
        compose.onNodeWithTag("detail-back").performScrollTo().performClick()
        compose.click("Minha lista")
        waitFor(hasText("O Farol"))
        compose.click("O Farol")
        waitFor(hasText("Temporada 2"), "detail")
        compose.click("Minha lista")
        compose.waitUntil(20_000) { backend.server.savedList(email).isEmpty() }
        compose.onNodeWithTag("detail-back").performScrollTo().performClick()
        // Removing the only title empties both the server list and the Minha lista screen.
        waitFor(hasText("Sua lista está vazia."))
    }

    @Test
    fun aReleaseLinkOpensItsTitleWhoseFailedLoadRetries() {
        waitFor(hasTestTag("highlights"))
        // With the server set to fail title loads three times, opening the link ends on the error
        // message and the later Tentar novamente succeeds.
        backend.server.failTitles(3)
        // An explicit view intent built from the server's url plus the title slug and a lancamento
        // query.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(backend.server.url + "o-farol?lancamento=e-farol-201"), compose.activity, MainActivity::class.java)
        // Delivered as a new intent to the activity already running, on the UI thread where
        // activity callbacks run.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link) }
        waitFor(hasText("Não foi possível carregar este conteúdo."))
        compose.click("Tentar novamente")
        waitFor(hasText("E01: A Chegada"), "detail")
        compose.click("Temporada 2")
        waitFor(hasText("E01: Maré Alta"), "detail")
        waitFor(hasText("Trailer · Trailer oficial"), "detail")
        compose.click("Extras")
        waitFor(hasText("Extra · Por trás das câmeras"), "detail")
    }

    @Test
    fun aResumableProgressContinuesWatching() {
        compose.signIn("premium@drataro.test", "premium-senha-1", "Ana Premium")
        // A signed-in account with progress gets a Continuar assistindo heading on home that is
        // not itself clickable.
        waitFor(hasText("Continuar assistindo") and !hasClickAction(), "home")
        openFarolFromCatalog()
        // On the title's detail the progress shows as a clickable Continuar.
        waitFor(hasText("Continuar") and hasClickAction())
    }
}
