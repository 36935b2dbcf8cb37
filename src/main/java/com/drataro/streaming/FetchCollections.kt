/*
 * Requests the collections endpoint and unwraps the collection list from the decoded response
 * body.
 */
package com.drataro.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun fetchCollections(): List<Collection> =
    DrataroRepository.client.get(DrataroRepository.api + "collections").body<CollectionsResponse>().collections
