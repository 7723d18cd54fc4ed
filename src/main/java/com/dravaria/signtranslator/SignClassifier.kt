/*
 * Loads a sign-classification TFLite model and its label list, either from a downloaded directory
 * or from the app's assets, and keeps it only if the model's input width, capture interval and
 * class count all agree with this code. After construction, callers feed timestamped landmark
 * frames to classify. Frames closer together than the window interval are dropped, and accepted
 * frames go into a rolling window. Once the window holds the model's frame count, the whole window
 * is normalised and packed into a native-order float buffer, and the top-scoring label is
 * returned. reset clears the window and the sampling clock between clips, and close releases the
 * interpreter, after which classify returns null.
 */
package com.dravaria.signtranslator

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

/**
 * Runs the sign-classification TFLite model.
 *
 * A "sign" is a motion, so this feeds the model a rolling window of the last
 * [windowSize] frames instead of a single pose. The window depth is read off the
 * model's input tensor ([1, F] for a static-pose model, [1, T, F] for a sequence
 * model), and the frame step comes from model_meta.txt next to model.tflite.
 *
 * The raw per-frame vector is [Left hand 21x3, Right hand 21x3, Left present,
 * Right present, [BODY_COORDS] body values, body present] = [FEATURES].
 * A hands-only model takes [HAND_FEATURES] values per frame; a hands+body model
 * takes [MODEL_FEATURES], with selected hand points expressed relative to the body.
 *
 * @param modelDir a directory holding model.tflite + labels_ar.txt (downloaded bundle), or null for the app's bundled assets.
 */
class SignClassifier(context: Context, modelDir: File? = null) {

    /**
     * Stays null until a load succeeds; classify checks it first, so a failed load on both sources
     * makes every call return null.
     */
    private var interpreter: Interpreter? = null
    /**
     * Index i holds the label for output score i; load keeps it only when its size equals the
     * output tensor's last dimension.
     */
    private var labels: List<String> = emptyList()

    /** Number of consecutive frames the loaded model takes as one clip (1 for a static-pose model). */
    var windowSize: Int = 1
        private set

    /** Capture every Nth frame when filling the window (1 = every frame, 2 = every other). */
    var frameStep: Int = 1
        private set

    /** Whether the loaded model saw the signer's body. Hands-only models get the hand bytes only. */
    var usesBody: Boolean = true
        private set
    /**
     * Holds at most windowSize frames, oldest first; it stores the caller's arrays themselves, so
     * changing an array after passing it would alter the buffered frame.
     */
    private val window = ArrayDeque<FloatArray>()
    /**
     * A negative value means no frame has been sampled yet, which shouldSample treats as "accept
     * the next frame".
     */
    private var lastSampledMs = -1L

    // Minimum time between two frames that enter the window: the capture cadence
    // times the frame step.
    val windowIntervalMs: Long get() = frameStep * CAPTURE_INTERVAL_MS

    /**
     * load assigns fields only on its success path, so a rejected download leaves the defaults in
     * place for the asset attempt.
     */
    init {
        // A downloaded bundle is used only if sound AND trained to our cadence; otherwise
        // fall back to the bundled model.
        val ok = modelDir != null && load(DirSource(modelDir))
        if (!ok) {
            if (modelDir != null) Log.w(TAG, "Downloaded model in $modelDir unusable; using bundled model")
            load(AssetSource(context))
        }
    }

    val isSequenceModel: Boolean get() = windowSize > 1

    /** True once a usable model has been loaded. */
    val isReady: Boolean get() = interpreter != null && labels.isNotEmpty()

