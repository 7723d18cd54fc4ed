package com.dravaria.signtranslator.data

/** One not-yet-uploaded take. */
data class PendingTake(
    val labelId: Long,
    val sessionId: Long,
    val remoteLabelId: Long,
)
