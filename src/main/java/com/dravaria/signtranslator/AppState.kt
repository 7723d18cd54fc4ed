/*
 * A closed set of top-level states, so a when expression over it must handle all five.
 */
package com.dravaria.signtranslator

import com.dravaria.signtranslator.auth.User

/** Top-level state of the app. */
sealed interface AppState {
    data object Loading : AppState
    data object Offline : AppState        // offline mode
    data object Onboarding : AppState
    data object SignedOut : AppState
    data class SignedIn(val user: User) : AppState
}
