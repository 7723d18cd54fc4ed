/*
 * Immutable snapshot of the shown translation and its formatted confidence; both are null until
 * the first winner.
 */
package com.dravaria.signtranslator

data class TranslationUiState(
    val text: String? = null,
    val confidencePct: String? = null,
)
