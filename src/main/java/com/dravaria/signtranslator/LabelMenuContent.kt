/*
 * Fills a dropdown column with one item per label, showing its Arabic text and sample count;
 * choosing one reports the label id and closes the menu through the shared expanded state.
 */
package com.dravaria.signtranslator

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dravaria.signtranslator.data.LabelWithCount

private class LabelMenuContent(
    private val labels: List<LabelWithCount>,
    private val offline: Boolean,
    private val expanded: MutableState<Boolean>,
    private val onSelectLabel: (Long) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // With no labels, a single placeholder item says why (offline or not) and only closes the
        // menu.
        if (labels.isEmpty()) {
            DropdownMenuItem(
                text = { Text(stringResource(if (offline) R.string.no_labels_offline else R.string.no_labels)) },
                onClick = { expanded.value = false },
            )
        }
        // Over an empty list this adds nothing, leaving only the placeholder.
        labels.forEach { label ->
            DropdownMenuItem(
                text = { Text("${label.arabicText}  •  ${label.sampleCount}") },
                onClick = {
                    onSelectLabel(label.id)
                    expanded.value = false
                },
            )
        }
    }
}
