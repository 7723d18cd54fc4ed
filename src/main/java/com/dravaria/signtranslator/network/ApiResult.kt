/*
 * Failure is typed ApiResult<Nothing>, and the covariant out T lets it stand for any ApiResult<T>.
 */
package com.dravaria.signtranslator.network

/** Typed success/failure for backend calls; failure carries an [ApiError]. */
sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failure(val error: ApiError) : ApiResult<Nothing>
}
