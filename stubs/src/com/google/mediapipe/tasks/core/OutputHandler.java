/* Stand-in for MediaPipe tasks-vision (not served on the registry): the result listener of LIVE_STREAM detection. */
package com.google.mediapipe.tasks.core;

public interface OutputHandler {
    interface ResultListener<R, I> {
        void run(R result, I input);
    }
}
