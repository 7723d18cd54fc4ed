package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

/**
 * Estructura genérica de errores del backend.
 */
@Serializable
data class ErrorBody(
    val error: String? = null,
    val detail: String? = null
)
