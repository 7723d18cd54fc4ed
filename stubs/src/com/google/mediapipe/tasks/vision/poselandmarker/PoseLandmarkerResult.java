/* Stand-in for MediaPipe tasks-vision (not served on the registry): the poses found in one image. */
package com.google.mediapipe.tasks.vision.poselandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

public class PoseLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final long timestampMs;

    public PoseLandmarkerResult(List<List<NormalizedLandmark>> landmarks, long timestampMs) {
        this.landmarks = landmarks;
        this.timestampMs = timestampMs;
    }

    public List<List<NormalizedLandmark>> landmarks() { return landmarks; }
    public long timestampMs() { return timestampMs; }
}
