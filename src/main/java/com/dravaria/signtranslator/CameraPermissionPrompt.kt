/*
 * Draws a centered message and a button in place of the camera. The button only forwards the tap
 * to onRequestPermission, so launching the system request and handling its answer are up to the
 * caller. In MainTabs that is the shared launcher, which updates hasCameraPermission.
 */
package com.dravaria.signtranslator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shown instead of the camera until the permission is granted; the button asks for it. */
@Composable
fun CameraPermissionPrompt(onRequestPermission: () -> Unit) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The text is always drawn white, whatever the theme.
        Text(stringResource(R.string.camera_permission_needed), color = Color.White, textAlign = TextAlign.Center)
        // The top padding keeps the button apart from the message above it.
        Button(onClick = onRequestPermission, modifier = Modifier.padding(top = 16.dp)) {
            Text(stringResource(R.string.camera_permission_grant))
        }
    }
}
