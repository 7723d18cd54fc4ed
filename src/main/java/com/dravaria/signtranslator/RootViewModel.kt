/*
 * Combines the onboarding, auth and offline flows from the app container into one AppState,
 * exposed as an eagerly started StateFlow whose first value is Loading. A collector started in
 * init watches that state and starts or stops SyncScheduler only when the signed-in user's id and
 * canCollect pair changes. The remaining methods write flags back into the stores, and those
 * stores then drive the new state.
 */
package com.dravaria.signtranslator

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravaria.signtranslator.sync.SyncScheduler
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Determines the root-screen state from onboarding, auth and offline flags, and starts or
 * stops background sync depending on whether a user is signed in.
 */
class RootViewModel(app: Application) : AndroidViewModel(app) {
    private val container: AppContainer = app.appContainer

    val state: StateFlow<AppState> =
        combine(
            container.onboardingStore.completed,
            container.authRepository.currentUser,
            container.offlineMode.enabled,
        ) { onboarded, user, offline ->
            when {
                // Branch order sets precedence: onboarding wins over a user, and a user wins over
                // offline mode, so onboarded=true, a user present and offline=true gives SignedIn.
                !onboarded -> AppState.Onboarding
                user != null -> AppState.SignedIn(user)
                offline -> AppState.Offline
                else -> AppState.SignedOut
            }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, AppState.Loading)

    /**
     * Loading is filtered out so the initial value, which would map to null, cannot stop sync
     * before the real state arrives.
     */
    init {
        // Toggle background sync only when the signed-in user or their can-collect flag changes.
        state
            .filter { it !is AppState.Loading }
            .map { (it as? AppState.SignedIn)?.user?.let { it.id to it.canCollect } }
            .distinctUntilChanged()
            .onEach { key ->
                if (key != null) SyncScheduler.start(getApplication()) else SyncScheduler.stop(getApplication())
            }
            .launchIn(viewModelScope)
    }

    /** Called when the app returns to the foreground. */
    fun onForeground() {
        // Reads only the current value, so nothing happens while the state is Loading or not
        // signed in.
        if (state.value is AppState.SignedIn) SyncScheduler.syncNow(getApplication(), false)
    }

    fun continueOffline() {
        // The state is not changed here; it follows once the offline store's enabled flow emits
        // the new value.
        viewModelScope.launch { container.offlineMode.setEnabled(true) }
    }

    fun leaveOffline() {
        viewModelScope.launch { container.offlineMode.setEnabled(false) }
    }

    fun completeOnboarding() {
        viewModelScope.launch { container.onboardingStore.markCompleted() }
    }
}
