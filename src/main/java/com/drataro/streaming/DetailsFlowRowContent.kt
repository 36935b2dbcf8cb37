/*
 * Builds a title's details-screen action row as FlowRow content: a play/resume button, a download
 * button, a save button and, for eligible sessions, a release-alert toggle. Inputs are fixed at
 * construction, while session, alert set and saving flag are read from Compose state inside
 * invoke, so their changes recompose the row. Click handlers are remembered and launch repository
 * work on the given scope.
 */
package com.drataro.streaming

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Called from FlowRow content as an instance's invoke, which gets the row scope as its argument.
 */
internal class DetailsFlowRowContent(
    private val queue: List<PlaybackItem>,
    private val title: Title,
    private val context: Context,
    private val resumeIndex: Int,
    private val scope: CoroutineScope,
    private val repo: DrataroRepository,
    private val onError: (String) -> Unit,
    private val savingAlertState: MutableState<Boolean>,
    private val alertErrorState: MutableState<String?>,
    private val last: WatchProgress?,
    private val saved: Set<String>,
    private val sessionState: State<Session>,
    private val alertsState: State<Set<String>>,
) {
    @Composable
    operator fun invoke(rowScope: FlowRowScope) {
        // Play appears only when there is something to play and the title is available; otherwise
        // the row starts with the download button.
        if (queue.isNotEmpty() && title.available()) {
            val playVideo = remember(context, queue, resumeIndex) { { openPlayback(context, queue, resumeIndex) } }
            Button(playVideo, Modifier.height(48.dp), shape = RoundedCornerShape(15.dp)) { ResumeButtonText(last) }
        }
        // getOrNull yields null when resumeIndex is outside the queue, e.g. a 3-item queue with
        // resumeIndex 3, so the download button gets null instead of throwing.
        val downloadItem = queue.getOrNull(resumeIndex)
        FeatureDownloadButton(downloadItem) { item -> openOfflineDownloads(context, item) }
        // Remembered on its captured values so recomposition reuses one handler; onError is handed
        // on to saveTitleList.
        val saveTitle: () -> Unit = remember(scope, repo, title, onError) { { scope.launch { saveTitleList(repo, title, onError) } } }
        Button(saveTitle, Modifier.height(48.dp), shape = RoundedCornerShape(15.dp), colors = ButtonDefaults.buttonColors(containerColor = SecondaryButton, contentColor = MaterialTheme.colorScheme.onPrimary)) {
            SaveButtonText(saved, title)
        }
        val session = sessionState.value
        // Release alerts are only offered to signed-in premium users
        if (session.authenticated && session.premium.isPremium && title.id.isNotBlank()) {
            val alerting = alertsState.value.contains(title.id)
            val label = if (alerting) "Desativar alertas de lançamento" else "Ativar alertas de lançamento"
            // Raising the saving flag before launching disables the button at once, since enabled
            // reads it, so a second tap can't start another toggleAlert mid-run; the old error is
            // cleared first.
            val onToggleAlert: () -> Unit = remember(savingAlertState, alertErrorState, scope, repo, title) {
                { savingAlertState.value = true; alertErrorState.value = null; scope.launch { toggleAlert(repo, title, alertErrorState, savingAlertState) } }
            }
            FilledIconButton(onToggleAlert, Modifier.size(48.dp), enabled = !savingAlertState.value, shape = RoundedCornerShape(15.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = SecondaryButton, contentColor = MaterialTheme.colorScheme.onPrimary)) {
                AlertIconContent(alerting, label)
            }
        }
    }
}
