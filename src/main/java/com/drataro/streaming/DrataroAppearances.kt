/*
 * Holds the registry of named visual themes and the Compose local that supplies the active theme
 * to the UI tree. Readers outside a provider get the "default" entry.
 */
package com.drataro.streaming

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The default theme's colours: deep navy base, its panel, the brand blue and the dark ink on it. */
val navy = Color(0xFF020334)
val panel = Color(0xFF10153C)
val blue = Color(0xFF0799FF)
val ink = Color(0xFF01172E)

/**
 * linkedMapOf keeps insertion order, so iteration always yields default, aurora, midnight, then
 * vice-city. The default backdrop has two stops and the others have three.
 */
val drataroAppearances = linkedMapOf(
    "default" to DrataroAppearance("Padrão", navy, panel, blue, ink, listOf(navy, navy), listOf(blue, Color(0xFF0084EE), navy)),
    "aurora" to DrataroAppearance("Aurora", Color(0xFF231647), Color(0xFF252653), Color(0xFFBBA8FF), Color(0xFF211545), listOf(Color(0xFF2E1B58), Color(0xFF363069), Color(0xFF223B67)), listOf(Color(0xFFD7C0FF), Color(0xFFA583E8), Color(0xFF594087))),
    "midnight" to DrataroAppearance("Meia-noite", Color(0xFF111A2A), Color(0xFF142136), Color(0xFFBEDFFF), Color(0xFF102339), listOf(Color(0xFF0E1829), Color(0xFF1B2C43), Color(0xFF101B31)), listOf(Color(0xFFC6DDF0), Color(0xFF879FBF), Color(0xFF3E536D))),
    "vice-city" to DrataroAppearance("Vice City", Color(0xFF241832), Color(0xFF342247), Color(0xFFFF9CA4), Color(0xFF341530), listOf(Color(0xFF2C397B), Color(0xFF542947), Color(0xFF6D363D)), listOf(Color(0xFFFFBF87), Color(0xFFF386A9), Color(0xFF8E3C62))),
)
/**
 * getValue throws on a missing key, so this relies on "default" staying in the map. A static local
 * recomposes the whole provided subtree when its value changes.
 */
val LocalDrataroAppearance: ProvidableCompositionLocal<DrataroAppearance> = staticCompositionLocalOf { drataroAppearances.getValue("default") }
