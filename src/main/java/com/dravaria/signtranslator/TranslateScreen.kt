/*
 * Builds the translation screen: a camera area that takes all height left above a card showing the
 * latest recognized text. When camera permission is granted, CameraPreview passes frame data to
 * the view model's onLandmarkResult. The view model's overlay and uiState flows are collected back
 * into LandmarkOverlay and TranslationCard, so data runs from camera to view model to UI. Without
 * permission only a prompt is shown, and the request itself is left to the caller through
 * onRequestPermission.
 */
package com.dravaria.signtranslator

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravaria.signtranslator.ui.IesGold
import com.dravaria.signtranslator.ui.TranslationBg

/**
 * The caller owns the permission state, so a grant or denial only takes effect when it recomposes
 * this screen with a new hasCameraPermission.
 */
@Composable
fun TranslateScreen(
    hasCameraPermission: Boolean,
    onRequestPermission: () -> Unit,
    viewModel: SignTranslatorViewModel = viewModel()
) {
    val context = LocalContext.current
    // rememberSaveable keeps the chosen lens across configuration changes such as rotation. It
    // starts false, and the flip button only toggles this flag, which CameraPreview receives on
    // the next recomposition.
    var isFrontCamera by rememberSaveable { mutableStateOf(false) }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // overlay and text stop updating when the screen is in the background.
    val overlay by viewModel.overlay.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Warn once if the recognition model could not be loaded.
    LaunchedEffect(Unit) {
        // With a Unit key this runs once per entry into composition, not on every recomposition.
        // It checks readiness only at that moment, so a model that loads later does not clear the
        // warning.
        if (!viewModel.isModelReady) {
            Toast.makeText(context, R.string.model_missing_warning, Toast.LENGTH_LONG).show()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Camera preview ───────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            if (hasCameraPermission) {
                // In a Box, later children draw on top, so this order layers the preview at the
                // bottom, then the landmark overlay, then the flip button.
                CameraPreview(
                    isFrontCamera = isFrontCamera,
                    modifier = Modifier.fillMaxSize(),
                    onFrameData = viewModel::onLandmarkResult,
                    onError = { message ->
                        // Errors may arrive off the main thread; show the toast on it.
                        ContextCompat.getMainExecutor(context).execute {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    }
                )
                LandmarkOverlay(
                    overlay = overlay,
                    modifier = Modifier.fillMaxSize()
                )
                FlipCameraButton(
                    onClick = { isFrontCamera = !isFrontCamera }
                )
            } else {
                CameraPermissionPrompt(
                    onRequestPermission = onRequestPermission
                )
            }
        }

        // ── Translation card ─────────────────────────────────────────────────
        TranslationCard(
            text = uiState.text,
            confidencePct = uiState.confidencePct,
            onSpeak = viewModel::speakCurrent
        )
    }
}

@Composable
private fun TranslationCard(
    text: String?,
    confidencePct: String?,
    onSpeak: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = TranslationBg)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null text means nothing has been recognized yet, so the waiting_for_sign
            // placeholder fills the card instead.
            Text(
                text = text ?: stringResource(id = R.string.waiting_for_sign),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // isNullOrBlank hides the confidence line for null, empty or whitespace values. The
            // check also smart-casts confidencePct to a non-null String for the Text below.
            if (!confidencePct.isNullOrBlank()) {
                Text(
                    text = confidencePct,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    color = IesGold,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
            // The speak button is shown even while the placeholder is displayed, so speakCurrent
            // can be called when no text has been recognized.
            Button(onClick = onSpeak, modifier = Modifier.padding(top = 12.dp)) {
                Text(text = stringResource(id = R.string.speak_button), fontSize = 16.sp)
            }
        }
    }
}
