/*
 * Kotlinx-serializable request body pairing a client and label with a list of float-array frames.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordingRequest(
    @SerialName("client_id") val clientId: String,
    @SerialName("label_id") val labelId: Long,
    @SerialName("frame_interval_ms") val frameIntervalMs: Long,
    val frames: List<FloatArray>
)
