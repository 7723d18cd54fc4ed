/*
 * Runs a backend call and turns its outcome into an ApiResult: HTTP errors keep their status and
 * the server's error code, IO failures are Network, and an unreadable body is BadResponse.
 */
package com.dravaria.signtranslator.network

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

suspend fun <T> safeApiCall(call: suspend () -> T): ApiResult<T> = try {
    ApiResult.Success(call())
} catch (e: CancellationException) {
    throw e
} catch (e: HttpException) {
    ApiResult.Failure(ApiError.Http(e.code(), errorCode(e)))
} catch (e: IOException) {
    ApiResult.Failure(ApiError.Network)
} catch (e: SerializationException) {
    ApiResult.Failure(ApiError.BadResponse)
} catch (e: IllegalArgumentException) {
    ApiResult.Failure(ApiError.BadResponse)
}

private fun errorCode(e: HttpException): String? = try {
    e.response()?.errorBody()?.string()?.let { ApiClient.json.decodeFromString<ErrorBody>(it).error }
} catch (_: Exception) {
    null
}

/** No connection and server faults (5xx) may pass; other answers will not change on a retry. */
fun ApiError.isRetryable(): Boolean = when (this) {
    ApiError.Network -> true
    is ApiError.Http -> status >= 500
    ApiError.BadResponse -> false
}
