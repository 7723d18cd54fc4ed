/*
 * Registration payload in which the display name is serialized as display_name and the other
 * fields keep their names.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    @SerialName("display_name") val displayName: String,
    val email: String,
    val password: String,
)
