/*
 * Test harness: every test runs against the stub server (started once for the JVM, its data
 * reset per test) and with the app's process-wide repository back in its first state, as after a
 * fresh install. Robolectric gives each test a new Application but keeps singletons, so the
 * repository is pointed at the new one and its session cleared the way a sign-out clears it.
 */
package com.drataro.streaming

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drataro.stub.StubServer
import org.junit.rules.ExternalResource

class FreshBackend : ExternalResource() {
    // Started as the rule is made, before a test's own fields can touch the repository, which
    // reads the site once.
    val server: StubServer = StubServer.shared

    override fun before() {
        server.reset()
        val repository = DrataroRepository
        repository.javaClass.getDeclaredField("context").apply { isAccessible = true }
            .set(repository, ApplicationProvider.getApplicationContext<Application>())
        repository.javaClass.getDeclaredMethod("clearSession").apply { isAccessible = true }.invoke(repository)
        repository.catalog.value = CatalogState()
    }
}
