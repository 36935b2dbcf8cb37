/*
 * Test harness: every test runs against the stub server (started once for the JVM, its data
 * reset per test) and with the app's process-wide repository back in its first state, as after a
 * fresh install. Robolectric gives each test a new Application but keeps singletons, so the
 * repository is pointed at the new one and its session cleared the way a sign-out clears it.
 * The process lifecycle is process-wide too: it is put back to no activity, and since Robolectric
 * makes a manifest's providers only when asked, the androidx.startup provider that starts it at
 * the app's start is made here for each new Application.
 */
package com.drataro.streaming

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.drataro.stub.StubServer
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
        val process = ProcessLifecycleOwner.get()
        for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            process.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(process, value)
        }
        (process.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.drataro.streaming.androidx-startup")
    }

    // Work still running at a test's end resumes on the main looper, which Robolectric empties
    // between tests; it is let finish, so that no lock of the app's objects stays held into the next.
    override fun after() {
        val locks = listOf(DrataroRepository to "alertLock", DrataroRepository to "releaseCheckLock", AndroidVersionPolicies to "lock").map { (owner, name) ->
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as Mutex
        }
        val end = System.currentTimeMillis() + 20_000
        while (locks.any { it.isLocked } && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }
}

/**
 * Runs [block] from the main looper, as the app's screens run their calls, and waits for it to end
 * (a main thread blocked in runBlocking can deadlock with the app's coroutines, which resume there).
 */
internal fun ComposeTestRule.onMainLooper(block: suspend () -> Unit) {
    var done = false
    MainScope().launch { block(); done = true }
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done }
}
