/*
 * Builds the dataset-collection screen: a control surface for mode, labels, export and clearing
 * sits above either a video-import panel or a live-camera panel. CollectScreen collects every
 * CollectViewModel flow once and passes plain values and callbacks down, so the private
 * composables hold only local UI state such as text input, menu visibility and camera facing. Mode
 * switching, label changes, export and clear are disabled while recording or importing. Export
 * asks the system for a destination file and then runs exportSamples in a coroutine, and clearing
 * needs confirmation in a dialog.
 */
package com.dravaria.signtranslator

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravaria.signtranslator.data.LabelWithCount
import com.dravaria.signtranslator.ui.IesNavy
import kotlinx.coroutines.launch

// Dataset collection: live camera recording or video-file import, with export
// of the accumulated samples as a single CSV.
@Composable
fun CollectScreen(
    hasCameraPermission: Boolean,
    onRequestPermission: () -> Unit,
    viewModel: CollectViewModel = viewModel(),
) {
    // The context is used for toasts and for exportSamples; the scope belongs to this composition,
    // so work launched in it is cancelled when the screen leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values only refresh while the screen is visible.
    val labels by viewModel.labels.collectAsStateWithLifecycle()
    val totalSamples by viewModel.totalSamples.collectAsStateWithLifecycle()
    val selectedLabelId by viewModel.selectedLabelId.collectAsStateWithLifecycle()
    val isRecording by viewModel.isRecording.collectAsStateWithLifecycle()
    val sessionCount by viewModel.sessionCount.collectAsStateWithLifecycle()
    val overlay by viewModel.overlay.collectAsStateWithLifecycle()
    val importState by viewModel.importState.collectAsStateWithLifecycle()
    val pendingUploads by viewModel.pendingUploads.collectAsStateWithLifecycle()
    val offline by viewModel.offline.collectAsStateWithLifecycle()

    // rememberSaveable keeps the chosen mode and the open-dialog flag across configuration
    // changes, so a dialog that was open reopens after rotation.
    var mode by rememberSaveable { mutableStateOf(CollectMode.Video) }
    var showClearDialog by rememberSaveable { mutableStateOf(false) }

    // CreateDocument lets the user choose where the CSV goes; a null Uri means the picker was
    // cancelled, and nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { exportSamples(context, uri, viewModel) }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
    ) {
        // enabled is false while a recording or an import runs, which locks the mode, the label
        // and the destructive actions until that run ends.
        CollectControls(
            labels = labels,
            selectedLabelId = selectedLabelId,
            totalSamples = totalSamples,
            pendingUploads = if (offline) 0 else pendingUploads,
            offline = offline,
            onAddLabel = viewModel::addLabel,
            enabled = !isRecording && !importState.isImporting,
            mode = mode,
            onModeChange = { mode = it },
            onSelectLabel = viewModel::selectLabel,
            onExport = {
                if (totalSamples == 0) {
                    // With zero samples a toast is shown instead of the file picker, so no empty
                    // CSV is created; otherwise "dataset.csv" is the suggested file name.
                    Toast.makeText(context, R.string.export_empty, Toast.LENGTH_SHORT).show()
                } else exportLauncher.launch("dataset.csv")
            },
            onClear = {
                if (totalSamples == 0) {
                    // The same zero-sample guard applies to clearing, so the confirmation dialog
                    // only opens when there is something to delete.
                    Toast.makeText(context, R.string.export_empty, Toast.LENGTH_SHORT).show()
                } else showClearDialog = true
            },
        )

        if (showClearDialog) {
            // On confirm the dialog flag is cleared before clearAllSamples is called, and the
            // toast follows as soon as that call returns.
            ClearSamplesDialog(
                totalSamples = totalSamples,
                onDismiss = { showClearDialog = false },
                onConfirm = {
                    showClearDialog = false
                    viewModel.clearAllSamples()
                    Toast.makeText(context, R.string.clear_samples_done, Toast.LENGTH_SHORT).show()
                },
            )
        }

        // Any mode other than Video or Live renders no panel beneath the controls.
        when (mode) {
            // weight(1f) gives the active panel all the height left below the controls.
            CollectMode.Video -> VideoImportPanel(
                selectedLabelId = selectedLabelId,
                importState = importState,
                onPickVideos = viewModel::importVideos,
                onNoLabel = {
                    Toast.makeText(context, R.string.select_label_first, Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )

            CollectMode.Live -> LiveCapturePanel(
                hasCameraPermission = hasCameraPermission,
                onRequestPermission = onRequestPermission,
                isRecording = isRecording,
                sessionCount = sessionCount,
                selectedLabelId = selectedLabelId,
                overlay = overlay,
                onLandmarkResult = viewModel::onLandmarkResult,
                onCameraError = { message ->
                    ContextCompat.getMainExecutor(context).execute {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    }
                },
                onToggleRecording = {
                    if (isRecording) viewModel.stopRecording()
                    else if (selectedLabelId == null) {
                        // Stopping never needs a label, but a start without a selected label is
                        // refused with this toast instead of calling startRecording.
                        Toast.makeText(context, R.string.select_label_first, Toast.LENGTH_SHORT)
                            .show()
                    } else viewModel.startRecording()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )

            else -> Unit
        }
    }
}

/** Text field + Add button to create a new label */
@Composable
private fun AddLabelRow(
    enabled: Boolean,
    onAddLabel: (String) -> Unit,
) {
    // rememberSaveable keeps half-typed label text across rotation.
    var newLabel by rememberSaveable { mutableStateOf("") }
    val labelFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Blank or whitespace-only input is ignored; after a label is added the field is emptied,
    // refocused and the keyboard reopened, so several labels can be entered in a row.
    val submit = {
        if (newLabel.isNotBlank()) {
            onAddLabel(newLabel); newLabel = ""
            labelFocus.requestFocus(); keyboard?.show()
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The IME Done action runs the same submit as the button, which is why submit re-checks
        // for blank text: the keyboard action does not follow the button's enabled state.
        OutlinedTextField(
            value = newLabel,
            onValueChange = { newLabel = it },
            modifier = Modifier
                .weight(1f)
                .focusRequester(labelFocus),
            enabled = enabled,
            label = {},
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // The button is enabled only when the row is enabled and the text is not blank.
        Button(onClick = submit, enabled = enabled && newLabel.isNotBlank()) {}
    }
}

/**
 * Asks for confirmation before clearing: the dismiss button and tapping outside both call
 * onDismiss, only the confirm button calls onConfirm, and the message includes the current sample
 * count.
 */
@Composable
private fun ClearSamplesDialog(
    totalSamples: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.clear_samples_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = {},
        text = { Text(stringResource(R.string.clear_samples_message, totalSamples)) },
    )
}

/** Pick video file(s) from device/Files to import frames from */
@Composable
private fun VideoImportPanel(
    selectedLabelId: Long?,
    importState: ImportState,
    onPickVideos: (List<Uri>) -> Unit,
    onNoLabel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // GetMultipleContents returns an empty list when the user cancels, and that case is ignored so
    // no empty import starts.
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) onPickVideos(uris)
    }

    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(R.string.import_hint),
            color = Color.White,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.padding(top = 20.dp))

        // While importing, the progress view replaces the pick button, so a second import cannot
        // start mid-run.
        if (importState.isImporting) {
            CircularProgressIndicator(color = Color.White)
            Spacer(Modifier.padding(top = 16.dp))
            // Fills the progress string from the import state; for example, 2 of 5 videos
            // processed with 340 samples gives the arguments 2, 5, 340.
            Text(
                text = stringResource(
                    R.string.import_progress,
                    importState.processedVideos,
                    importState.totalVideos,
                    importState.extractedSamples,
                ),
                color = Color.White,
            )
        } else {
            // The label check comes before the picker opens, so videos are only picked while a
            // label is selected.
            Button(
                onClick = {
                    if (selectedLabelId == null) onNoLabel()
                    else videoPicker.launch("video/*")
                },
            ) { Text(stringResource(R.string.pick_videos)) }

            // When no import is running and totalVideos is above zero, a summary of the last run
            // is shown; before any import totalVideos is 0 and nothing appears.
            if (importState.totalVideos > 0) {
                Spacer(Modifier.padding(top = 16.dp))
                Text(
                    text = stringResource(
                        R.string.import_done,
                        importState.extractedSamples,
                        importState.totalVideos,
                    ),
                    color = Color.White,
                )
            }
        }
    }
}

