package com.dravaria.signtranslator.auth

import kotlinx.coroutines.flow.Flow

/**
 * Authentication seam between the auth screens and the backend layer.
 */
interface AuthRepository {

    /** Emits the signed-in user, or null when signed out. */
    val currentUser: Flow<User?>

    /** Create an account. Returns a normalised [AuthError] on failure. */
    suspend fun signUp(displayName: String, email: String, password: String): AuthResult

    /** Sign in with email + password. */
    suspend fun signIn(email: String, password: String): AuthResult

    /** Sign out and clear the local session. */
    suspend fun signOut()

    /** Re-fetch the current user. */
    suspend fun refreshUser()
}
