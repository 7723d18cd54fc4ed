/*
 * Walks a video's duration in fixed steps, decoding the closest frame at each timestamp. Each
 * frame gets VIDEO-mode hand detection and, where hands appear, optional pose detection, and
 * yields one packed vector. The retriever and both landmarkers are created per call and released
 * in finally, so each extract call owns its own detectors. An exception ends the walk, but the
 * vectors gathered up to that point are still returned.
 */
package com.dravaria.signtranslator

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker

/**
 * Extracts per-frame landmark vectors from a video file. Frames are sampled
 * at a fixed interval (default ~30 fps).
 *
 * Pose is optional: if the pose landmarker can't be created, extraction
 * still works without body features.
 */
class VideoLandmarkExtractor(private val context: Context) {

    companion object {
        private const val TAG = "VideoLandmarkExtractor"
        const val DEFAULT_SAMPLE_INTERVAL_MS = 33L // ~30 fps
    }

    fun extract(
        uri: Uri,
        sampleIntervalMs: Long = DEFAULT_SAMPLE_INTERVAL_MS,
        onProgress: (Int) -> Unit = {},
    ): List<FloatArray> {
        // A missing hand model returns an empty list before the retriever is used.
        val landmarker = createLandmarker() ?: return emptyList()
        val poseLandmarker = createPoseLandmarker()
        val retriever = MediaMetadataRetriever()
        val vectors = mutableListOf<FloatArray>()

        try {
            retriever.setDataSource(context, uri)
            // A missing or non-numeric duration returns empty; finally still releases the
            // resources.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return emptyList()

            var t = 0L
            // With durationMs 100 and an interval of 33, t takes 0, 33, 66 and 99, so four frames
            // are sampled.
            while (t < durationMs) {
                val frame = retriever.getFrameAtTime(
                    t * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST
                )
                if (frame != null) {
                    val rgbaFrame = frame.toArgb8888()
                    val mpImage = BitmapImageBuilder(rgbaFrame).build()
                    // t only grows, which gives VIDEO-mode detection the increasing timestamps it
                    // requires; the pose landmarker gets the same t.
                    val result = landmarker.detectForVideo(mpImage, t)
                    // Frames without hands add no vector, so the pose model is not run on them.
                    if (result.landmarks().isNotEmpty()) {
                        val poseResult = poseLandmarker?.detectForVideo(mpImage, t)
                        val bodyFeatures = poseResult?.let { packBody(it) }
                        // A null from packLandmarks drops that frame.
                        packLandmarks(result, bodyFeatures)?.let { vectors.add(it) }
                    }
                    // The copy is recycled only when toArgb8888 made a new bitmap, then the
                    // decoded frame.
                    if (rgbaFrame !== frame) rgbaFrame.recycle()
                    frame.recycle()
                    // Progress reports the number of vectors kept so far, not frames decoded, and
                    // is skipped when decoding returns null.
                    onProgress(vectors.size)
                }
                t += sampleIntervalMs
            }
        } catch (e: Exception) {
            // The error is only logged; extraction returns whatever was collected.
            Log.e(TAG, "Failed to extract landmarks from $uri", e)
        } finally {
            retriever.release()
            landmarker.close()
            poseLandmarker?.close()
        }
        return vectors
    }

    private fun createLandmarker(): HandLandmarker? = try {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath("hand_landmarker.task")
            .build()
        val options = HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.VIDEO)
            .setNumHands(2)
            .setMinHandDetectionConfidence(0.5f)
            .setMinHandPresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .build()
        HandLandmarker.createFromOptions(context, options)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to create VIDEO HandLandmarker", e)
        null
    }

    // VIDEO-mode instance created per extraction; null if the model can't be loaded.
    private fun createPoseLandmarker(): PoseLandmarker? = try {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath("pose_landmarker_lite.task")
            .build()
        val options = PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setRunningMode(RunningMode.VIDEO)
            .setNumPoses(1)
            .setMinPoseDetectionConfidence(0.5f)
            .setMinPosePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .build()
        PoseLandmarker.createFromOptions(context, options)
    } catch (e: Exception) {
        Log.w(TAG, "Failed to create VIDEO PoseLandmarker; importing without body", e)
        null
    }

    /**
     * Returns the same bitmap when it is already ARGB_8888, otherwise an immutable copy that the
     * caller must recycle.
     */
    private fun Bitmap.toArgb8888(): Bitmap =
        if (config == Bitmap.Config.ARGB_8888) this
        else copy(Bitmap.Config.ARGB_8888, false)
}
