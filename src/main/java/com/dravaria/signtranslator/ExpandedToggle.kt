/*
 * Flips a shared expanded flag when enabled, ignoring the requested value; otherwise does nothing.
 */
package com.dravaria.signtranslator

import androidx.compose.runtime.MutableState

private class ExpandedToggle(
    private val enabled: Boolean,
    private val expanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(expand: Boolean) {
        if (enabled) expanded.value = !expanded.value
    }
}
