package com.dravaria.signtranslator.auth

/**
 * Normalised auth failures the UI branches on.
 */
enum class AuthError {
    /** Name missing/out of range. */
    InvalidName,

    /** Email failed format validation (client-side) or was rejected by the backend. */
    InvalidEmail,

    /** Password shorter than [CredentialValidator.MIN_PASSWORD_LENGTH]. */
    WeakPassword,

    /** Sign-up email already registered. */
    EmailTaken,

    /** Sign-in credentials did not match. */
    WrongCredentials,

    /** Account exists but is disabled. */
    AccountDisabled,

    /** Rate-limited / too many attempts. */
    TooManyAttempts,

    /** No connectivity. */
    Network,

    /** Anything else. */
    Unexpected,
}
