/*
 * Renders the label picker inside an exposed dropdown box. A read-only field anchored to the menu
 * shows the chosen label's text and sample count, and the menu lists every label. The caller owns
 * the expanded flag: dismissing the menu or picking an item sets it to false, and a pick passes
 * that label's id to onSelectLabel.
 */
package com.dravaria.signtranslator

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dravaria.signtranslator.data.LabelWithCount

// Read-only field and menu of the label dropdown.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ExposedDropdownContent(
    selected: LabelWithCount?,
    enabled: Boolean,
    expanded: MutableState<Boolean>,
    labels: List<LabelWithCount>,
    offline: Boolean,
    onSelectLabel: (Long) -> Unit
) {
    // Text shown in the closed field: the chosen label, or a "select" prompt.
    val shown = selected?.let { "${it.arabicText}  •  ${it.sampleCount}" }
        ?: stringResource(R.string.select_label)

    // The empty onValueChange and readOnly mean the field only displays text and cannot be typed
    // into. menuAnchor positions the menu against it.
    OutlinedTextField(
        value = shown,
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        enabled = enabled,
        readOnly = true,
        label = { Text(stringResource(R.string.label_field)) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) }
    )

    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = remember { { expanded.value = false } }
    ) {
        if (labels.isEmpty()) {
            // With an empty list, offline shows the no-offline-labels message, and otherwise it
            // shows loading. The message goes in one disabled item that does nothing when clicked.
            val msg = if (offline) R.string.no_offline_labels else R.string.loading_labels
            DropdownMenuItem(
                text = { Text(stringResource(msg)) },
                onClick = {},
                enabled = false
            )
        } else {
            // Each item reads like "text  (12)". Clicking closes the menu before reporting the id.
            labels.forEach { label ->
                DropdownMenuItem(
                    text = { Text("${label.arabicText}  (${label.sampleCount})") },
                    onClick = { expanded.value = false; onSelectLabel(label.id) }
                )
            }
        }
    }
}
