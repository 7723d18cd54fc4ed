/*
 * Serializable reply carrying a numeric id, the client_id and a status string, decoded via
 * kotlinx.serialization.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordingResponse(
    val id: Long,
    @SerialName("client_id") val clientId: String,
    val status: String
)
