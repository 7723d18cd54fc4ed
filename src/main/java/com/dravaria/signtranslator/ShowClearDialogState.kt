/*
 * Supplies a factory whose every call creates a new Boolean state starting false.
 */
package com.dravaria.signtranslator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val ShowClearDialogState: () -> MutableState<Boolean> = { mutableStateOf(false) }
