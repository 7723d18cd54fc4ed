/*
 * Runs MediaPipe hand and pose landmarkers in live-stream mode over CameraX frames. initialize()
 * loads the hand model, trying GPU and then CPU, and then an optional pose model. detectLiveStream
 * rotates and mirrors each frame and gives it a strictly increasing timestamp. It submits every
 * frame to the hand model and a frame to the pose model at most every 100 ms. The pose callback
 * stores the latest body points, and the hand callback pairs its result with body points no more
 * than 500 ms older before sending a HandFrame to onResult. close() sets a flag that makes later
 * frames and a still-running initialize() discard their landmarkers.
 */
package com.dravaria.signtranslator

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class HandLandmarkerHelper(
    private val context: Context,
    private val onResult: (HandFrame) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Volatile so that landmarkers stored by initialize() or cleared by close() are seen by the
     * thread that calls detectLiveStream.
     */
    @Volatile private var handLandmarker: HandLandmarker? = null
    @Volatile private var poseLandmarker: PoseLandmarker? = null

    /**
     * Keeps packed points together with their pose result's timestamp so that bodyFor can measure
     * how stale they are; points is null when packBody rejected the pose.
     */
    private class Body(val points: FloatArray?, val timestampMs: Long)
    /**
     * Each pose result replaces the whole object, so a reader always gets points and timestamp
     * from the same result.
     */
    @Volatile private var latestBody = Body(null, 0L)

    // LIVE_STREAM rejects timestamps that don't increase strictly.
    private var lastTimestampMs = 0L
    /**
     * Starts at 0, so the first frame always reaches the pose model, because the current clock is
     * far more than 100 ms past zero.
     */
    private var lastPoseSubmitMs = 0L

    /**
     * Holds the size of the last rotated bitmap and is passed to HandFrame by the hand result
     * listener.
     */
    @Volatile
    private var frameWidth: Int = 0
    @Volatile
    private var frameHeight: Int = 0
    @Volatile
    private var closed = false
    /**
     * Shared by every error path, so onError fires at most once per helper.
     */
    private val errorReported = AtomicBoolean(false)

    fun initialize() {
        // Repeated calls return here instead of loading a second model.
        if (closed || handLandmarker != null) return
        // Try GPU first and fall back to CPU.
        val landmarker = createLandmarker(Delegate.GPU) ?: createLandmarker(Delegate.CPU)
        if (landmarker == null) {
            reportOnce(context.getString(R.string.landmarker_load_failed))
            return
        }
        // close() may run while the model loads; in that case the new instance is closed here
        // instead of being stored where close() would never reach it.
        if (closed) landmarker.close() else handLandmarker = landmarker

        // If the pose model can't load, translation continues from hands alone.
        val pose = createPoseLandmarker(Delegate.GPU) ?: createPoseLandmarker(Delegate.CPU)
        if (pose == null) {
            Log.w("HandLandmarkerHelper", "PoseLandmarker unavailable; translating without body position")
        } else if (closed) {
            pose.close()
        } else {
            poseLandmarker = pose
        }
    }

    /**
     * Builds a single-pose detector with 0.5 thresholds whose results overwrite latestBody.
     * Returns null on failure so that initialize() can try CPU or go on without a body.
     */
    private fun createPoseLandmarker(delegate: Delegate): PoseLandmarker? {
        return try {
            val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("pose_landmarker_lite.task")
                        .setDelegate(delegate)
                        .build()
                )
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumPoses(1)
                .setMinPoseDetectionConfidence(0.5f)
                .setMinPosePresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setResultListener { result, _ ->
                    latestBody = Body(packBody(result), result.timestampMs())
                }
                .setErrorListener { error ->
                    // Only logged, so hand tracking keeps running.
                    Log.w("HandLandmarkerHelper", "PoseLandmarker error: ${error.message}")
                }
                .build()
            PoseLandmarker.createFromOptions(context, options)
        } catch (exception: Exception) {
            Log.w("HandLandmarkerHelper", "PoseLandmarker init failed on $delegate: ${exception.message}")
            null
        }
    }

    // Align body landmarks with the hand result's own timestamp (they arrive on
    // separate callbacks), and drop them if the last good read is stale.
    private fun bodyFor(timestampMs: Long): FloatArray? {
        // Reads the volatile once so that the null check and the age check use the same Body.
        val body = latestBody
        val points = body.points ?: return null
        // Example: a hand at 10400 with a body at 10000 differs by 400 and is kept, while a body
        // at 9800 differs by 600 and is dropped. A body newer than the hand gives a negative
        // difference and is kept.
        return if (timestampMs - body.timestampMs <= 500L) points else null
    }

    /**
     * Allows up to two hands; each result is wrapped with the current frame size and the body
     * points aligned to its timestamp, and errors go through reportOnce.
     */
    private fun createLandmarker(delegate: Delegate): HandLandmarker? {
        return try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("hand_landmarker.task")
                .setDelegate(delegate)
                .build()

            val options = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumHands(2)
                .setMinHandDetectionConfidence(0.5f)
                .setMinHandPresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setResultListener { result, _ ->
                    onResult(HandFrame(result, frameWidth, frameHeight, bodyFor(result.timestampMs())))
                }
                .setErrorListener { exception ->
                    reportOnce(exception.message ?: "Unknown HandLandmarker error")
                }
                .build()

            HandLandmarker.createFromOptions(context, options)
        } catch (exception: Exception) {
            // Returns null so initialize() can fall back or report the failure.
            Log.w("HandLandmarkerHelper", "HandLandmarker init failed on $delegate: ${exception.message}")
            null
        }
    }

    /**
     * Every path closes imageProxy so that its buffer returns to CameraX.
     */
    fun detectLiveStream(imageProxy: ImageProxy, isFrontCamera: Boolean) {
        val landmarker = handLandmarker
        if (landmarker == null || closed) {
            imageProxy.close()
            return
        }

        try {
            val bitmap = imageProxy.toBitmap()
            val transformedBitmap = ImageUtils.rotateAndMirror(
                bitmap,
                imageProxy.imageInfo.rotationDegrees,
                isFrontCamera
            )
            frameWidth = transformedBitmap.width
            frameHeight = transformedBitmap.height

            val mpImage = BitmapImageBuilder(transformedBitmap).build()
            // Example: last 1000 with the clock at 1000 gives 1001, and with the clock at 1005
            // gives 1005.
            val timestampMs = max(lastTimestampMs + 1L, System.currentTimeMillis())
            lastTimestampMs = timestampMs
            landmarker.detectAsync(mpImage, timestampMs)

            // Pose runs at most every 100 ms (~10 fps).
            val pose = poseLandmarker
            // Example: with the last submit at 1000, a frame at 1050 is skipped and one at 1100 is
            // sent. Pose gets the same timestamp as the hand frame so that bodyFor can compare
            // them.
            if (pose != null && timestampMs - lastPoseSubmitMs >= 100L) {
                lastPoseSubmitMs = timestampMs
                pose.detectAsync(BitmapImageBuilder(transformedBitmap).build(), timestampMs)
            }
        } catch (exception: Exception) {
            // A failure drops only this frame; the next frame is tried normally.
            Log.w("HandLandmarkerHelper", "Skipped frame: ${exception.message}")
        } finally {
            imageProxy.close()
        }
    }

    private fun reportOnce(message: String) {
        if (errorReported.compareAndSet(false, true)) {
            onError(message)
        } else {
            Log.w("HandLandmarkerHelper", message)
        }
    }

    fun close() {
        // Set first so that detectLiveStream and a running initialize() stop using or storing
        // landmarkers.
        closed = true
        handLandmarker?.close()
        handLandmarker = null
        poseLandmarker?.close()
        poseLandmarker = null
    }
}

