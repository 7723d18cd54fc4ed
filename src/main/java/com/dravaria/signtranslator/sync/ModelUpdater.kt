/*
 * Checks the server for the latest published model and, when it is newer than the installed
 * version and matches this build's 33 ms frame interval, streams the download into
 * ModelStore.install. Each exit maps to a SyncOutcome. API failures go through toSyncOutcome, a
 * non-2xx status goes through httpStatusOutcome, and an IOException while streaming becomes Retry.
 * Every skipped case returns Done, so the worker sees nothing to do.
 */
package com.dravaria.signtranslator.sync

import android.util.Log
import com.dravaria.signtranslator.SignClassifier
import com.dravaria.signtranslator.network.ApiResult
import com.dravaria.signtranslator.network.SignApi
import com.dravaria.signtranslator.network.safeApiCall
import java.io.IOException

/**
 * Pulls model updates down. A newer version is handed, with its checksum, to [ModelStore]
 * for installation. No network or an interrupted download ends in a retry, never in a
 * half-installed model.
 */
class ModelUpdater(private val api: SignApi, private val store: ModelStore) {

    /**
     * The metadata is fetched and checked before any download, so a rejected model costs no
     * transfer.
     */
    suspend fun update(): SyncOutcome {
        val latest = when (val result = safeApiCall { api.latestModel() }) {
            is ApiResult.Success -> result.value
            is ApiResult.Failure -> return result.error.toSyncOutcome()
        }
        if (latest.code() == 204) return SyncOutcome.Done // no model published yet
        // A 5xx gives Retry. Any other non-2xx status, such as 404, gives Stop.
        if (!latest.isSuccessful) return httpStatusOutcome(latest.code())

        // A successful response with no body is treated as nothing to install, not as an error.
        val meta = latest.body() ?: return SyncOutcome.Done
        // With nothing installed the version reads as 0, so any published version of 1 or more
        // proceeds. An equal version, such as 3 against 3, is skipped.
        if (meta.version <= (store.version.value ?: 0)) return SyncOutcome.Done // already current

        // The temporal contract: a model only runs if trained at this build's 33 ms frame interval.
        if (meta.captureIntervalMs != SignClassifier.CAPTURE_INTERVAL_MS) {
            Log.e(TAG, "Model v${meta.version} was trained at ${meta.captureIntervalMs}ms/frame, " +
                "this build samples at 33ms. Skipping it.")
            // Done rather than Stop keeps later syncs running, so a future model trained at 33 ms
            // can still be installed.
            return SyncOutcome.Done
        }
        // An empty label set would give a dead model that, once current, is never replaced.
        if (meta.labels.isEmpty()) return SyncOutcome.Done

        val body = when (val result = safeApiCall { api.download(meta.downloadUrl) }) {
            is ApiResult.Success -> result.value
            is ApiResult.Failure -> return result.error.toSyncOutcome()
        }

        try {
            // DTO→model boundary: ModelStore never sees API shapes.
            body.byteStream().use {
                // use closes the stream even if install throws. Only IOException is caught here,
                // so any other exception leaves update.
                store.install(
                    version = meta.version,
                    expectedSha256 = meta.sha256,
                    labels = meta.labels,
                    frameStep = meta.frameStep,
                    captureIntervalMs = meta.captureIntervalMs,
                    model = it
                )
            }
        } catch (e: IOException) {
            Log.w(TAG, "Model v${meta.version} download failed: ${e.message}")
            // Retry leads SyncWorker to return Result.retry, so WorkManager backs off.
            return SyncOutcome.Retry
        }
        return SyncOutcome.Done
    }

    private companion object {
        const val TAG = "ModelUpdater"
    }
}
