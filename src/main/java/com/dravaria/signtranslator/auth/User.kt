package com.dravaria.signtranslator.auth

/**
 * Account identity.
 */
data class User(
    val id: String,
    val displayName: String,
    val email: String,
    val role: Role,
) {
    /** Only contributors may collect. */
    val canCollect: Boolean get() = role == Role.Contributor
}
