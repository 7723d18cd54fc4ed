/*
 * Reconciles the local label table with the server's label list and pushes pending gesture takes
 * to the backend. Label sync runs in one database transaction: each server label is matched to a
 * local row by remote id, then by trimmed text, and is updated or inserted, and rows whose ids the
 * server didn't list are deactivated afterwards. Uploading reads buffered frames for each pending
 * take, sends them, and records the outcome as a numeric state on that take. An unknown-label
 * response during upload triggers at most one label sync per pass.
 */
package com.dravaria.signtranslator.sync

import android.util.Log

import androidx.room.withTransaction

import com.dravaria.signtranslator.SignClassifier
import com.dravaria.signtranslator.data.AppDatabase
import com.dravaria.signtranslator.data.SignLabel
import com.dravaria.signtranslator.data.UploadState
import com.dravaria.signtranslator.network.ApiError
import com.dravaria.signtranslator.network.ApiResult
import com.dravaria.signtranslator.network.LabelDto
import com.dravaria.signtranslator.network.RecordingRequest
import com.dravaria.signtranslator.network.RecordingSummary
import com.dravaria.signtranslator.network.SignApi
import com.dravaria.signtranslator.network.safeApiCall

import kotlinx.coroutines.flow.Flow

/**
 * Keeps the local label set and the on-device gesture examples in step
 * with the backend.
 *
 *  - Labels missing from the server's set are deactivated, never deleted.
 *  - A take is marked uploaded only after the server confirms it; a failed
 *    upload stays pending.
 */
class ContributionRepository(
    private val db: AppDatabase,
    private val api: SignApi,
    private val installIds: InstallIdStore,
) {
    /**
     * The same DAO serves every method, so all reads and writes go through one database.
     */
    private val dao = db.signDao()

    /** How many collected takes are waiting to be shared. */
    val pendingTakeCount: Flow<Int> = dao.observePendingTakeCount()

    /**
     * Pulls the server's canonical label list and reconciles it locally.
     */
    suspend fun syncLabels(): SyncOutcome = when (val result = safeApiCall { api.labels() }) {
        is ApiResult.Success -> {
            applyServerLabels(result.value)
            SyncOutcome.Done
        }
        is ApiResult.Failure -> result.error.toSyncOutcome()
    }

    private suspend fun applyServerLabels(labels: List<LabelDto>) {
        // Taken once, so every label inserted in this pass gets the same creation time.
        val now = System.currentTimeMillis()
        // If any step throws, the transaction rolls back and none of this pass's updates, inserts
        // or deactivations are kept.
        db.withTransaction {
            for (dto in labels) {
                // The trimmed text is used both for lookup and for storage, so " Hello" and
                // "Hello" resolve to the same row.
                val text = dto.text.trim()
                // Prefer the server id, then the text name; only adopt the
                // text match if it isn't already bound to a different id.
                val existing = dao.findLabelByRemoteId(dto.id)
                    ?: dao.findLabelByText(text)
                        ?.takeIf { it.remoteId == null || it.remoteId == dto.id }
                if (existing != null) {
                    // Skip the update when another row already owns this text.
                    val textOwner = dao.findLabelByText(text)
                    // Example: server id 7 matches row 3 named "A", the server now calls it "B",
                    // and row 5 already holds "B"; the update is skipped and row 3 is not changed
                    // in this pass.
                    if (textOwner == null || textOwner.id == existing.id) {
                        dao.updateLabelFromServer(existing.id, dto.id, text)
                    }
                } else {
                    dao.insertLabel(
                        SignLabel(arabicText = text, createdAt = now, remoteId = dto.id)
                    )
                }
            }
            // Anything not in the server's set is retired, not deleted.
            dao.deactivateLabelsNotIn(labels.map { it.id })
        }
    }

    /**
     * Uploads every not-yet-uploaded take, reading its frames from the local
     * buffer at upload time.
     */
    suspend fun uploadPending(): SyncOutcome {
        // Read once and reused in each id, so a take retried in a later pass gets the same client
        // recording id.
        val deviceHash = installIds.get()
        // Stops many unknown-label failures in one pass from each triggering a sync.
        var relabeledOnce = false
        val takes = dao.getPendingTakes()
        for (take in takes) {
            // The label id and session id pair identifies a take here and in every upload-state
            // update below.
            val rawFrames = dao.getTakeFrames(take.labelId, take.sessionId)
            // The state is left unchanged, so the take stays pending.
            if (rawFrames.isEmpty()) continue // nothing buffered for this take

            val request = RecordingRequest(
                // Stable per-take id built from install, session and label.
                clientId = "$deviceHash:${take.sessionId}:${take.labelId}",
                labelId = take.remoteLabelId,
                frameIntervalMs = SignClassifier.CAPTURE_INTERVAL_MS,
                frames = rawFrames.map { SignClassifier.widen(it) },
            )
            // Any failure other than the two server codes handled below returns at once: later
            // takes are not tried, and earlier successes stay recorded.
            when (val result = safeApiCall { api.uploadRecording(request) }) {
                is ApiResult.Success -> {
                    dao.setTakeUploadState(take.labelId, take.sessionId, UploadState.UPLOADED)
                }
                is ApiResult.Failure -> when {
                    // Server says this take is unusable — never retry it.
                    result.error is ApiError.Http &&
                        result.error.code == "invalid_recording" -> {
                        Log.w(
                            TAG, "Server refused take ${take.sessionId}; not retrying"
                        )
                        dao.setTakeUploadState(take.labelId, take.sessionId, UploadState.REFUSED)
                    }
                    // Our label cache is stale: re-sync once, retry next pass.
                    result.error is ApiError.Http &&
                        result.error.code == "unknown_label" -> {
                        // The sync's outcome is ignored; the loop goes on to the next take either
                        // way.
                        if (!relabeledOnce) syncLabels()
                        relabeledOnce = true
                        // Leave the take pending for a later pass.
                    }
                    else -> return result.error.toSyncOutcome()
                }
            }
        }
        // Also reached when some takes were skipped or left pending.
        return SyncOutcome.Done
    }

    /** Coverage digest for the Contribute screen — null when the call fails. */
    suspend fun reviewSummary(): RecordingSummary? =
        when (val result = safeApiCall { api.recordingSummary() }) {
            is ApiResult.Success -> result.value
            else -> null
        }

    private companion object {
        const val TAG = "ContributionRepository"
    }
}
