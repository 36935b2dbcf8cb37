/*
 * Requests the titles endpoint and unwraps the title list from the decoded response.
 */
package com.drataro.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun fetchTitles(): List<Title> =
    DrataroRepository.client.get(DrataroRepository.api + "titles").body<TitlesResponse>().titles
