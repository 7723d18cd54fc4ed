/*
 * The latest published model: its version, checksum, labels, sampling and download address.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelReleaseDto(
    val version: Int,
    val sha256: String,
    val labels: List<String>,
    @SerialName("frame_step") val frameStep: Int = 1,
    @SerialName("capture_interval_ms") val captureIntervalMs: Long,
    @SerialName("download_url") val downloadUrl: String,
)
