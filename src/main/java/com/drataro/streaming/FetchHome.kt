/*
 * Requests the home endpoint and returns the decoded response unchanged.
 */
package com.drataro.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun fetchHome(): HomeResponse =
    DrataroRepository.client.get(DrataroRepository.api + "home").body<HomeResponse>()
