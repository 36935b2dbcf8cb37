/*
 * Fetches titles, home and collections concurrently inside one coroutine scope and combines them
 * into a fresh CatalogState, reusing the previous state's home or collections when those fetches
 * fail.
 */
package com.drataro.streaming

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun loadCatalog(
    previous: CatalogState,
    titles: suspend () -> List<Title>,
    home: suspend () -> HomeResponse,
    collections: suspend () -> List<Collection>,
): CatalogState = coroutineScope {
    // Falls back to the given value when the block fails; cancellation is still propagated.
    suspend fun <T> optional(fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fallback
        }

    // Titles have no fallback, so their exception fails the scope, cancelling the other two
    // fetches and failing the whole load.
    val titlesResult = async { titles() }
    val homeResult = async { optional(previous.home, home) }
    val collectionsResult = async { optional(previous.collections, collections) }
    CatalogState(
        titles = titlesResult.await().filter { it.visible() },
        home = homeResult.await(),
        collections = collectionsResult.await().sortedBy { it.order },
        false,
    )
}
