/*
 * The Account tab: who is signed in, the takes waiting for upload, the installed model version,
 * the server's review summary, and the Sync now and Sign out actions.
 */
package com.dravaria.signtranslator.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dravaria.signtranslator.R
import com.dravaria.signtranslator.auth.User
import com.dravaria.signtranslator.network.RecordingSummary

/** The review summary as the Account tab shows it. */
sealed interface ReviewSummaryState {
    /**
     * The tab prints this case as the loading text.
     */
    data object Loading : ReviewSummaryState
    /**
     * Carries the pending, approved and rejected counts, printed in that order.
     */
    data class Loaded(val summary: RecordingSummary) : ReviewSummaryState
    /**
     * The tab prints this case as the unavailable text.
     */
    data object Unavailable : ReviewSummaryState
}

/**
 * Reads three flows from the view model with collectAsStateWithLifecycle, so collection pauses
 * while the lifecycle is below STARTED.
 */
@Composable
fun AccountScreen(
    user: User?,
    onLeaveOffline: () -> Unit,
    viewModel: AccountViewModel = viewModel(),
) {
    val waiting by viewModel.waitingUpload.collectAsStateWithLifecycle()
    val modelVersion by viewModel.modelVersion.collectAsStateWithLifecycle()
    val review by viewModel.review.collectAsStateWithLifecycle()
    // Keyed on user, so the summary is fetched when the tab appears and again when the user
    // changes, not on every recomposition. No fetch is made when offline.
    LaunchedEffect(user) { if (user != null) viewModel.loadReview() }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // For a null user, return@Column stops here. The counts, the model version, the review
            // line and both actions are not shown.
            if (user == null) {
                Text(stringResource(R.string.account_offline), style = MaterialTheme.typography.headlineSmall)
                Button(onClick = onLeaveOffline) { Text(stringResource(R.string.account_leave_offline)) }
                return@Column
            }
            Text(user.displayName, style = MaterialTheme.typography.headlineSmall)
            Text(user.email)
            // canCollect picks between the contributor and the plain user role text.
            Text(stringResource(if (user.canCollect) R.string.account_role_contributor else R.string.account_role_user))
            Text(stringResource(R.string.account_pending_uploads, waiting))
            // A null modelVersion prints the no-model text in its place.
            Text(
                stringResource(
                    R.string.account_model_version,
                    modelVersion?.toString() ?: stringResource(R.string.account_model_none),
                ),
            )
            // The three ReviewSummaryState cases each map to one line of text.
            Text(
                when (val r = review) {
                    ReviewSummaryState.Loading -> stringResource(R.string.account_review_loading)
                    ReviewSummaryState.Unavailable -> stringResource(R.string.account_review_unavailable)
                    is ReviewSummaryState.Loaded -> stringResource(
                        R.string.account_review_summary, r.summary.pending, r.summary.approved, r.summary.rejected,
                    )
                },
            )
            // Both actions call the view model directly; this screen keeps no state of its own for
            // them.
            Button(onClick = viewModel::syncNow, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.account_sync_now))
            }
            OutlinedButton(onClick = viewModel::signOut, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.account_sign_out))
            }
        }
    }
}
