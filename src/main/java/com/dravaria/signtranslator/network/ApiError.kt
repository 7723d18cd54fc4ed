/*
 * Three kinds of backend failure, of which only Http carries data: its status and an optional
 * server code.
 */
package com.dravaria.signtranslator.network

sealed interface ApiError {
    data object Network : ApiError

    /** [code] is the server's error code, when there was one. */
    data class Http(val status: Int, val code: String?) : ApiError

    data object BadResponse : ApiError
}
