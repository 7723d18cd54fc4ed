/*
 * Converts network-layer values into auth domain values: a user transfer object becomes a User,
 * and an API failure becomes an AuthError.
 */
package com.dravaria.signtranslator.auth.remote

import com.dravaria.signtranslator.auth.AuthError
import com.dravaria.signtranslator.auth.Role
import com.dravaria.signtranslator.auth.User
import com.dravaria.signtranslator.network.ApiError
import com.dravaria.signtranslator.network.UserDto

/**
 * Only the role is converted, through Role.fromWire; the other fields are copied as they are.
 */
fun UserDto.toDomain() = User(
    id = id,
    displayName = displayName,
    email = email,
    role = Role.fromWire(role),
)

/** Map API failures onto [AuthError]s; unknown server errors count as network trouble. */
fun ApiError.toAuthError(): AuthError = when (this) {
    // Known Http codes are matched before the status, so an unknown code with status 503 gives
    // Network and the same code with 404 gives Unexpected.
    ApiError.Network -> AuthError.Network
    // A response that arrived but could not be read is Unexpected, not Network.
    ApiError.BadResponse -> AuthError.Unexpected
    is ApiError.Http -> when (code) {
        "wrong_credentials" -> AuthError.WrongCredentials
        "account_disabled" -> AuthError.AccountDisabled
        "email_taken" -> AuthError.EmailTaken
        "invalid_email" -> AuthError.InvalidEmail
        "weak_password" -> AuthError.WeakPassword
        "invalid_name" -> AuthError.InvalidName
        "rate_limited" -> AuthError.TooManyAttempts
        else -> if (status >= 500) AuthError.Network else AuthError.Unexpected
    }
}
