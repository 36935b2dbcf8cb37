/*
 * Renders the top of a title's detail screen as one lazy-list item: a banner with a back button
 * and either a logo image or the title text, then a column with metadata, play controls,
 * description and load status. The caller owns the mutable states for alert errors, load errors,
 * the retry counter and the loaded detail. This code only reads them, except that Retry bumps the
 * counter. Sizes depend on whether the screen is wider than tall and on the tablet flag. The
 * play-related parameters pass unchanged to DetailsFlowRowContent.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.DetailsItemContent(
    repo: DrataroRepository,
    title: Title,
    season: Season,
    tablet: Boolean,
    back: () -> Unit,
    queue: List<PlaybackItem>,
    context: Context,
    resumeIndex: Int,
    scope: CoroutineScope,
    error: (String) -> Unit,
    savingAlert: MutableState<Boolean>,
    alertError: MutableState<String?>,
    last: WatchProgress?,
    saved: Set<String>,
    session: State<Session>,
    alerts: State<Set<String>>,
    loadError: MutableState<String?>,
    detailAttempt: MutableIntState,
    detail: MutableState<Title?>,
) {
    val config = LocalConfiguration.current
    // Landscape means strictly wider than tall in dp, so a square screen takes the portrait
    // layout.
    val landscape = config.screenWidthDp > config.screenHeightDp
    // In landscape the banner follows the screen height within fixed bounds.
    val bannerH =
        if (landscape) {
            (config.screenHeightDp * .44f).dp.coerceIn(160.dp, 320.dp)
        } else {
            // In landscape a 400dp-tall screen gives 176dp, while a 300dp one gives 132dp, which
            // is raised to 160dp. Portrait always uses a fixed 360dp.
            360.dp
        }
    Box(Modifier.fillMaxWidth().height(bannerH)) {
        // The image anchors to the right edge only on a landscape tablet and to the top centre
        // otherwise. The boolean argument uses the same condition, so the two stay in step.
        FadedBanner(
            repo.detailBanner(title, season, tablet),
            Modifier.matchParentSize(),
            if (tablet && landscape) {
                Alignment.CenterEnd
            } else {
                Alignment.TopCenter
            },
            tablet && landscape,
            .30f,
        )
        // Drawn after the banner so it sits on top of it. statusBarsPadding keeps it below the
        // system bar, and the test tag lets UI tests find it.
        IconButton(
            back,
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 12.dp, top = 6.dp)
                .testTag("detail-back"),
        ) {
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                L10N.current.back,
                tint = Color.White,
            )
        }
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            // A null logo from the repository falls back to the plain title text in a large
            // headline style.
            val logo = repo.detailLogo(title, season)
            if (logo == null) {
                Text(
                    title.title,
                    style =
                        MaterialTheme.typography.headlineLarge,
                )
            } else {
                // Keyed by the logo URL so a new logo gets a fresh image node.
                key(logo) {
                    // The box is 300x130dp on a landscape tablet, 240x90dp on a landscape phone
                    // and 240x115dp otherwise. Fit scales the logo to stay inside while keeping
                    // its aspect ratio, pinned to the left.
                    AsyncImage(
                        logo,
                        title.title,
                        Modifier.width(
                            if (tablet && landscape) {
                                300.dp
                            } else {
                                240.dp
                            },
                        )
                            .height(
                                when {
                                    tablet && landscape -> 130.dp
                                    landscape -> 90.dp
                                    else -> 115.dp
                                },
                            ),
                        alignment = Alignment.CenterStart,
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
    Column(
        Modifier.padding(
            horizontal = 20.dp,
            vertical = 8.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The year is dropped when null, so a 2021 series reads "2021 · Série" and a film with no
        // year reads just "Filme". Any type other than "series" counts as a film.
        Text(
            listOfNotNull(
                title.year?.toString(),
                if (title.type == "series") {
                    "S\u00e9rie"
                } else {
                    "Filme"
                },
            ).joinToString(" \u00b7 "),
            color = Color.LightGray,
        )
        Classification(title)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DetailsFlowRowContent(
                queue,
                title,
                context,
                resumeIndex,
                scope,
                repo,
                error,
                savingAlert,
                alertError,
                last,
                saved,
                session,
                alerts,
            )(this)
        }
        // Only shown while alertError holds a message.
        alertError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A blank description, whether empty or whitespace only, falls back to the synopsis.
        Text(title.description.ifBlank { title.synopsis }, color = Color.LightGray)
        loadError.value?.let {
            Text(it, color = Color(0xFFFFAAAA))
            // Retry only increments detailAttempt. No loading happens here, so whatever observes
            // that counter must react to the new value.
            OutlinedButton({ detailAttempt.intValue = detailAttempt.intValue + 1 }) {
                Text(Strings.RETRY)
            }
        }
        // The spinner shows only while no detail has arrived and no error is set. If a load fails,
        // the error and Retry replace it.
        if (detail.value == null && loadError.value == null) {
            CircularProgressIndicator(
                Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
