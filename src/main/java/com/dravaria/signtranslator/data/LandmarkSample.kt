/*
 * Holds one captured frame's landmark floats with its label, capture time, take grouping and
 * upload state, and gives the class value equality. Equality and hashing both cover every field
 * and read the array by content. Two samples with equal floats in distinct arrays therefore match
 * and hash alike, which sets and maps rely on.
 */
package com.dravaria.signtranslator.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One captured frame's landmark vector, tagged with the label the user was signing.
 *
 * [sessionId] groups the frames of one capture into a single "take"; [frameIndex] is the
 * frame's position inside that take.
 */
@Entity(tableName = "samples", indices = [Index(value = ["labelId", "sessionId"])])
data class LandmarkSample(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val labelId: Long,
    val landmarks: FloatArray,
    val capturedAt: Long,
    val sessionId: Long = 0,
    val frameIndex: Int = 0,
    val uploadState: Int = UploadState.PENDING,
) {
    // An array field needs manual equals/hashCode: the default ones would compare array
    // identity instead of content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandmarkSample) return false
        // The scalar fields are compared first, so a mismatch there short-circuits before the
        // element-by-element array comparison.
        return id == other.id &&
            labelId == other.labelId &&
            capturedAt == other.capturedAt &&
            sessionId == other.sessionId &&
            frameIndex == other.frameIndex &&
            uploadState == other.uploadState &&
            landmarks.contentEquals(other.landmarks)
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + labelId.hashCode()
        // The array is hashed by content to agree with equals, so changing its elements after the
        // sample is placed in a hash set or map changes its hash.
        result = 31 * result + landmarks.contentHashCode()
        result = 31 * result + capturedAt.hashCode()
        result = 31 * result + sessionId.hashCode()
        // The Int fields are added as they are, because an Int serves as its own hash.
        result = 31 * result + frameIndex
        result = 31 * result + uploadState
        return result
    }
}
