package com.dravaria.signtranslator

import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult

// One frame's hand landmarks together with the size of the image they were
// detected on.
data class HandFrame(
    val result: HandLandmarkerResult,
    val frameWidth: Int,
    val frameHeight: Int,
    /** Optional body keypoints, or null. */
    val body: FloatArray? = null
)
