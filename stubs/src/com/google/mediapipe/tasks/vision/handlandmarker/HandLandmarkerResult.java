/* Stand-in for MediaPipe tasks-vision (not served on the registry): the hands found in one image. */
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/**
 * Unlike MediaPipe's result, this stub carries no world landmarks.
 */
public class HandLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final List<List<Category>> handedness;
    private final long timestampMs;

    public HandLandmarkerResult(List<List<NormalizedLandmark>> landmarks, List<List<Category>> handedness, long timestampMs) {
        this.landmarks = landmarks;
        this.handedness = handedness;
        this.timestampMs = timestampMs;
    }

    public List<List<NormalizedLandmark>> landmarks() { return landmarks; }
    public List<List<Category>> handedness() { return handedness; }
    public long timestampMs() { return timestampMs; }
}
