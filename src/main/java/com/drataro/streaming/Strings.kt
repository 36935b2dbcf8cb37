/*
 * The app's fixed texts. Strings holds them; L10N supplies them to composables
 * (L10N.current.back).
 */
package com.drataro.streaming

import androidx.compose.runtime.staticCompositionLocalOf

internal object Strings {
    const val RETRY = "Tentar novamente"
    val back = "Voltar"
}

internal val L10N = staticCompositionLocalOf { Strings }
