package com.dravaria.signtranslator.sync

import com.dravaria.signtranslator.network.ApiError
import com.dravaria.signtranslator.network.isRetryable

/**
 * The pull-side state machine, shared by [ModelUpdater] and [ContributionRepository].
 *
 * There are two reactions to a sync failure, and they must not be conflated: a
 * transient failure is retried, a broken configuration is not.
 */
enum class SyncOutcome {
    /** Finished, or there is genuinely nothing to do. Report success, sleep until next period. */
    Done,

    /**
     * Transient: no network, no server, a 5xx. WorkManager should exponentially back
     * off (the requests are built with `BackoffPolicy.EXPONENTIAL`).
     */
    Retry,

    /**
     * Broken configuration or a server we cannot act on (a 4xx). Retrying will not help.
     */
    Stop
}

/** Classifies an API failure for the sync loop. */
fun ApiError.toSyncOutcome(): SyncOutcome = if (isRetryable()) SyncOutcome.Retry else SyncOutcome.Stop

/** The same policy for a raw HTTP status from a `Response<T>`. */
fun httpStatusOutcome(status: Int): SyncOutcome = if (status >= 500) SyncOutcome.Retry else SyncOutcome.Stop
