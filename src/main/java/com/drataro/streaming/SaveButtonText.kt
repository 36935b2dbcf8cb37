/*
 * Content of the "Minha lista" button: a check when the title's slug is in the saved set, a plus
 * otherwise.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SaveButtonText(saved: Set<String>, title: Title) {
    Icon(if (title.slug in saved) Icons.Filled.Check else Icons.Filled.Add, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Minha lista")
}
