/*
 * Draws a tonal icon button that only forwards the tap to onClick; the caller keeps track of which
 * lens is active. The modifier fills the parent and then wraps the button into the top end corner.
 * The parent must therefore span the preview, for example a Box laid over it.
 */
package com.dravaria.signtranslator

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Switches between the front and back camera; sits in the top end corner of the preview. */
@Composable
fun FlipCameraButton(onClick: () -> Unit) {
    FilledTonalIconButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.TopEnd).padding(12.dp),
    ) {
        // The flip label is the content description, so accessibility services read it for this
        // icon-only button.
        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.flip_camera))
    }
}
