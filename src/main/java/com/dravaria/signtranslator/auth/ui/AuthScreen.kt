/*
 * The sign-in / sign-up form over AuthViewModel: the name field shows only when signing up, the
 * error line shows the last AuthError, and the mode switch keeps what was typed.
 */
package com.dravaria.signtranslator.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravaria.signtranslator.OfflineModeStore
import com.dravaria.signtranslator.R
import com.dravaria.signtranslator.auth.AuthError

/**
 * Every field value and the error come from one state flow. Each change goes back through the view
 * model, so a field only shows a character after state has taken it.
 */
@Composable
fun AuthScreen(
    onContinueOffline: () -> Unit,
    viewModel: AuthViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This one flag picks the title, whether the name field shows, the submit label and the switch
    // label.
    val signUp = state.mode == AuthMode.SignUp

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(
                stringResource(if (signUp) R.string.auth_sign_up_title else R.string.auth_sign_in_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            // In sign-in mode the name field leaves composition, but state.displayName is still
            // held in the view model.
            if (signUp) {
                OutlinedTextField(
                    value = state.displayName,
                    onValueChange = viewModel::onDisplayNameChange,
                    label = { Text(stringResource(R.string.auth_display_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // KeyboardType.Email only asks for an email keyboard; it does not check the input.
            OutlinedTextField(
                value = state.email,
                onValueChange = viewModel::onEmailChange,
                label = { Text(stringResource(R.string.auth_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            // PasswordVisualTransformation masks what is shown. state.password still holds the
            // plain text.
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChange,
                label = { Text(stringResource(R.string.auth_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line is shown only while state.error is non-null, and messageRes maps it
            // to its text.
            state.error?.let {
                Text(stringResource(it.messageRes()), color = MaterialTheme.colorScheme.error)
            }
            // The button is disabled while isSubmitting is true, so a second tap cannot start
            // another submit while one is running.
            Button(onClick = viewModel::submit, enabled = !state.isSubmitting, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (signUp) R.string.auth_sign_up else R.string.auth_sign_in))
            }
            TextButton(onClick = viewModel::toggleMode) {
                Text(stringResource(if (signUp) R.string.auth_to_sign_in else R.string.auth_to_sign_up))
            }
            if (OfflineModeStore.AVAILABLE) {
                TextButton(onClick = onContinueOffline) { Text(stringResource(R.string.auth_continue_offline)) }
            }
        }
    }
}

/**
 * This when is an expression with no else branch, so it must cover every AuthError. A new
 * AuthError case will not compile until it is given a string here.
 */
internal fun AuthError.messageRes(): Int = when (this) {
    AuthError.InvalidName -> R.string.auth_error_invalid_name
    AuthError.InvalidEmail -> R.string.auth_error_invalid_email
    AuthError.WeakPassword -> R.string.auth_error_weak_password
    AuthError.EmailTaken -> R.string.auth_error_email_taken
    AuthError.WrongCredentials -> R.string.auth_error_wrong_credentials
    AuthError.AccountDisabled -> R.string.auth_error_account_disabled
    AuthError.TooManyAttempts -> R.string.auth_error_too_many_attempts
    AuthError.Network -> R.string.auth_error_network
    AuthError.Unexpected -> R.string.auth_error_unexpected
}
