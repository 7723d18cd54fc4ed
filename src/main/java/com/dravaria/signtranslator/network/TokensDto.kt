/*
 * Serializable pair of an access token and a refresh token.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

@Serializable
data class TokensDto(val access: String, val refresh: String)
