/*
 * Request body that carries a refresh token string under the key refresh.
 */
package com.dravaria.signtranslator.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refresh: String)
