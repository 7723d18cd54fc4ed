/*
 * Holds import progress counts for videos and extracted samples.
 */
package com.dravaria.signtranslator

data class ImportState(
    val isImporting: Boolean = false,
    val totalVideos: Int = 0,
    val processedVideos: Int = 0,
    val extractedSamples: Int = 0
)
