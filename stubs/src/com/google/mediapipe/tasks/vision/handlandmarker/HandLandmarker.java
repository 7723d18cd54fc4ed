/* Stand-in for MediaPipe tasks-vision (not served on the registry): a hand landmarker that takes the region of pixels differing from the
 * image's border colour as one hand and spreads its 21 landmarks over that region's bounding box:
 * the wrist at the bottom centre, each finger's four joints up one fifth of the width. The side is
 * the half of the image the region lies in. No region, no hand. */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.Region;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class HandLandmarker implements AutoCloseable {
    private final HandLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private HandLandmarker(HandLandmarkerOptions options) {
        this.options = options;
    }

    /**
     * Unlike MediaPipe, which loads the model named in the base options and fails when it cannot,
     * this stub ignores the context and reads no model.
     */
    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        if (options.runningMode == RunningMode.LIVE_STREAM && options.resultListener == null) {
            throw new IllegalArgumentException("LIVE_STREAM mode needs a result listener");
        }
        return new HandLandmarker(options);
    }

    public HandLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        check(RunningMode.VIDEO, timestampMs);
        return compute(image, timestampMs);
    }

    /**
     * The result listener runs here on the calling thread before this method returns, whereas
     * MediaPipe delivers LIVE_STREAM results asynchronously.
     */
    public void detectAsync(MPImage image, long timestampMs) {
        check(RunningMode.LIVE_STREAM, timestampMs);
        HandLandmarkerResult result;
        try {
            result = compute(image, timestampMs);
        } catch (RuntimeException e) {
            if (options.errorListener == null) throw e;
            options.errorListener.onError(e);
            return;
        }
        options.resultListener.run(result, image);
    }

    private void check(RunningMode mode, long timestampMs) {
        if (closed) throw new IllegalStateException("HandLandmarker is closed");
        if (options.runningMode != mode) throw new IllegalArgumentException("Not in " + mode + " mode");
        if (timestampMs <= lastTimestampMs) throw new IllegalArgumentException("Timestamps must increase");
        lastTimestampMs = timestampMs;
    }

    static HandLandmarkerResult compute(MPImage image, long timestampMs) {
        Region r = Region.find(image.bitmap());
        if (r == null) return new HandLandmarkerResult(Collections.emptyList(), Collections.emptyList(), timestampMs);
        List<NormalizedLandmark> hand = new ArrayList<>();
        Optional<Float> seen = Optional.of(1f);
        hand.add(new NormalizedLandmark(r.centerX(), r.bottom, 0f, seen));
        float width = r.right - r.left, height = r.bottom - r.top;
        for (int finger = 0; finger < 5; finger++) {
            float x = r.left + (finger + 0.5f) / 5f * width;
            for (int joint = 1; joint <= 4; joint++) {
                hand.add(new NormalizedLandmark(x, r.bottom - joint / 4f * height, -0.01f * joint, seen));
            }
        }
        String side = r.centerX() < 0.5f ? "Left" : "Right";
        return new HandLandmarkerResult(
                Collections.singletonList(hand),
                Collections.singletonList(Collections.singletonList(new Category(side, 1f))),
                timestampMs);
    }

    @Override
    public void close() {
        // Only marks the stub closed; MediaPipe also frees the native resources of the task.
        closed = true;
    }

    public static class HandLandmarkerOptions {
        final RunningMode runningMode;
        final OutputHandler.ResultListener<HandLandmarkerResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private HandLandmarkerOptions(Builder b) {
            runningMode = b.runningMode;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<HandLandmarkerResult, MPImage> resultListener;
            private ErrorListener errorListener;

            /**
             * This setter and the four after it ignore their arguments in this stub; in MediaPipe
             * they pick the model and cap and filter the hands found.
             */
            public Builder setBaseOptions(BaseOptions options) { return this; }
            public Builder setRunningMode(RunningMode mode) { runningMode = mode; return this; }
            public Builder setNumHands(int n) { return this; }
            public Builder setMinHandDetectionConfidence(float c) { return this; }
            public Builder setMinHandPresenceConfidence(float c) { return this; }
            public Builder setMinTrackingConfidence(float c) { return this; }
            public Builder setResultListener(OutputHandler.ResultListener<HandLandmarkerResult, MPImage> l) { resultListener = l; return this; }
            public Builder setErrorListener(ErrorListener l) { errorListener = l; return this; }
            public HandLandmarkerOptions build() { return new HandLandmarkerOptions(this); }
        }
    }
}
