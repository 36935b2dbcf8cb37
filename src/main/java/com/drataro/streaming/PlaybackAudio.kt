/*
 * Language helpers of the player's audio and quality menus: normalise a language code or name to
 * one comparable code, label the original and the native audio tracks, keep one track per language
 * and list the offered video heights.
 */
package com.drataro.streaming

import java.util.Locale

private val PORTUGUESE = Locale("pt", "BR")

/**
 * "pt-BR", "por", "Portuguese" and "Português" all give "pt"; a value no language matches gives
 * its first word in lower case, and a blank one gives "".
 */
fun audioLanguage(value: String): String {
    val word = value.trim().lowercase(Locale.ROOT).split(Regex("[^\\p{L}]+")).firstOrNull { it.isNotEmpty() } ?: return ""
    if (word.length == 2) return word
    return Locale.getISOLanguages().firstOrNull { code ->
        val locale = Locale(code)
        runCatching { locale.isO3Language }.getOrNull() == word ||
            locale.getDisplayLanguage(Locale.ENGLISH).lowercase(Locale.ROOT) == word ||
            locale.getDisplayLanguage(PORTUGUESE).lowercase(Locale.ROOT) == word
    } ?: word
}

/** The original audio's name, or "Áudio original" when it has none. */
fun originalAudioLabel(name: String?): String = name?.trim()?.takeIf { it.isNotEmpty() } ?: "Áudio original"

/** The language's name in Portuguese ("en" gives "Inglês"), or [fallback] when it has none. */
fun nativeAudioLabel(language: String, fallback: String): String {
    val code = audioLanguage(language)
    val name = if (code.isEmpty()) "" else Locale(code).getDisplayLanguage(PORTUGUESE)
    return if (name.isBlank() || name.equals(code, ignoreCase = true)) fallback else name.replaceFirstChar { it.titlecase(PORTUGUESE) }
}

/** Indices of the first track of each language, in order. */
fun distinctNativeAudioIndices(languages: List<String>): List<Int> = languages.indices.distinctBy { audioLanguage(languages[it]) }

/** True when there is more than one native language or any external track with a URL. */
fun hasAlternativeAudio(nativeLanguages: List<String>, external: List<AudioTrack>): Boolean =
    nativeLanguages.size > 1 || external.any { it.url.isNotBlank() }

/** Distinct known heights, highest first. */
fun List<Int>.offeredQualityHeights(): List<Int> = filter { it > 0 }.distinct().sortedDescending()
