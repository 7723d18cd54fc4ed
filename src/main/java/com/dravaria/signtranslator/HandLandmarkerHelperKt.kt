/*
 * Flattens MediaPipe results into fixed-size float arrays. packBody takes the nose and both
 * shoulders from the first pose only when all three are visible enough. packLandmarks lays up to
 * two hands, their presence flags and that body vector into a 135-value array. Empty slots stay
 * zero, and the flags tell callers which parts are real.
 */
@file:JvmName("HandLandmarkerHelperKt")

package com.dravaria.signtranslator

import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

/**
 * A landmark whose visibility is below this, or missing and so read as 0, makes packBody return
 * null.
 */
private const val MIN_BODY_VISIBILITY = 0.5f

// Pose indices 0 (nose), 11 (left shoulder), 12 (right shoulder).
private val BODY_POINTS = intArrayOf(0, 11, 12)

/** [nose.x, nose.y, leftShoulder.x, leftShoulder.y, rightShoulder.x, rightShoulder.y], or null when incomplete. */
fun packBody(result: PoseLandmarkerResult): FloatArray? {
    val pose = result.landmarks().firstOrNull() ?: return null
    val body = FloatArray(BODY_POINTS.size * 2)
    for (i in BODY_POINTS.indices) {
        val landmark = pose.getOrNull(BODY_POINTS[i]) ?: return null
        if (landmark.visibility().orElse(0f) < MIN_BODY_VISIBILITY) return null
        body[i * 2] = landmark.x()
        body[i * 2 + 1] = landmark.y()
    }
    return body
}

fun packLandmarks(result: HandLandmarkerResult, body: FloatArray?): FloatArray? {
    val handedness = result.handedness()
    // Returns null when no hand is found, even if body points are given.
    if (result.landmarks().isEmpty()) return null

    // Layout: left hand (63) + right hand (63) + presence (2) + body (6) +
    // body presence (1).
    val features = FloatArray(135)

    for (index in result.landmarks().indices) {
        // Anything other than a top category of "Left", including a missing one, goes to the right
        // slot 1.
        val initialHandedness = handedness.getOrNull(index)?.firstOrNull()?.categoryName()
        val isLeftHand = initialHandedness.equals("Left", ignoreCase = true)
        val slot = if (isLeftHand) 0 else 1

        // If two hands claim the same side, keep the first one.
        if (features[126 + slot] > 0.5f) continue

        // Example: a right hand gives offset 63, so landmark 2 writes x, y and z at indices 69, 70
        // and 71.
        val offset = slot * 63
        val hand = result.landmarks()[index]
        for (i in 0 until 21) {
            val valueIndex = offset + i * 3
            features[valueIndex] = hand[i].x()
            features[valueIndex + 1] = hand[i].y()
            features[valueIndex + 2] = hand[i].z()
        }
        features[126 + slot] = 1f
    }

    if (body != null) {
        // Body values fill indices 128 to 133 and set the flag at 134.
        body.copyInto(features, 128)
        features[134] = 1f
    }
    return features
}
