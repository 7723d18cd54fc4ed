/*
 * Counts of recordings per review state, each defaulting to zero when the field is absent.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

@Serializable
data class RecordingSummary(
    val pending: Int = 0,
    val approved: Int = 0,
    val rejected: Int = 0,
)
