package com.dravaria.signtranslator

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Starts on the front camera.
val FrontCameraState: () -> MutableState<Boolean> = { mutableStateOf(true) }
