/*
 * Keeps the whole auth form in one StateFlow that the screen reads. Submit sends it to sign-in or
 * sign-up on the repository, depending on the current mode.
 */
package com.dravaria.signtranslator.auth.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravaria.signtranslator.auth.AuthResult
import com.dravaria.signtranslator.appContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the sign-in / sign-up screen. Holds the form state and turns repository
 * results into either a reset sign-in form or an error to show.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = app.appContainer.authRepository

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Every edit clears the last error, so an old message disappears as soon as the user types.
     */
    fun onDisplayNameChange(value: String) = _state.update { it.copy(displayName = value, error = null) }
    fun onEmailChange(value: String) = _state.update { it.copy(email = value, error = null) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value, error = null) }

    /**
     * Switching forms keeps the typed fields, so only the mode flips and the error clears.
     */
    fun toggleMode() = _state.update {
        it.copy(
            mode = if (it.mode == AuthMode.SignIn) AuthMode.SignUp else AuthMode.SignIn,
            error = null,
        )
    }

    fun submit() {
        // The request uses this snapshot. Edits made while it runs are not sent, but they remain
        // in the state.
        val form = _state.value
        // A second submit while one is in flight does nothing.
        if (form.isSubmitting) return
        _state.update { it.copy(isSubmitting = true, error = null) }

        viewModelScope.launch {
            val result = when (form.mode) {
                AuthMode.SignIn -> repository.signIn(form.email, form.password)
                AuthMode.SignUp -> repository.signUp(form.displayName, form.email, form.password)
            }
            // On failure isSubmitting goes back to false so submit can run again. On success the
            // state is replaced, and its default also ends submitting.
            _state.update {
                when (result) {
                    // Success resets the form but keeps the e-mail.
                    is AuthResult.Success -> AuthUiState(mode = AuthMode.SignIn, email = it.email)
                    is AuthResult.Failure -> it.copy(isSubmitting = false, error = result.error)
                }
            }
        }
    }
}
