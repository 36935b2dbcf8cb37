/*
 * A highlight: the title's banner fading into the background, its carousel logo (or its name)
 * and the buttons: "Assistir" (or "Continuar assistindo" when continuing) opens the title, "Minha
 * lista" runs toggleSaved, which saves or unsaves it (the icon shows whether it is saved), and, when
 * download is given, a download button.
 */
package com.drataro.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The caller owns saved and continuing, and only reads clicks from here: the buttons change
 * nothing themselves, so the labels and icon update only when the caller passes new values. A null
 * download hides that button entirely.
 */
@Composable
internal fun Hero(
    title: Title,
    tablet: Boolean,
    saved: Boolean,
    continuing: Boolean,
    open: () -> Unit,
    toggleSaved: () -> Unit,
    download: (() -> Unit)? = null,
) {
    // Tablets get the shorter 460dp box, and phones 520dp.
    Box(Modifier.fillMaxWidth().height(if (tablet) 460.dp else 520.dp)) {
        // The banner stays clear down to 45% of the height and then fades into the background. On
        // a phone that is 0.45 × 520 = 234dp, leaving the lower part dark enough for the text laid
        // over it. The tablet flag also picks which banner is requested.
        FadedBanner(DrataroRepository.banner(title, tablet), Modifier.matchParentSize(), Alignment.TopCenter, false, .45f)
        // Anchored at the bottom start, over the faded part of the banner.
        Column(
            Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val logo = DrataroRepository.carouselLogo(title)
            // With no carousel logo, the title's name is drawn as plain text instead.
            if (logo == null) {
                Text(title.title, style = MaterialTheme.typography.headlineLarge)
            } else {
                // Fit inside a 240×100dp box keeps the whole logo visible. CenterStart lines it up
                // with the buttons' left edge.
                AsyncImage(
                    logo,
                    title.title,
                    Modifier.width(240.dp).height(100.dp),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(open, Modifier.height(48.dp), shape = RoundedCornerShape(15.dp)) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    // Only the label changes when continuing; both labels run the same open
                    // action.
                    Text(if (continuing) "Continuar assistindo" else "Assistir")
                }
                // The parent must flip saved after toggleSaved for the icon below to change.
                Button(
                    toggleSaved,
                    Modifier.height(48.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SecondaryButton, contentColor = MaterialTheme.colorScheme.onPrimary),
                ) {
                    // The icon has no description because the "Minha lista" text beside it already
                    // names the button.
                    Icon(if (saved) Icons.Filled.Check else Icons.Filled.Add, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Minha lista")
                }
                if (download != null) {
                    // This button is icon-only and 48dp square, matching the height of the other
                    // two buttons.
                    FilledIconButton(
                        download,
                        Modifier.size(48.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = SecondaryButton, contentColor = MaterialTheme.colorScheme.onPrimary),
                    ) {
                        // With no visible text on this button, this description is what
                        // accessibility services read.
                        Icon(Icons.Filled.Download, contentDescription = "Baixar")
                    }
                }
            }
        }
    }
}