    /** Load a model + its labels from [source], adopting the window shape of its input tensor and the frame step from model_meta.txt. */
    private fun load(source: ModelSource): Boolean {
        return try {
            // Any exception from here on, such as a missing labels_ar.txt, lands in the catch and
            // yields false.
            val loadedLabels = source.open("labels_ar.txt").bufferedReader().readLines()
                .map { it.trim() }.filter { it.isNotEmpty() }
            val interp = Interpreter(source.model())

            val inputShape = interp.getInputTensor(0).shape()
            val outputShape = interp.getOutputTensor(0).shape()
            val numClasses = outputShape.last()
            val features = inputShape.last()

            // [1, F] is one frame, [1, T, F] is T frames; F must be the hands+body or hands-only width.
            val framesPerWindow = if (features == MODEL_FEATURES || features == HAND_FEATURES) {
                when (inputShape.size) {
                    2 -> 1
                    3 -> inputShape[1]
                    else -> 0
                }
            } else {
                0
            }
            val meta = readMeta(source)
            when {
                // The checks run in order (shape, then capture interval, then class count), and
                // each rejection closes the interpreter before returning false.
                framesPerWindow <= 0 -> {
                    interp.close()
                    Log.e(TAG, "model.tflite input shape ${inputShape.toList()} is not [1,F] or [1,T,F] with F = $MODEL_FEATURES or $HAND_FEATURES — retrain with ml_pipeline/.")
                    false
                }
                !captureIntervalMatches(meta) -> {
                    // captureIntervalMatches has already logged why.
                    interp.close()
                    false
                }
                numClasses != loadedLabels.size -> {
                    interp.close()
                    Log.e(TAG, "model.tflite has $numClasses output classes but labels_ar.txt has ${loadedLabels.size} labels — they must come from the same training run.")
                    false
                }
                else -> {
                    interpreter = interp
                    labels = loadedLabels
                    windowSize = framesPerWindow
                    usesBody = features == MODEL_FEATURES

                    // A missing or non-numeric frame_step becomes 1, and zero or negative values
                    // are raised to 1.
                    val fs = meta["frame_step"]?.toIntOrNull() ?: 1
                    frameStep = fs.coerceAtLeast(1)

                    val kind = if (framesPerWindow > 1) "sequence" else "static"
                    val body = if (usesBody) "hands+body" else "hands-only"
                    // Example: 30 frames with frameStep 2 at 33 ms gives 30 × 66 / 1000 = 1.98 s.
                    val spanSec = framesPerWindow * windowIntervalMs / 1000f
                    Log.i(TAG, "Loaded $kind $body model from $source: $framesPerWindow frame(s) x step $frameStep = ${spanSec}s window -> $numClasses classes")
                    true
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No usable model in $source (model.tflite / labels_ar.txt): ${e.message}")
            false
        }
    }

    /**
     * Adds this frame to the window; returns a prediction once enough frames have
     * been gathered (every frame for a single-frame model, or once the rolling
     * window is full), otherwise null.
     */
    fun classify(landmarks: FloatArray, timestampMs: Long): SignPrediction? {
        // Returns null when no model is loaded.
        val inter = interpreter ?: return null
        // Hands only, or hands plus body; anything else is not one of ours.
        if (landmarks.size != FEATURES && landmarks.size != HAND_FEATURES) return null

        // Frames arriving sooner than one window step after the last sampled one are skipped.
        if (!shouldSample(timestampMs, lastSampledMs, windowIntervalMs)) return null
        // The clock advances only for accepted frames, so a run of early frames is measured
        // against the last accepted one.
        lastSampledMs = timestampMs

        window.addLast(landmarks)
        // For a static model (windowSize 1) only the newest frame is kept, so every accepted frame
        // yields a prediction.
        while (window.size > windowSize) window.removeFirst()
        // Not enough frames for the model's window yet.
        if (window.size < windowSize) return null

        // The whole window is normalised again on each call, so the same frame can get different
        // values as the window slides.
        val normalized = normalizeWindow(window, usesBody)
        // Four bytes per float: for example, 30 frames × 145 values = 4350 floats, or 17400 bytes.
        val input = ByteBuffer.allocateDirect(normalized.size * 4).apply {
            order(ByteOrder.nativeOrder())
            for (v in normalized) putFloat(v)
            rewind()
        }
        // The [1, classes] shape matches the output tensor because load has already checked that
        // the label count equals the class count.
        val scores = Array(1) { FloatArray(labels.size) }
        try {
            inter.run(input, scores)
        } catch (e: Exception) {
            Log.e(TAG, "Inference failed", e)
            return null
        }

        val row = scores[0]
        var best = 0
        // Uses a strict greater-than, so on a tie the lowest index wins.
        for (i in row.indices) if (row[i] > row[best]) best = i
        return SignPrediction(labels[best], row[best])
    }

    /** Drop any frames buffered so far. */
    fun reset() {
        window.clear()
        // Clearing the clock lets the very next frame be sampled without waiting out the interval.
        lastSampledMs = -1L
    }

    fun close() {
        interpreter?.close()
        interpreter = null
        window.clear()
    }

    /** Parse model_meta.txt (key=value lines) into a map. Missing or unreadable file -> empty. */
    private fun readMeta(source: ModelSource): Map<String, String> = try {
        // Only lines containing '=' and not starting with '#' are kept; the value is everything
        // after the first '=', and a repeated key keeps its last value.
        source.open("model_meta.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .filter { it.contains('=') && !it.startsWith("#") }
                .associate {
                    val key = it.substringBefore('=').trim()
                    val value = it.substringAfter('=').trim()
                    key to value
                }
        }
    } catch (e: Exception) {
        Log.i(TAG, "No model_meta.txt; assuming frame_step=1 and ${CAPTURE_INTERVAL_MS}ms frames")
        emptyMap()
    }

    /**
     * True when model_meta.txt records no capture interval, or the same one this
     * build samples at ([CAPTURE_INTERVAL_MS]).
     */
    private fun captureIntervalMatches(meta: Map<String, String>): Boolean {
        // A missing or non-numeric capture_interval_ms is accepted.
        val trained = meta["capture_interval_ms"]?.toLongOrNull() ?: return true
        if (trained == CAPTURE_INTERVAL_MS) return true
        // Example: a model trained at 66 ms gives 66 / 33 = "2.0".
        val ratio = "%.1f".format(trained.toDouble() / CAPTURE_INTERVAL_MS)
        Log.e(TAG, "model_meta.txt says the model was trained at ${trained}ms per frame but this build samples at ${CAPTURE_INTERVAL_MS}ms. Every sign would arrive ${ratio}x too fast. Retrain with ml_pipeline/ or align SignClassifier.CAPTURE_INTERVAL_MS with common.CAPTURE_INTERVAL_MS.")
        return false
    }

    /** Where a model file and its sidecars come from. */
    private interface ModelSource {
        fun model(): MappedByteBuffer
        fun open(name: String): InputStream
    }

    /** Model + sidecars shipped inside the APK. */
    private class AssetSource(private val context: Context) : ModelSource {
        /**
         * The asset's region of the APK is mapped using its start offset and declared length; a
         * mapped buffer stays valid after the channel and descriptor are closed.
         */
        override fun model(): MappedByteBuffer =
            context.assets.openFd("model.tflite").use { afd ->
                FileInputStream(afd.fileDescriptor).use { stream ->
                    stream.channel.map(
                        FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength
                    )
                }
            }
        override fun open(name: String): InputStream = context.assets.open(name)
        override fun toString(): String = "assets"
    }

    /** Model + sidecars in a downloaded bundle directory. */
    private class DirSource(private val dir: File) : ModelSource {
        /**
         * Maps the whole file from offset 0; as with assets, the mapping outlives the closed
         * stream.
         */
        override fun model(): MappedByteBuffer =
            FileInputStream(File(dir, "model.tflite")).use { stream ->
                stream.channel.map(FileChannel.MapMode.READ_ONLY, 0L, stream.channel.size())
            }
        override fun open(name: String): InputStream = File(dir, name).inputStream()
        override fun toString(): String = dir.name
    }

    companion object {
        private const val TAG = "SignClassifier"

        const val LEFT = 0
        const val RIGHT = 1
        const val HANDS = 2
        const val LANDMARKS = 21
        /**
         * A hand's landmark lm has x at hand × 63 + lm × 3, then y and z.
         */
        const val COORDS = LANDMARKS * 3                          // 63: x, y, z of every landmark of one hand
        const val PRESENCE = HANDS * COORDS                       // 126: hand-present flags live here
        const val HAND_FEATURES = PRESENCE + HANDS                // 128
        /**
         * Body values occupy indices 128–133 of a raw frame, directly after the two presence
         * flags.
         */
        const val BODY = PRESENCE + HANDS                         // 128: start of the raw body values
        const val BODY_COORDS = 6
        const val BODY_PRESENT = BODY + BODY_COORDS               // 134: body-present flag
        const val FEATURES = BODY_PRESENT + 1                     // 135: raw frame width
        /**
         * 128 hand values + 2 hands × 4 points × 2 coordinates (16) + 1 body flag = 145.
         */
        const val MODEL_FEATURES = 145                            // hands + 2 x 4 body-relative points x 2 + flag

        const val CAPTURE_INTERVAL_MS = 33L   // ~30 fps live capture cadence
        const val CONFIDENCE_THRESHOLD = 0.6f

        // Slack for frames whose timestamps land slightly early.
        private const val INTERVAL_TOLERANCE_MS = 4L
        /**
         * Landmark 9 of a hand's block starts at offset 27 within that block.
         */
        private const val MCP = 9                                 // middle-finger base

        /** True for the first frame, or once [intervalMs] (less a small tolerance) has passed since [lastMs]. */
        fun shouldSample(timestampMs: Long, lastMs: Long, intervalMs: Long): Boolean =
            lastMs < 0L || timestampMs - lastMs >= intervalMs - INTERVAL_TOLERANCE_MS

        // Clamp for hand points expressed relative to the body, in hand-span units.
        private const val BODY_REL_CLIP = 12f

        // Hand landmarks placed relative to the body: wrist, thumb tip, index tip, middle-finger base.
        private val BODY_REL_POINTS = intArrayOf(0, 4, 8, 9)

        /**
         * Normalises a window of raw frames for the model.
         *
         * Every present hand is centred on the mean wrist over all (frame, hand) samples
         * and divided by the mean wrist→MCP span, so distance to the camera — which scales
         * the pixel span — is factored out. Missing hands are zero-filled; each frame's two
         * presence flags follow its coordinates.
         *
         * For the body, see [bodyRelative].
         *
         * @param frames raw per-frame buffers, in order (not aliased into the result).
         * @param body   whether to append the body-relative values ([MODEL_FEATURES] per frame).
         * @return a flat array of ``frames.size * (MODEL_FEATURES | HAND_FEATURES)`` floats.
         */
        fun normalizeWindow(frames: Collection<FloatArray>, body: Boolean = true): FloatArray {
            // The output rows are MODEL_FEATURES wide when body is set, even if the input frames
            // are only HAND_FEATURES wide.
            val frameWidth = if (body) MODEL_FEATURES else HAND_FEATURES
            val out = FloatArray(frames.size * frameWidth)

            // --- Global transform: mean wrist over all (frame, hand) samples; mean wrist→MCP span as scale M ---
            var sx = 0f; var sy = 0f; var sz = 0f; var sm = 0f; var part = 0
            for (f in frames) for (h in 0 until HANDS) {
                // A hand counts as present only when its flag exceeds 0.5.
                if (f[PRESENCE + h] <= 0.5f) continue
                val o = h * COORDS
                val wx = f[o]; val wy = f[o + 1]
                val mx = f[o + MCP * 3]; val my = f[o + MCP * 3 + 1]
                sx += wx; sy += wy; sz += f[o + 2]
                val dx = mx - wx; val dy = my - wy
                // The span is measured in x and y only; z shifts the centre but does not affect
                // the scale.
                sm += sqrt(dx * dx + dy * dy)
                part++
            }
            // No hand in any frame -> the window stays zero-filled.
            if (part == 0) return out
            val gx = sx / part; val gy = sy / part; val gz = sz / part
            // Example: a wrist at (0.5, 0.5) and an MCP at (0.5, 0.4) give m = 0.1, so a point at
            // (0.6, 0.5) maps to (1.0, 0.0).
            var m = sm / part; if (m < 1e-6f) m = 1e-6f  // avoid div-by-zero on a degenerate span

            // --- Re-center and scale every present hand; absent hands keep zero coords. ---
            var base = 0
            for (f in frames) {
                // Each frame's output starts at base, and hand h's block is at a fixed offset
                // within it, whether or not the hand is present.
                var w = base
                for (h in 0 until HANDS) {
                    val o = h * COORDS
                    if (f[PRESENCE + h] > 0.5f) {
                        for (lm in 0 until LANDMARKS) {
                            val s = o + lm * 3
                            val d = w + lm * 3
                            out[d] = (f[s] - gx) / m
                            out[d + 1] = (f[s + 1] - gy) / m
                            out[d + 2] = (f[s + 2] - gz) / m
                        }
                    }
                    w += COORDS
                }
                // Presence flags follow the frame's coordinates.
                for (h in 0 until HANDS) { out[w] = f[PRESENCE + h]; w += 1 }
                base += frameWidth
            }
            // m is passed so that body-relative points use the same units as the hand coordinates.
            if (body) bodyRelative(frames, m, out)
            return out
        }

        /**
         * A hands-only 128-wide frame has no body flag index, so the size check makes it count as
         * bodiless.
         */
        private fun hasBody(f: FloatArray) = f.size > BODY_PRESENT && f[BODY_PRESENT] > 0.5f

        /** Pads a shorter frame with zeros up to [FEATURES]. */
        fun widen(frame: FloatArray): FloatArray =
            if (frame.size < FEATURES) frame.copyOf(FEATURES) else frame

        /**
         * Writes each present hand's [BODY_REL_POINTS] relative to the mean body position over
         * [frames], scaled like the hands and clipped, followed by a flag per frame.
         */
        private fun bodyRelative(frames: Collection<FloatArray>, scale: Float, out: FloatArray) {
            var sx = 0f; var sy = 0f; var n = 0
            // Only the first two body values (x, y) are averaged, and only over frames whose body
            // flag exceeds 0.5.
            for (f in frames) if (hasBody(f)) { sx += f[BODY]; sy += f[BODY + 1]; n += 1 }
            // With no body in any frame, the whole body section, flags included, stays zero.
            if (n == 0) return
            val gx = sx / n; val gy = sy / n

            var index = 0
            for (f in frames) {
                // The body section of frame index starts right after its 128 hand values.
                var w = index * MODEL_FEATURES + HAND_FEATURES
                for (h in 0 until HANDS) {
                    val present = f[PRESENCE + h] > 0.5f
                    for (i in BODY_REL_POINTS) {
                        // A missing hand leaves its slots zero.
                        if (present) {
                            val s = h * COORDS + i * 3
                            // Landmark i of hand h starts at h × 63 + i × 3; the result is clamped
                            // to ±12 hand spans.
                            out[w] = ((f[s] - gx) / scale).coerceIn(-BODY_REL_CLIP, BODY_REL_CLIP)
                            out[w + 1] = ((f[s + 1] - gy) / scale).coerceIn(-BODY_REL_CLIP, BODY_REL_CLIP)
                        }
                        w += 2
                    }
                }
                // After 16 slots, w points at index 144 of the frame's row, where the flag is
                // written.
                out[w] = 1f
                index++
            }
        }
    }
}
