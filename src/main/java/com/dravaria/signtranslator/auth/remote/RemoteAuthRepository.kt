/*
 * Handles sign-in, sign-up, sign-out and user refresh against the remote server, keeping the
 * resulting session in the session store. Sign-in and sign-up both pass their request through
 * authenticate, which saves the tokens and user as one Session on success. Failures are returned
 * as an auth error. currentUser is derived from the store's session flow, so saves, user updates
 * and clears there drive it.
 */
package com.dravaria.signtranslator.auth.remote

import com.dravaria.signtranslator.auth.AuthError
import com.dravaria.signtranslator.auth.AuthRepository
import com.dravaria.signtranslator.auth.AuthResult
import com.dravaria.signtranslator.auth.CredentialValidator
import com.dravaria.signtranslator.auth.Role
import com.dravaria.signtranslator.auth.Session
import com.dravaria.signtranslator.auth.SessionStore
import com.dravaria.signtranslator.auth.User
import com.dravaria.signtranslator.network.ApiError
import com.dravaria.signtranslator.network.ApiResult
import com.dravaria.signtranslator.network.AuthResponse
import com.dravaria.signtranslator.network.LoginRequest
import com.dravaria.signtranslator.network.PublicApi
import com.dravaria.signtranslator.network.RefreshRequest
import com.dravaria.signtranslator.network.RegisterRequest
import com.dravaria.signtranslator.network.SignApi
import com.dravaria.signtranslator.network.UserDto
import com.dravaria.signtranslator.network.safeApiCall

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Authentication backed by the remote server. Tokens live in [SessionStore];
 * this class validates input, calls an endpoint and persists the outcome.
 */
class RemoteAuthRepository(
    private val publicApi: PublicApi,
    private val signApi: SignApi,
    private val sessions: SessionStore,
) : AuthRepository {

    /**
     * Equal consecutive users are dropped, so saving a new session with an unchanged user does not
     * re-emit.
     */
    override val currentUser: Flow<User?> = sessions.session
        .map { it?.user }
        .distinctUntilChanged()

    override suspend fun signIn(email: String, password: String): AuthResult = authenticate {
        publicApi.login(LoginRequest(email = CredentialValidator.normalizeEmail(email), password = password))
    }

    override suspend fun signUp(displayName: String, email: String, password: String): AuthResult {
        // A non-null validator result stops here, before any network call, and becomes the failure
        // reason.
        CredentialValidator.validateSignUp(displayName, email, password)?.let { return AuthResult.Failure(it) }
        return authenticate {
            publicApi.register(
                RegisterRequest(
                    displayName = displayName.trim(),
                    email = CredentialValidator.normalizeEmail(email),
                    password = password,
                ),
            )
        }
    }

    override suspend fun signOut() {
        // The refresh token is read before clearing so it is still available for the logout
        // request below.
        val refresh = sessions.current()?.refresh
        sessions.clear()
        // Best-effort server-side revocation; local state is already gone, so a
        // failure here must not surface to the user.
        if (refresh != null) safeApiCall { publicApi.logout(RefreshRequest(refresh)) }
    }

    override suspend fun refreshUser() {
        // Without a session there is nothing to update, so no request is made.
        if (sessions.current() == null) return
        val result = safeApiCall { signApi.me() }
        // Any non-success result leaves the stored user as it was.
        if (result !is ApiResult.Success) return
        val user = result.value.toDomain()
        sessions.updateUser(user)
    }

    private suspend fun authenticate(call: suspend () -> AuthResponse): AuthResult {
        // Only the success branch writes to the store; a failure leaves any existing session
        // untouched.
        return when (val result = safeApiCall(call)) {
            is ApiResult.Success -> {
                val user = result.value.user.toDomain()
                sessions.save(Session(result.value.access, result.value.refresh, user))
                AuthResult.Success(user)
            }
            is ApiResult.Failure -> AuthResult.Failure(result.error.toAuthError())
        }
    }
}

/*
 * Converts network-layer values into auth domain values: a user transfer object becomes a User,
 * and an API failure becomes an AuthError.
 */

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