@Composable
private fun LiveCapturePanel(
    hasCameraPermission: Boolean,
    onRequestPermission: () -> Unit,
    isRecording: Boolean,
    sessionCount: Int,
    selectedLabelId: Long?,
    overlay: HandFrame?,
    onLandmarkResult: (HandFrame) -> Unit,
    onCameraError: (String) -> Unit,
    onToggleRecording: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The front camera is the default, and the choice survives rotation.
    var isFrontCamera by rememberSaveable { mutableStateOf(true) }

    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Children of the Box draw in order, so the landmark overlay sits above the preview
            // and the flip button above both.
            if (hasCameraPermission) {
                CameraPreview(
                    isFrontCamera = isFrontCamera,
                    modifier = Modifier.fillMaxSize(),
                    onFrameData = onLandmarkResult,
                    onError = onCameraError,
                )
                LandmarkOverlay(overlay = overlay, modifier = Modifier.fillMaxSize())
                // Flipping toggles useFrontCamera, which is passed to CameraPreview on the next
                // recomposition.
                FlipCameraButton(onClick = { isFrontCamera = !isFrontCamera })

                // The badge at the top centre appears only while recording.
                if (isRecording) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xCCB00020),
                    ) {}
                }
            } else {
                // Without permission, the prompt replaces the preview and CameraPreview is never
                // composed.
                CameraPermissionPrompt(onRequestPermission = onRequestPermission)
            }
        }

        // canRecord needs both the camera permission and a selected label; RecordBar also keeps
        // the button enabled while recording so that stopping stays possible.
        RecordBar(
            sessionCount = sessionCount,
            isRecording = isRecording,
            canRecord = hasCameraPermission && selectedLabelId != null,
            onToggle = onToggleRecording,
        )
    }
}

