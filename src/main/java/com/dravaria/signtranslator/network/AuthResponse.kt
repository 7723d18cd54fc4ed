/*
 * Decodes an auth reply holding the user plus access and refresh token strings.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val user: UserDto, val access: String, val refresh: String)
