package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

/**
 * Body de la petición de login.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
