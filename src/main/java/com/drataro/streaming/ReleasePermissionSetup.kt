/*
 * While the process is started and the session is an authenticated premium one, runs a
 * notification check once per foreground period. It makes sure the release channel exists and
 * syncs delivery when posting is already allowed. Otherwise it requests POST_NOTIFICATIONS or
 * shows a dialog that leads to the app's notification settings. Saved flags coordinate this:
 * handled gates the check, explain shows the dialog, and settingsOpen keeps a settings round trip
 * from resetting both.
 */
package com.drataro.streaming

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ReleasePermissionSetup() {
    val context = LocalContext.current
    // The rationale check needs an activity, so nothing is composed without one.
    val activity = LocalActivity.current ?: return
    val repository = DrataroRepository
    val session by repository.session.collectAsStateWithLifecycle()
    // Saved state keeps a rotation from repeating the request or the dialog.
    var handled by rememberSaveable { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var explain by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // Delivery is resynced whether the permission was granted or denied.
        repository.syncReleaseDelivery()
    }
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        settingsOpen = false
        repository.syncReleaseDelivery()
    }
    // When the app goes to the background (and not just to the settings screen), allow the check to run again
    LifecycleEventEffect(Lifecycle.Event.ON_STOP, ProcessLifecycleOwner.get()) {
        // settingsOpen is set just before the settings screen opens, so leaving for it does not
        // rerun the check on return.
        if (!settingsOpen) {
            handled = false
            explain = false
        }
    }
    val lifecycle by ProcessLifecycleOwner.get().lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    val premium = session.authenticated && session.premium.isPremium
    LaunchedEffect(lifecycle, premium, handled) {
        if (!lifecycle.isAtLeast(Lifecycle.State.STARTED) || !premium || handled) return@LaunchedEffect
        // This is set before any branch, so a key change in the same foreground period does not
        // repeat the check.
        handled = true
        ReleaseNotifications.ensureChannel(context)
        if (ReleaseNotifications.canPost(context)) {
            repository.syncReleaseDelivery()
            return@LaunchedEffect
        }
        val preferences = context.getSharedPreferences("drataro-notification-permission", Context.MODE_PRIVATE)
        // After a permanent denial, requested is true and no rationale is shown, so the dialog
        // appears instead. Example: on API 32 with notifications off, canAsk is false.
        val canAsk = Build.VERSION.SDK_INT >= 33 &&
            !ReleaseNotifications.hasRuntimePermission(context) &&
            (!preferences.getBoolean("requested", false) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS))
        if (canAsk) {
            // The request is recorded first, so a later missing rationale reads as a denial.
            preferences.edit().putBoolean("requested", true).apply()
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            explain = true
        }
    }
    // The dialog hides if premium ends while explain is still true.
    if (premium && explain) {
        AlertDialog(
            onDismissRequest = { explain = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        explain = false
                        settingsOpen = true
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        settings.launch(intent)
                    },
                ) { Text("Impostazioni") }
            },
            dismissButton = { TextButton(onClick = { explain = false }) { Text("Non ora") } },
            title = { Text("Abilita le notifiche") },
            text = {
                Text("I nuovi contenuti richiedono il permesso di Android 13+. Attivalo per ricevere gli avvisi in modo affidabile.")
            },
        )
    }
}
