/*
 * Checks sign-up fields with pure string rules, and validateSignUp maps the first failing check to
 * an AuthError.
 */
package com.dravaria.signtranslator.auth

/**
 * Client-side credential validation. Pure functions, no Android deps.
 */
object CredentialValidator {

    /** something@something.tld, no whitespace. */
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    /**
     * The minimum is inclusive, so exactly eight characters is valid.
     */
    const val MIN_PASSWORD_LENGTH: Int = 8
    const val MAX_NAME_LENGTH: Int = 50

    /** Canonical form for comparing/submitting emails. */
    fun normalizeEmail(email: String): String = email.trim().lowercase()

    fun isValidEmail(email: String): Boolean = EMAIL.matches(normalizeEmail(email))

    /**
     * isNotBlank rejects eight spaces, which pass the length test on their own.
     */
    fun isValidPassword(password: String): Boolean = password.length >= MIN_PASSWORD_LENGTH && password.isNotBlank()

    /**
     * The length is counted after trimming, so " a " fails and two characters pass.
     */
    fun isValidName(name: String): Boolean = name.trim().length in 2..MAX_NAME_LENGTH

    /**
     * Validates a sign-up form. Returns null when valid, else the first [AuthError] to show.
     * Checked in order name → email → password.
     */
    fun validateSignUp(displayName: String, email: String, password: String): AuthError? = when {
        !isValidName(displayName) -> AuthError.InvalidName
        !isValidEmail(email) -> AuthError.InvalidEmail
        !isValidPassword(password) -> AuthError.WeakPassword
        else -> null
    }
}
