package com.dravaria.signtranslator.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** User as exposed by the backend. */
@Serializable
data class UserDto(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val email: String,
    val role: String,
)
