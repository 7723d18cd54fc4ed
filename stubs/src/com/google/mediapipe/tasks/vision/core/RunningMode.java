/* Stand-in for MediaPipe tasks-vision (not served on the registry): how a landmarker is fed. */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
