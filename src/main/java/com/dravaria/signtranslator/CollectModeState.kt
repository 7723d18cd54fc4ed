/*
 * Supplies a factory whose every call creates a new state starting at Video.
 */
package com.dravaria.signtranslator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val CollectModeState: () -> MutableState<CollectMode> = { mutableStateOf(CollectMode.Video) }
