/*
 * Backs the account screen with three states (pending upload count, model version and a review
 * summary) and with actions to sync and sign out. The count and version come straight from flows
 * in the app container. The summary is fetched on demand into a private flow. Sync requests go to
 * SyncScheduler, and the summary is then reloaded.
 */
package com.dravaria.signtranslator.auth.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dravaria.signtranslator.appContainer
import com.dravaria.signtranslator.sync.SyncScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AccountViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Resolved once at construction, and every flow and action below reads from it.
     */
    private val container = app.appContainer

    /** Takes still waiting to be uploaded. */
    val waitingUpload: StateFlow<Int> =
        container.contributions.pendingTakeCount
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Version of the model held by the model store. */
    val modelVersion: StateFlow<Int?> =
        container.modelStore.version

    /**
     * Starts as Loading, and loadReview never sets it back to Loading, so a later reload keeps
     * showing the old result until the new one arrives.
     */
    private val _review = MutableStateFlow<ReviewSummaryState>(ReviewSummaryState.Loading)
    val review: StateFlow<ReviewSummaryState> = _review.asStateFlow()

    /** Load the review summary; Unavailable when none comes back. */
    fun loadReview() {
        viewModelScope.launch {
            // A null result is the only case that gives Unavailable.
            val summary = container.contributions.reviewSummary()
            _review.value =
                if (summary != null) ReviewSummaryState.Loaded(summary) else ReviewSummaryState.Unavailable
        }
    }

    /** Sync, then upload pending takes and reload the review summary. */
    fun syncNow() {
        val context = getApplication<Application>()
        SyncScheduler.syncNow(context, force = true)
        SyncScheduler.uploadNow(context)
        // Called straight after the two requests are issued, so the reloaded summary may not yet
        // include their effect.
        loadReview()
    }

    fun signOut() {
        // Runs in viewModelScope, so it is cancelled if the view model is cleared first.
        viewModelScope.launch { container.authRepository.signOut() }
    }
}
