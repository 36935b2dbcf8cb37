/*
 * Container colour of the secondary buttons (save, alerts): a translucent white that reads on
 * every theme's background.
 */
package com.drataro.streaming

import androidx.compose.ui.graphics.Color

internal val SecondaryButton = Color(0x33FFFFFF)
