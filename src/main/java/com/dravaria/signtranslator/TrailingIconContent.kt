/*
 * Draws the dropdown arrow icon, reading the shared expanded state so it recomposes as the menu
 * opens or closes.
 */
package com.dravaria.signtranslator

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TrailingIconContent(
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
