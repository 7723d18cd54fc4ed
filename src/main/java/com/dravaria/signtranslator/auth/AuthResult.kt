/*
 * Being sealed, a when over Success and Failure needs no else branch.
 */
package com.dravaria.signtranslator.auth

/**
 * Outcome of a credential operation: a [Success] carrying the signed-in [User], or a [Failure]
 * carrying a normalised [AuthError].
 */
sealed interface AuthResult {
    data class Success(val user: User) : AuthResult
    data class Failure(val error: AuthError) : AuthResult
}
