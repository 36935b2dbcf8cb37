/*
 * Loads one title's full detail through the repository by slug.
 */
package com.drataro.streaming

suspend fun openDetail(slug: String): Title = DrataroRepository.detail(slug)
