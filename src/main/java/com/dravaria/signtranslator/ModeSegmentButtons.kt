/*
 * Renders one segmented button per collection mode in a single-choice row, selecting the one equal
 * to the current mode and reporting clicks through the callback.
 */
package com.dravaria.signtranslator

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class ModeSegmentButtons(
    private val mode: CollectMode,
    private val onModeChange: (CollectMode) -> Unit,
    private val enabled: Boolean,
) {
    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        // Index and entry count let itemShape round only the outer ends; Video gets its own label,
        // any other mode the live one.
        CollectMode.entries.forEachIndexed { index, item ->
            SegmentedButton(
                selected = mode == item,
                onClick = { onModeChange(item) },
                shape = SegmentedButtonDefaults.itemShape(index, CollectMode.entries.size),
                enabled = enabled,
                label = {
                    Text(stringResource(if (item == CollectMode.Video) R.string.mode_from_video else R.string.mode_live))
                },
            )
        }
    }
}
