package com.dravaria.signtranslator.sync

/**
 * Describes an available app update. The APK itself is fetched
 * separately at [downloadUrl].
 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val mandatory: Boolean,
    val sha256: String,
    val size: Long,
    val downloadUrl: String,
)
