/*
 * Holds one app release decoded from JSON; snake_case keys map to the Kotlin property names.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON omits notes they become empty, and if it omits mandatory it becomes false.
 */
@Serializable
data class AppReleaseDto(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val sha256: String,
    val size: Long,
    val notes: String = "",
    val mandatory: Boolean = false,
    @SerialName("download_url") val downloadUrl: String,
)
