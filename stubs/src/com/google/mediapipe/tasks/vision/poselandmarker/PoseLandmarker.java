/* Stand-in for MediaPipe tasks-vision (not served on the registry): a pose landmarker that gives 33 points from the same region as the hand
 * stand-in: the nose at the region's top centre, the shoulders (11, 12) at its sides, the others at
 * its centre, all visible. No region, no pose. */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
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

public class PoseLandmarker implements AutoCloseable {
    private final PoseLandmarkerOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    /**
     * This stub ignores the context and reads no model, unlike MediaPipe, which loads the one
     * named in the base options.
     */
    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        if (options.runningMode == RunningMode.LIVE_STREAM && options.resultListener == null) {
            throw new IllegalArgumentException("LIVE_STREAM mode needs a result listener");
        }
        return new PoseLandmarker(options);
    }

    public PoseLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        check(RunningMode.VIDEO, timestampMs);
        return compute(image, timestampMs);
    }

    /**
     * Here the listener runs on the calling thread before return; MediaPipe delivers LIVE_STREAM
     * results asynchronously.
     */
    public void detectAsync(MPImage image, long timestampMs) {
        check(RunningMode.LIVE_STREAM, timestampMs);
        PoseLandmarkerResult result;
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
        if (closed) throw new IllegalStateException("PoseLandmarker is closed");
        if (options.runningMode != mode) throw new IllegalArgumentException("Not in " + mode + " mode");
        if (timestampMs <= lastTimestampMs) throw new IllegalArgumentException("Timestamps must increase");
        lastTimestampMs = timestampMs;
    }

    private static PoseLandmarkerResult compute(MPImage image, long timestampMs) {
        Region r = Region.find(image.bitmap());
        if (r == null) return new PoseLandmarkerResult(Collections.emptyList(), timestampMs);
        Optional<Float> seen = Optional.of(1f);
        List<NormalizedLandmark> pose = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            float x = i == 11 ? r.left : i == 12 ? r.right : r.centerX();
            float y = i == 0 ? r.top : r.centerY();
            pose.add(new NormalizedLandmark(x, y, 0f, seen));
        }
        return new PoseLandmarkerResult(Collections.singletonList(pose), timestampMs);
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class PoseLandmarkerOptions {
        final RunningMode runningMode;
        final OutputHandler.ResultListener<PoseLandmarkerResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private PoseLandmarkerOptions(Builder b) {
            runningMode = b.runningMode;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<PoseLandmarkerResult, MPImage> resultListener;
            private ErrorListener errorListener;

            /**
             * This setter and the four after it ignore their arguments here, while MediaPipe uses
             * them to load the model and to limit and filter the poses.
             */
            public Builder setBaseOptions(BaseOptions options) { return this; }
            public Builder setRunningMode(RunningMode mode) { runningMode = mode; return this; }
            public Builder setNumPoses(int n) { return this; }
            public Builder setMinPoseDetectionConfidence(float c) { return this; }
            public Builder setMinPosePresenceConfidence(float c) { return this; }
            public Builder setMinTrackingConfidence(float c) { return this; }
            public Builder setResultListener(OutputHandler.ResultListener<PoseLandmarkerResult, MPImage> l) { resultListener = l; return this; }
            public Builder setErrorListener(ErrorListener l) { errorListener = l; return this; }
            public PoseLandmarkerOptions build() { return new PoseLandmarkerOptions(this); }
        }
    }
}
