/*
 * Shows an update prompt driven by the state flow of AppUpdateViewModel. The flow is collected
 * with the lifecycle, and onResume is called on every resume. Nothing is drawn until the state
 * holds an update and is marked visible. The dialog can be dismissed by back press, outside tap or
 * the Later button only when the update is not mandatory and no download is running. While
 * progress is set, install is disabled and a percentage bar is shown.
 */
package com.dravaria.signtranslator.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravaria.signtranslator.R

@Composable
fun AppUpdatePrompt(
    model: AppUpdateViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made meanwhile
    // appear on return.
    val ui by model.state.collectAsStateWithLifecycle()
    // Runs onResume each time the owner reaches RESUMED, and restarts if a different model is
    // passed. The pause callback is empty, so nothing is undone on pause.
    LifecycleResumeEffect(model) {
        model.onResume()
        onPauseOrDispose { }
    }
    // There are two early exits: with no update there is no dialog, and an update with visible
    // false stays hidden.
    val update = ui.update ?: return
    if (!ui.visible) return

    // For example, mandatory false with progress null gives canDismiss true, but progress 40 or a
    // mandatory update makes it false.
    val canDismiss = !update.mandatory && ui.progress == null
    val downloading = ui.progress != null

    AlertDialog(
        onDismissRequest = { if (canDismiss) model.dismiss() },
        properties = DialogProperties(
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = canDismiss,
        ),
        title = { Text(stringResource(R.string.update_title, update.versionName)) },
        text = {
            Column {
                if (update.notes.isNotBlank()) Text(update.notes)
                if (update.mandatory) {
                    Text(
                        stringResource(R.string.update_mandatory),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // Progress is read as a percentage, so a value of 40 fills the bar to 0.4.
                ui.progress?.let { pct ->
                    Text(
                        stringResource(R.string.update_downloading, pct),
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    LinearProgressIndicator(
                        progress = { pct / 100f },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                }
                if (ui.failed) {
                    Text(
                        stringResource(R.string.update_failed),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                if (ui.needsPermission) {
                    Text(
                        stringResource(R.string.update_allow_install),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = model::install, enabled = !downloading) {
                // The button's enabled flag is tied to downloading, so install cannot be pressed
                // while progress is non-null.
                Text(stringResource(R.string.update_install))
            }
        },
        dismissButton = if (canDismiss) {
            {
                TextButton(onClick = model::dismiss) {
                    Text(stringResource(R.string.update_later))
                }
            }
        } else {
            // Without a dismiss button, a non-dismissable dialog offers only Install.
            null
        },
    )
}
