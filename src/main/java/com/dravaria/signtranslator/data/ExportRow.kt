package com.dravaria.signtranslator.data

/** One sample as the CSV export writes it: its label's text, take and frame position. */
class ExportRow(
    val arabicText: String,
    val sessionId: Long,
    val frameIndex: Int,
    val landmarks: FloatArray,
)
