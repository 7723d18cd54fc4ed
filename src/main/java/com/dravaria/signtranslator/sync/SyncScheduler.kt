/*
 * Registers three uniquely named WorkManager jobs, all requiring a connected network: a 12-hour
 * periodic SyncWorker, an on-demand SyncWorker and an UploadWorker. start enqueues all three,
 * SyncWorker calls uploadNow once labels sync, and stop cancels each name. The unique names make
 * repeated calls collapse onto existing work instead of stacking duplicates.
 */
package com.dravaria.signtranslator.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Starts the push/pull loop once a session exists.
 *
 * All work is constrained to a connected network, so WorkManager runs it as soon as a
 * network is available and otherwise holds it back.
 */
object SyncScheduler {

    /**
     * These strings are the unique-work keys, so stop must cancel exactly the names the enqueue
     * calls use.
     */
    private const val SYNC_PERIODIC = "sync_periodic"
    private const val SYNC_NOW = "sync_now"
    private const val UPLOAD = "upload_recordings"

    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Call after a session is established. */
    fun start(context: Context) {
        val wm = WorkManager.getInstance(context)
        // KEEP leaves an existing periodic job and its schedule untouched, so calling start again
        // does not reset the 12-hour clock. The initial delay keeps its first run from coinciding
        // with the immediate sync below.
        wm.enqueueUniquePeriodicWork(
            SYNC_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(12, TimeUnit.HOURS)
                .setConstraints(online)
                .setInitialDelay(12, TimeUnit.HOURS)
                .build()
        )
        syncNow(context, force = false)
        uploadNow(context)
    }

    /**
     * @param force replace a pending on-demand sync rather than keeping it.
     */
    fun syncNow(context: Context, force: Boolean) {
        // With force false, a sync already queued or running wins and this request is dropped.
        // With force true, that sync is cancelled and a fresh one is enqueued. Retries start at 30
        // s and roughly double each time: 30, 60, 120 s.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC_NOW,
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(online)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    fun uploadNow(context: Context) {
        // APPEND_OR_REPLACE chains this upload after any pending one, so uploads run in order. If
        // the earlier upload failed or was cancelled, a new chain replaces it instead of being
        // blocked.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UPLOAD,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(online)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /** Cancels all sync and upload work. */
    fun stop(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(SYNC_PERIODIC)
        wm.cancelUniqueWork(SYNC_NOW)
        wm.cancelUniqueWork(UPLOAD)
    }
}
