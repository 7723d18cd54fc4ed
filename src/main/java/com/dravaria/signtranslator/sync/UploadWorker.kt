/*
 * Runs as a coroutine WorkManager job: it reads the current session from the app container, then
 * turns the contributions upload outcome into a WorkManager result.
 */
package com.dravaria.signtranslator.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.dravaria.signtranslator.appContainer

/**
 * Uploads pending contributions in the background. Does nothing unless a
 * signed-in user who is allowed to collect is present.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = applicationContext.appContainer
        val user = container.sessionStore.current()?.user
        // A missing user or missing collect rights ends as success, so WorkManager does not
        // reschedule the job.
        if (user == null || !user.canCollect) return Result.success()

        return when (container.contributions.uploadPending()) {
            SyncOutcome.Done -> Result.success()
            // Stop also reports success; only Retry makes WorkManager run the job again later.
            SyncOutcome.Stop -> Result.success()
            SyncOutcome.Retry -> Result.retry()
        }
    }
}
