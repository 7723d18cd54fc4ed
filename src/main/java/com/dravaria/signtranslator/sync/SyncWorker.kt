/*
 * Runs one sync pass for the signed-in user. It refreshes the user and pulls any model update, and
 * for users who can collect it syncs labels and then schedules uploads. With no session the pass
 * ends as success, and the collected outcomes become Result.retry if any of them is Retry.
 */
package com.dravaria.signtranslator.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dravaria.signtranslator.appContainer

class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = applicationContext.appContainer
        if (container.sessionStore.current() == null) return Result.success()

        container.authRepository.refreshUser()

        // The session may be gone after the refresh.
        val user = container.sessionStore.current()?.user ?: return Result.success()

        val outcomes = buildList {
            // The model update runs first and always, whatever label sync later returns.
            add(container.modelUpdater.update())
            if (user.canCollect) {
                val labels = container.contributions.syncLabels()
                add(labels)
                // Recordings are uploaded only once their labels have synced.
                if (labels == SyncOutcome.Done) SyncScheduler.uploadNow(applicationContext)
            }
        }

        // Any retryable failure → back off; everything else reports success.
        return if (outcomes.any { it == SyncOutcome.Retry }) Result.retry() else Result.success()
    }
}
