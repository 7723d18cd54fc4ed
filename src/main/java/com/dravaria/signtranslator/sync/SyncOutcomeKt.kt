@file:JvmName("SyncOutcomeKt")

package com.dravaria.signtranslator.sync

import com.dravaria.signtranslator.network.ApiError
import com.dravaria.signtranslator.network.isRetryable

/** Classifies an API failure for the sync loop. */
fun ApiError.toSyncOutcome(): SyncOutcome = if (isRetryable()) SyncOutcome.Retry else SyncOutcome.Stop

/** The same policy for a raw HTTP status from a `Response<T>`. */
fun httpStatusOutcome(status: Int): SyncOutcome = if (status >= 500) SyncOutcome.Retry else SyncOutcome.Stop
