package com.dravaria.signtranslator.auth.ui

import com.dravaria.signtranslator.auth.AuthError

/** Everything the sign-in screen displays. */
data class AuthUiState(
    val mode: AuthMode = AuthMode.SignIn,
    val displayName: String = "",
    val email: String = "",
    val password: String = "",
    val isSubmitting: Boolean = false,
    val error: AuthError? = null,
)
