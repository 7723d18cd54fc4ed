/* Stand-in for MediaPipe tasks-vision (not served on the registry): where inference would run. */
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU, GPU }