/*
 * Flattens MediaPipe results into fixed-size float arrays. packBody takes the nose and both
 * shoulders from the first pose only when all three are visible enough. packLandmarks lays up to
 * two hands, their presence flags and that body vector into a 135-value array. Empty slots stay
 * zero, and the flags tell callers which parts are real.
 */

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
    val features = FloatArray(SignClassifier.FEATURES)

    for (index in result.landmarks().indices) {
        // Anything other than a top category of "Left", including a missing one, goes to the right
        // slot 1.
        val initialHandedness = handedness.getOrNull(index)?.firstOrNull()?.categoryName()
        val isLeftHand = initialHandedness.equals("Left", ignoreCase = true)
        val slot = if (isLeftHand) SignClassifier.LEFT else SignClassifier.RIGHT

        // If two hands claim the same side, keep the first one.
        if (features[SignClassifier.PRESENCE + slot] > 0.5f) continue

        // Example: a right hand gives offset 63, so landmark 2 writes x, y and z at indices 69, 70
        // and 71.
        val offset = slot * SignClassifier.COORDS
        val hand = result.landmarks()[index]
        for (i in 0 until SignClassifier.LANDMARKS) {
            val valueIndex = offset + i * 3
            features[valueIndex] = hand[i].x()
            features[valueIndex + 1] = hand[i].y()
            features[valueIndex + 2] = hand[i].z()
        }
        features[SignClassifier.PRESENCE + slot] = 1f
    }

    if (body != null) {
        // Body values fill indices 128 to 133 and set the flag at 134.
        body.copyInto(features, SignClassifier.BODY)
        features[SignClassifier.BODY_PRESENT] = 1f
    }
    return features
}
