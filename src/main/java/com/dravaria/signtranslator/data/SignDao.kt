/*
 * Declares storage operations for labels and landmark samples. Label lists and counts are read as
 * Flows, while capture, export, reset and server-sync steps are suspend calls. Uploads are handled
 * per take, keyed by label and session: getPendingTakes lists them, and setTakeUploadState records
 * one outcome for every frame of a take.
 */
package com.dravaria.signtranslator.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SignDao {
    /** Labels with their sample counts. */
    @Query("SELECT l.id, l.arabicText, COUNT(s.id) AS sampleCount FROM labels l LEFT JOIN samples s ON s.labelId = l.id WHERE l.active = 1 AND l.remoteId IS NOT NULL GROUP BY l.id ORDER BY l.arabicText")
    fun observeLabelsWithCounts(): Flow<List<LabelWithCount>>

    /** Every local label with its sample count. */
    @Query("SELECT l.id, l.arabicText, COUNT(s.id) AS sampleCount FROM labels l LEFT JOIN samples s ON s.labelId = l.id GROUP BY l.id ORDER BY l.arabicText")
    fun observeAllLocalLabelsWithCounts(): Flow<List<LabelWithCount>>

    /** Every frame belonging to one label within one capture [sessionId]. */
    @Query("SELECT landmarks FROM samples WHERE labelId = :labelId AND sessionId = :sessionId ORDER BY frameIndex")
    suspend fun getTakeFrames(labelId: Long, sessionId: Long): List<FloatArray>

    @Query("SELECT COUNT(*) FROM (SELECT DISTINCT s.labelId, s.sessionId FROM samples s JOIN labels l ON l.id = s.labelId WHERE s.uploadState = 0 AND l.remoteId IS NOT NULL)")
    fun observePendingTakeCount(): Flow<Int>

    @Query("SELECT l.arabicText, s.sessionId, s.frameIndex, s.landmarks FROM samples s JOIN labels l ON l.id = s.labelId ORDER BY s.labelId, s.sessionId, s.frameIndex")
    suspend fun getExportRows(): List<ExportRow>

    @Query("SELECT COUNT(*) FROM samples")
    fun observeTotalSampleCount(): Flow<Int>

    @Query("DELETE FROM samples")
    suspend fun deleteAllSamples()

    @Query("SELECT * FROM labels WHERE arabicText = :text LIMIT 1")
    suspend fun findLabelByText(text: String): SignLabel?

    @Query("SELECT * FROM labels WHERE remoteId = :remoteId LIMIT 1")
    suspend fun findLabelByRemoteId(remoteId: Long): SignLabel?

    /** Refresh a linked label from the server's copy. */
    @Query("UPDATE labels SET remoteId = :remoteId, arabicText = :text, active = 1 WHERE id = :id")
    suspend fun updateLabelFromServer(id: Long, remoteId: Long, text: String)

    @Query("UPDATE labels SET active = 0 WHERE remoteId IS NULL OR remoteId NOT IN (:liveRemoteIds)")
    suspend fun deactivateLabelsNotIn(liveRemoteIds: List<Long>)

    /**
     * Each PendingTake carries remoteLabelId as well as the local ids, so a take can be sent under
     * the server's label id.
     */
    @Query("SELECT DISTINCT s.labelId, s.sessionId, l.remoteId AS remoteLabelId FROM samples s JOIN labels l ON l.id = s.labelId WHERE s.uploadState = 0 AND l.remoteId IS NOT NULL ORDER BY s.sessionId")
    suspend fun getPendingTakes(): List<PendingTake>

    /** One upload verdict for a whole take, applied to every frame in it. */
    @Query("UPDATE samples SET uploadState = :state WHERE labelId = :labelId AND sessionId = :sessionId")
    suspend fun setTakeUploadState(labelId: Long, sessionId: Long, state: Int)

    @Insert
    suspend fun insertSamples(samples: List<LandmarkSample>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertLabel(label: SignLabel): Long
}
