/*
 * Drives MainActivity through profile management and account settings with Compose UI tests, and
 * checks each outcome both on screen and in the state flows of DrataroRepository. FreshBackend is
 * the outer rule, so a freshly set up server is in place before the activity launches. Steps that
 * reach the server are followed by waitFor or waitForText, because their results land
 * asynchronously, and assertions read the repository only after those waits.
 */
package com.drataro.streaming

import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfilesTest {
    /**
     * Order 0 makes this the outer rule: it starts before the compose rule at order 1 and ends
     * after it.
     */
    @get:Rule(order = 0)
    val backend = FreshBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A single shared instance, read directly so the tests can check what the UI changed without
     * going through the screen.
     */
    private val repo = DrataroRepository
    /**
     * Returns the first profile with exactly that name in the current snapshot, or null when there
     * is none; polled because saves and deletions arrive later.
     */
    private fun profile(name: String) = repo.viewerProfiles.value.profiles.firstOrNull { it.name == name }

    @Test
    fun aNewProfileKeepsItsOwnListAndIsDeletedAfterAConfirmation() {
        compose.signIn("premium@drataro.test", "premium-senha-1", "Ana Premium")
        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Gerenciar perfis")
        compose.click("Adicionar perfil")
        compose.onNodeWithText("Nome do perfil").performTextInput("Teatro")
        compose.click("Escolher avatar")
        compose.waitForText("Gato")
        compose.click("Gato")
        compose.click("Salvar")
        compose.waitFor { profile("Teatro") != null }
        // Choosing the avatar labelled Gato stores the id av-gato on the new profile.
        assertEquals("av-gato", profile("Teatro")?.avatarId)
        compose.click("Fechar")
        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Teatro")
        compose.click("Filmes")
        compose.click("A Última Estação")
        compose.click("Minha lista")
        // The new profile starts with an empty list, so after one add the list must be exactly
        // that one slug.
        compose.waitFor { repo.myList.value == setOf("a-ultima-estacao") }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Trocar perfil")   // back to Ana Premium through "who is watching?"
        compose.click("Ana Premium")
        compose.onMainLooper { repo.syncViewerList() }   // a fresh read of the server's list
        // The first profile's list still holds only o-farol, so the title added under Teatro
        // stayed on Teatro's list.
        assertEquals(setOf("o-farol"), repo.myList.value)

        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Gerenciar perfis")
        compose.click("Teatro")
        // This Excluir only opens a confirmation dialog; the profile is removed only after the
        // second Excluir inside it.
        compose.click("Excluir")
        compose.onNodeWithText("Excluir perfil?").assertExists()
        compose.click("Excluir")
        compose.waitFor { profile("Teatro") == null }
    }

    @Test
    fun accountChangesNeedTheRightCodeAndALongPasswordAndAFreeAccountHasNoTheme() {
        compose.signIn("gratis@drataro.test", "gratis-senha-1")
        compose.onNodeWithTag("profile-menu").performClick()   // a second profile doesn't ask who is watching
        compose.click("Gerenciar perfis")
        compose.click("Adicionar perfil")
        compose.onNodeWithText("Nome do perfil").performTextInput("Sala")
        compose.click("Salvar")
        compose.waitFor { profile("Sala") != null }
        compose.onNodeWithText("Quem vai assistir?").assertDoesNotExist()
        compose.click("Fechar")
        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Conta")
        compose.onNodeWithText("Tema do aplicativo").assertDoesNotExist()
        compose.click("Alterar nome ou usuário")
        compose.waitForText("Nome")
        compose.onNodeWithText("Nome").performTextReplacement("Bruno Novo")
        compose.click("Confirmar")
        compose.waitForText("Conta atualizada.")
        assertEquals("Bruno Novo", repo.session.value.account?.name)

        compose.click("Alterar e-mail")
        compose.waitForText("Novo e-mail")
        compose.onNodeWithText("Novo e-mail").performTextInput("bruno@drataro.test")
        compose.onNodeWithText("Senha atual").performTextInput("gratis-senha-1")
        compose.click("Confirmar")
        compose.waitForText("Código")
        // A wrong code is entered first, so the error path is shown before the correct code is
        // used.
        compose.onNodeWithText("Código").performTextInput("00000000")
        compose.click("Confirmar")
        compose.waitForText("Código inválido.")
        // Replacement clears the rejected code; the right code comes from the test server for the
        // new address, and !! fails the test if none was issued.
        compose.onNodeWithText("Código").performTextReplacement(backend.server.code("bruno@drataro.test")!!)
        compose.click("Confirmar")
        compose.waitForText("E-mail alterado.")
        assertEquals("bruno@drataro.test", repo.session.value.account?.email)

        compose.click("Alterar senha")
        compose.waitForText("Senha atual")
        compose.onNodeWithText("Senha atual").performTextInput("gratis-senha-1")
        compose.onNodeWithText("Nova senha (mínimo de 12 caracteres)").performTextInput("curta")
        compose.onNodeWithText("Confirmar nova senha").performTextInput("curta")
        // curta has 5 characters, under the 12 the label asks for, so Confirmar stays disabled;
        // senha-nova-longa has 16 and is accepted.
        compose.onNodeWithText("Confirmar").assertIsNotEnabled()
        compose.onNodeWithText("Nova senha (mínimo de 12 caracteres)").performTextReplacement("senha-nova-longa")
        compose.onNodeWithText("Confirmar nova senha").performTextReplacement("senha-nova-longa")
        compose.click("Confirmar")
        compose.waitForText("Senha alterada.")
    }

    @Test
    fun aPremiumThemeRecoloursTheScreenAndPersists() {
        isDebugInspectorInfoEnabled = true   // lets the test read the colour of a background modifier
        // Finds the background modifier on the account screen's node and returns the colour it was
        // given; first throws if no such modifier is present.
        fun background() = compose.onNodeWithTag("account").fetchSemanticsNode().layoutInfo.getModifierInfo()
            .map { it.modifier }.filterIsInstance<InspectableValue>().first { it.nameFallback == "background" }.valueOverride
        compose.signIn("premium@drataro.test", "premium-senha-1", "Ana Premium")
        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Conta")
        // Before any choice, the screen uses the base colour of the aurora appearance.
        assertEquals(drataroAppearances.getValue("aurora").base, background())
        // Scrolls the account screen far down so the theme choices come into view before the
        // click.
        compose.onNodeWithTag("account").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        compose.click("Meia-noite")
        compose.waitFor { background() == drataroAppearances.getValue("midnight").base }
        compose.restart()
        // After the restart the repository must report midnight again, which is the persistence
        // the test name refers to.
        compose.waitFor { repo.premiumTheme.value == "midnight" }
        isDebugInspectorInfoEnabled = false
    }
}