/**
 * The opt-in is required because ExposedDropdownMenuBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CollectControls(
    labels: List<LabelWithCount>,
    selectedLabelId: Long?,
    totalSamples: Int,
    pendingUploads: Int,
    offline: Boolean,
    onAddLabel: (String) -> Unit,
    enabled: Boolean,
    mode: CollectMode,
    onModeChange: (CollectMode) -> Unit,
    onSelectLabel: (Long) -> Unit,
    onExport: () -> Unit,
    onClear: () -> Unit,
) {
    Surface(color = IesNavy) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Live camera vs video-file import
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                with(ModeSegmentButtons(mode, onModeChange, enabled)) { invoke() }
            }

            Spacer(Modifier.padding(top = 8.dp))

            // Online, labels are managed server-side; the Add Label row is
            // only shown while offline.
            Text(
                text = stringResource(
                    if (offline) R.string.labels_offline_hint else R.string.labels_managed_by_admin,
                ),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.padding(top = 8.dp))

            if (offline) {
                AddLabelRow(enabled = enabled, onAddLabel = onAddLabel)
                Spacer(Modifier.padding(top = 8.dp))
            }

            // showMenu uses remember rather than rememberSaveable, so an open menu closes after a
            // configuration change.
            val showMenu = remember { mutableStateOf(false) }
            // selectedLabel is null when no id is selected or the id is not in the list, and the
            // field then shows the "select" prompt.
            val selectedLabel = labels.firstOrNull { it.id == selectedLabelId }
            ExposedDropdownMenuBox(
                expanded = showMenu.value,
                onExpandedChange = { if (enabled) showMenu.value = it },
            ) {
                ExposedDropdownContent(selectedLabel, enabled, showMenu, labels, offline, onSelectLabel)
            }

            Spacer(Modifier.padding(top = 8.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.total_samples, totalSamples),
                        color = Color.White,
                    )
                    // The pending-uploads line appears only when the passed count is above 0.
                    if (pendingUploads > 0) {
                        Text(
                            text = stringResource(R.string.pending_uploads, pendingUploads),
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Spacer(Modifier.width(8.dp))
                // Export and Clear only forward taps; the zero-sample checks live in the callbacks
                // passed from CollectScreen.
                OutlinedButton(
                    onClick = onExport,
                    enabled = enabled,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) { Text(stringResource(R.string.export_csv)) }

                Spacer(Modifier.width(8.dp))
                OutlinedButton(
                    onClick = onClear,
                    enabled = enabled,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF8A80)),
                ) { Text(stringResource(R.string.clear_samples)) }
            }
        }
    }
}

@Composable
private fun RecordBar(
    sessionCount: Int,
    isRecording: Boolean,
    canRecord: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(IesNavy)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = stringResource(R.string.session_samples, sessionCount), color = Color.White)
        // Enabled when recording is allowed or already running; for example, if the label is
        // deselected during a recording, the button stays enabled so the user can stop.
        Button(
            onClick = onToggle,
            enabled = canRecord || isRecording,
            colors = if (isRecording) {
                ButtonDefaults.buttonColors(containerColor = Color(0xFFB00020))
            } else {
                ButtonDefaults.buttonColors()
            },
        ) {
            Text(
                text = stringResource(
                    if (isRecording) R.string.stop_recording else R.string.start_recording,
                ),
            )
        }
    }
}
