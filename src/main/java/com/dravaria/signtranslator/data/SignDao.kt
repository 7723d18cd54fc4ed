/*
 * Declares storage operations for labels and landmark samples. Label lists and counts are read as
 * Flows, while capture, export, reset and server-sync steps are suspend calls. Uploads are handled
 * per take, keyed by label and session: getPendingTakes lists them, and setTakeUploadState records
 * one outcome for every frame of a take.
 */
package com.dravaria.signtranslator.data

import kotlinx.coroutines.flow.Flow

interface SignDao {
    /** Labels with their sample counts. */
    fun observeLabelsWithCounts(): Flow<List<LabelWithCount>>

    /** Every local label with its sample count. */
    fun observeAllLocalLabelsWithCounts(): Flow<List<LabelWithCount>>

    /** Every frame belonging to one label within one capture [sessionId]. */
    suspend fun getTakeFrames(labelId: Long, sessionId: Long): List<FloatArray>

    fun observePendingTakeCount(): Flow<Int>

    suspend fun getExportRows(): List<ExportRow>

    fun observeTotalSampleCount(): Flow<Int>

    suspend fun deleteAllSamples()

    suspend fun findLabelByText(text: String): SignLabel?

    suspend fun findLabelByRemoteId(remoteId: Long): SignLabel?

    /** Refresh a linked label from the server's copy. */
    suspend fun updateLabelFromServer(id: Long, remoteId: Long, text: String)

    suspend fun deactivateLabelsNotIn(liveRemoteIds: List<Long>)

    /**
     * Each PendingTake carries remoteLabelId as well as the local ids, so a take can be sent under
     * the server's label id.
     */
    suspend fun getPendingTakes(): List<PendingTake>

    /** One upload verdict for a whole take, applied to every frame in it. */
    suspend fun setTakeUploadState(labelId: Long, sessionId: Long, state: Int)

    suspend fun insertSamples(samples: List<LandmarkSample>)

    suspend fun insertLabel(label: SignLabel): Long
}
