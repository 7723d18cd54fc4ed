package com.dravaria.signtranslator.data

/** A label with the number of samples recorded under it. */
data class LabelWithCount(
    val id: Long,
    val arabicText: String,
    val sampleCount: Int,
)
