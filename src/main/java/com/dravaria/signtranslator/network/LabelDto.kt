package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

/**
 * DTO para mostrar etiquetas existentes.
 */
@Serializable
data class LabelDto(
    val id: Long,
    val text: String
)
