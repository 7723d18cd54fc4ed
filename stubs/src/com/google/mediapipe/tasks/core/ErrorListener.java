/* Stand-in for MediaPipe tasks-vision (not served on the registry): receives errors of LIVE_STREAM detection. */
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
