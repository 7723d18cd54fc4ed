/*
 * Closes a dropdown by setting the shared expanded state to false.
 */
package com.dravaria.signtranslator

import androidx.compose.runtime.MutableState

private class DismissExpandedMenu(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
