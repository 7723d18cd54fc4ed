/*
 * Produces a fresh Compose state holding an empty string on every call.
 */
package com.dravaria.signtranslator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object NewLabelStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
