/*
 * Gates the app's UI on a shared Android version policy, whose current rule is read from
 * AndroidVersionPolicies.rule and kept fresh by AndroidVersionPolicies.refresh. The host picks one
 * of three states: a blocked rule replaces all content with a full-screen panel, a notice rule
 * shows a dismissable dialog over disabled content, and any other rule or a null rule shows
 * content normally. The profile card repeats a notice rule inline without a dialog. Every download
 * button goes through one helper that opens a browser or shows a toast.
 */
package com.drataro.streaming

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Content receives the caller's enabled flag, forced to false while the notice dialog is showing
 * so it cannot be used behind the dialog.
 */
@Composable
fun AndroidVersionPolicyHost(
    closeApp: () -> Unit,
    enabled: Boolean,
    content: @Composable (contentEnabled: Boolean) -> Unit,
) {
    val rule by AndroidVersionPolicies.rule.collectAsStateWithLifecycle()
    // This is the process lifecycle, not the activity's, so the loop stops only when the whole app
    // leaves the foreground.
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var dismissedForVisit by remember { mutableStateOf(false) }

    // Re-checks the policy every minute while the app is in the foreground.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Clearing the flag on each return to STARTED makes a dismissed notice appear again on
            // the next foreground visit, so a dismissal lasts one visit.
            dismissedForVisit = false
            while (isActive) {
                AndroidVersionPolicies.refresh()
                delay(60_000)
            }
        }
    }

    // Copying the delegated state into a local value lets the checks below smart-cast it to
    // non-null.
    val currentRule = rule
    if (currentRule != null && currentRule.isBlocked) {
        // While the app is blocked, back closes the app instead of navigating, so going back
        // cannot leave the panel.
        BackHandler(onBack = closeApp)
        Surface(modifier = Modifier.fillMaxSize().testTag("android-version-blocked"), color = panel) {
            Column(
                modifier = Modifier.systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Atualização necessária", style = MaterialTheme.typography.titleLarge)
                Text(currentRule.message)
                Button(onClick = { openDrataroDownload(context) }) { Text("Baixar App") }
                // If a manual refresh returns a rule that is no longer blocked, recomposition
                // drops this panel and shows the content.
                TextButton(onClick = { scope.launch { AndroidVersionPolicies.refresh() } }) { Text("Atualizar status") }
                OutlinedButton(onClick = closeApp) { Text("Fechar app") }
            }
        }
        // Returning early keeps content out of composition entirely while blocked.
        return
    }

    // A null rule counts as neither blocked nor notice, so content shows enabled.
    val showNotice = currentRule != null && currentRule.isNotice && !dismissedForVisit
    content(enabled && !showNotice)
    // When enabled is false the dialog is withheld and the flag stays unset, so a pending notice
    // appears once the caller enables the screen.
    if (enabled && showNotice) {
        AndroidVersionNoticeDialog(
            rule = currentRule,
            continueOld = { dismissedForVisit = true },
            download = {
                dismissedForVisit = true
                openDrataroDownload(context)
            },
        )
    }
}

@Composable
fun AndroidVersionNoticeDialog(
    rule: AndroidVersionRule,
    continueOld: () -> Unit,
    download: () -> Unit,
) {
    // Tapping outside or pressing back acts like Continuar, hiding the notice for the rest of the
    // visit.
    AlertDialog(
        onDismissRequest = continueOld,
        confirmButton = { Button(onClick = download) { Text("Baixar App") } },
        dismissButton = { TextButton(onClick = continueOld) { Text("Continuar") } },
        title = { Text("Versão antiga do Android") },
        text = { Text(rule.message, modifier = Modifier.verticalScroll(rememberScrollState())) },
        containerColor = panel,
        titleContentColor = Color.White,
        textContentColor = Color.White,
    )
}

@Composable
fun ProfileAndroidVersionNotice() {
    val rule by AndroidVersionPolicies.rule.collectAsStateWithLifecycle()
    // Renders nothing for a null rule or any rule that is not a notice.
    val currentRule = rule?.takeIf { it.isNotice } ?: return
    val context = LocalContext.current
    Surface(modifier = Modifier.fillMaxWidth().testTag("android-version-profile-notice"), color = panel) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(currentRule.message)
            OutlinedButton(onClick = { openDrataroDownload(context) }) { Text("Baixar App") }
        }
    }
}

private fun openDrataroDownload(context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BuildEnv.route(DRATARO_DOWNLOAD_PAGE))).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        // The selector limits resolution to apps that handle browsable https links, so a browser
        // opens the page rather than another app claiming the link.
        selector = Intent(Intent.ACTION_VIEW, Uri.parse("https:")).addCategory(Intent.CATEGORY_BROWSABLE)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Abra app-downloads.example/download no seu navegador.", Toast.LENGTH_LONG).show()
    }
}
