/*
 * Calls DrataroRepository directly against a freshly set up test server, with no UI, to check what
 * refresh loads and how restoreSession treats a session the server no longer knows.
 */
package com.drataro.streaming

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    @get:Rule
    val backend = FreshBackend()

    private val repo = DrataroRepository

    @Test
    fun refreshLoadsCatalogHomeAndCollectionsFromTheServer() {
        // runBlocking waits for the suspend refresh to finish, so the catalog state read below is
        // final rather than loading.
        runBlocking { repo.refresh() }
        val catalog = repo.catalog.value
        assertNull(catalog.error)
        assertFalse(catalog.isLoading)
        // The draft is not listed; the unreleased film is listed but not available.
        assertEquals(setOf("o-farol", "a-ultima-estacao", "cidade-submersa"), catalog.titles.map { it.slug }.toSet())
        assertTrue(catalog.home.carousel.isNotEmpty())
        // Collections come back in this order, so the test compares a list, not a set.
        assertEquals(listOf("premiados", "suspense"), catalog.collections.map { it.slug })
    }

    @Test
    fun a401FromTheSessionCheckClearsTheStoredSession() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking { repo.loginDrataro("premium@drataro.test", "premium-senha-1") }
        assertTrue(repo.session.value.authenticated)
        // Login both marks the session authenticated and stores a cookie for repo.site.
        assertTrue(DrataroSessionCookies(app, repo.site).hasSession())
        // The server forgets every session, so the stored cookie is no longer valid.
        backend.server.reset()
        // The 401 from the session check clears both the in-memory session and the stored cookie.
        runBlocking { repo.restoreSession() }
        assertFalse(repo.session.value.authenticated)
        assertFalse(DrataroSessionCookies(app, repo.site).hasSession())
    }
}
