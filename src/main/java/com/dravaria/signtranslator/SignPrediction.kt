package com.dravaria.signtranslator

/** One classifier result: the sign's Arabic label and the model's confidence. */
data class SignPrediction(
    val arabicText: String,
    val confidence: Float
)
