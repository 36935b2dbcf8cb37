/*
 * Robolectric UI tests of the sign-in paths: password sign-in and its refusal, registration and
 * device linking with a mailed code, password reset, Google sign-in through a shadowed credential
 * service, and a session that survives a restart until sign-out. The backend rule has order 0, so
 * it wraps the Compose rule and is in place before MainActivity launches. The codes the screens
 * ask for are read from that backend's server. The AppRule extensions above the class find widgets
 * by their Portuguese text or tags and then wait on DrataroRepository's state. signIn and restart
 * reach private members of the repository by reflection, so renaming those members breaks the
 * helpers.
 */
package com.drataro.streaming

import android.content.SharedPreferences
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAncestors
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// UI helpers shared with ProfilesTest.
internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits for [condition]; each check first lets the main looper run what the app posted (network answers). */
internal fun AppRule.waitFor(condition: () -> Boolean) = waitUntil(15_000) { waitForIdle(); condition() }
/**
 * Matches the whole text, not a substring, and fails with a timeout after 15 s. Unlike waitFor, it
 * does not call waitForIdle in each check.
 */
internal fun AppRule.waitForText(text: String) = waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
internal fun AppRule.waitForTag(tag: String) = waitUntil(15_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
/**
 * onNodeWithText needs exactly one node with that text, so a label shown twice makes the click
 * fail. It scrolls only when some ancestor can scroll, since performScrollTo fails for a node with
 * no scrollable parent.
 */
internal fun AppRule.click(text: String) = onNodeWithText(text).run {
    if (onAncestors().filter(hasScrollAction()).fetchSemanticsNodes().isNotEmpty()) performScrollTo()
    performClick()
}
internal fun AppRule.openSignIn() {
    // Only an enabled "Entrar" counts, so the click below never lands on a button that is shown
    // but still disabled.
    waitUntil(20_000) { onAllNodes(hasText("Entrar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    click("Entrar")
}
/** Signs in with e-mail and password; [profile] answers "who is watching?" for accounts with several profiles. */
internal fun AppRule.signIn(email: String, password: String, profile: String? = null) {
    openSignIn()
    onNodeWithText("E-mail").performTextInput(email)
    onNodeWithText("Senha").performTextInput(password)
    // Clicks "Entrar" again, now on the form; click still requires it to be the only node with
    // that text.
    click("Entrar")
    // Waiting for the chooser's title first makes the click look for the profile name on the
    // chooser, not on the screen before it.
    profile?.let { waitForText("Quem vai assistir?"); click(it) }
    waitForTag("profile-menu")
    // The sign-in's list read has ended (its answer is stored for the viewer), so no later list change races it.
    val viewerPrefs = DrataroRepository.javaClass.getDeclaredMethod("viewerPrefs").apply { isAccessible = true }
    waitFor { DrataroRepository.activeViewerProfile.value != null && (viewerPrefs.invoke(DrataroRepository) as SharedPreferences).contains("my-list") }
}
/**
 * Starts the app again as a new process would: the old one's background work (such as the list
 * read of a profile choice) has ended, and the repository forgets its context and in-memory state.
 */
internal fun AppRule.restart() {
    val repo = DrataroRepository
    // The repository's private scope is read by reflection and its Job taken. A coroutine launched
    // in that scope is a child of this Job while it runs.
    val work = (repo.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(repo) as CoroutineScope).coroutineContext.job
    // Waits until no child is left, so no background request of the old "process" can write into
    // the state reset below.
    waitFor { work.children.none() }
    repo.javaClass.getDeclaredField("context").apply { isAccessible = true }.set(repo, null)
    // Session and premium theme go back to their defaults, so what the recreated activity shows
    // must come from what the app stored, not from memory.
    repo.session.value = Session()
    repo.premiumTheme.value = "default"
    // Recreating MainActivity runs its creation again with the repository in this reset state.
    activityRule.scenario.recreate()
}

/**
 * The shadow stands in for the platform CredentialManager in this class only, so a test chooses
 * the account the picker returns through GoogleCredentialService.email.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [GoogleCredentialService::class])
class SignInTest {
    /**
     * Order 0 makes the backend the outer rule: it is set up before the Compose rule launches
     * MainActivity and torn down after it.
     */
    @get:Rule(order = 0)
    val backend = FreshBackend()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val repo = DrataroRepository

    @Test
    fun passwordSignInLoadsTheAccountAndAWrongPasswordIsRefused() {
        compose.openSignIn()
        compose.onNodeWithText("E-mail").performTextInput("premium@drataro.test")
        // A wrong password is one failed attempt for this login. The stub locks a login only at
        // five recent failures and clears the count on success, so the retry below is not
        // throttled.
        compose.onNodeWithText("Senha").performTextInput("errada")
        compose.click("Entrar")
        compose.waitForText("E-mail ou senha incorretos.")
        // performTextReplacement replaces the wrong password, where performTextInput would append
        // to it.
        compose.onNodeWithText("Senha").performTextReplacement("premium-senha-1")
        compose.click("Entrar")
        // This account has more than one viewer profile, so the chooser appears before the home
        // screen.
        compose.waitForText("Quem vai assistir?")
        compose.onNodeWithText("Crianças").assertExists()
        compose.click("Ana Premium")
        // The list and progress of the chosen profile load after the choice, so the assertions
        // below would race without this wait.
        compose.waitFor { repo.myList.value == setOf("o-farol") && repo.progresses.value.isNotEmpty() }
        assertEquals("premium@drataro.test", repo.session.value.account?.email)
        // The primary profile comes first with the fixed id "principal", as the stub lists it,
        // followed by the account's other profiles.
        assertEquals(listOf("principal", "p-kids"), repo.viewerProfiles.value.profiles.map { it.id })
        // Progress entries are keyed as provider:video id.
        assertEquals(listOf("mux:farol101"), repo.progresses.value.map { it.videoKey })
        // The theme is the one saved for this account on the backend, not the "default" value that
        // restart puts back.
        assertEquals("aurora", repo.premiumTheme.value)
    }

    @Test
    fun registeringWithTheMailedCodeThenSignsIn() {
        compose.openSignIn()
        compose.click("Criar conta")
        // Each field is found by its label text, which must be unique on the screen.
        for ((field, value) in listOf("Usuário" to "dora", "Nome" to "Dora Nova", "E-mail" to "dora@drataro.test", "Senha" to "dora-senha-1"))
            compose.onNodeWithText(field).performTextInput(value)
        // onNode needs exactly one toggleable node on the screen. The stub refuses a registration
        // whose acceptTerms is not true, so no code would be sent without this box.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.click("Enviar código")
        compose.waitForText("Enviamos um código para dora@drataro.test.")
        // The stub keeps the last code per address in its outbox instead of mailing it; !! fails
        // the test if no code was sent.
        compose.onNodeWithText("Código").performTextInput(backend.server.code("dora@drataro.test")!!)
        compose.click("Confirmar")
        // The profile menu appears only once the new account is signed in.
        compose.waitForTag("profile-menu")
        assertEquals("Dora Nova", repo.session.value.account?.name)
    }

    @Test
    fun aPasswordResetRequestReportsItWasSent() {
        compose.openSignIn()
        compose.click("Esqueci minha senha")
        compose.onNodeWithText("E-mail").performTextInput("gratis@drataro.test")
        compose.click("Enviar link")
        compose.waitForText("Enviamos as instruções para o seu e-mail.")
        // The stub sends a reset code only when the address belongs to a known account, while the
        // screen gives the same message either way. The code is therefore what shows that the
        // request reached this account.
        assertNotNull(backend.server.code("gratis@drataro.test"))
    }

    @Test
    fun googleSignInTakesTheTokenOfTheCredentialService() {
        compose.openSignIn()
        GoogleCredentialService.email = null   // the picker is dismissed: nothing to report
        compose.click("Entrar com Google")
        compose.waitForIdle()
        // Exactly one node mentions Google, the sign-in button, so the dismissed picker produced
        // no error message.
        compose.onAllNodesWithText("Google", substring = true).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        // The stub refuses a Google token whose e-mail matches no account. The expected text is
        // the app's own message, not the stub's error text.
        GoogleCredentialService.email = "ninguem@drataro.test"
        compose.click("Entrar com Google")
        compose.waitForText("A Drataro não aceitou esta conta Google.")
        // For a known address, the stub opens a session from the Google token alone, so the
        // profile menu appears.
        GoogleCredentialService.email = "semsenha@drataro.test"
        compose.click("Entrar com Google")
        compose.waitForTag("profile-menu")
        assertEquals("semsenha@drataro.test", repo.session.value.account?.email)
    }

    @Test
    fun aRestartKeepsTheSessionAndSignOutEndsIt() {
        compose.signIn("premium@drataro.test", "premium-senha-1", "Ana Premium")
        // restart waits for background work, clears the in-memory state and recreates the
        // activity, so the session seen next is one restored from storage.
        compose.restart()
        compose.waitForTag("profile-menu")
        // The list is read again for the restored session.
        compose.waitFor { repo.myList.value == setOf("o-farol") }
        compose.onNodeWithTag("profile-menu").performClick()
        compose.click("Sair")
        compose.waitForText("Entrar")
        assertFalse(repo.session.value.authenticated)
        // Sign-out clears both the list and the viewer profiles in memory.
        assertEquals(emptySet<String>(), repo.myList.value)
        assertEquals(emptyList<ViewerProfile>(), repo.viewerProfiles.value.profiles)
        // A second restart shows that sign-out was stored too: the session stays unauthenticated.
        compose.restart()
        assertFalse(repo.session.value.authenticated)
        compose.waitForText("Entrar")
    }

    @Test
    fun linkingThisDeviceWithTheMailedCodeSignsIn() {
        compose.openSignIn()
        compose.click("Vincular este aparelho")
        compose.onNodeWithText("E-mail").performTextInput("semsenha@drataro.test")
        compose.click("Enviar código")
        compose.waitForText("Enviamos um código de acesso para semsenha@drataro.test.")
        // A wrong code is refused with "Código inválido.". The stub counts it as a failed attempt
        // but keeps the ticket until five wrong codes, so the mailed code still works below.
        compose.onNodeWithText("Código de acesso").performTextInput("00000000")
        compose.click("Ativar")
        compose.waitForText("Código inválido.")
        // Replaces the wrong code with the one the stub recorded when "Enviar código" was pressed.
        compose.onNodeWithText("Código de acesso").performTextReplacement(backend.server.code("semsenha@drataro.test")!!)
        compose.click("Ativar")
        compose.waitForTag("profile-menu")
        assertEquals("semsenha@drataro.test", repo.session.value.account?.email)
    }
}
