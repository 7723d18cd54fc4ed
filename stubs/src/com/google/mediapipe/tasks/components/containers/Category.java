/* Stand-in for MediaPipe tasks-vision (not served on the registry): a classification such as a hand's side. */
package com.google.mediapipe.tasks.components.containers;

public class Category {
    private final String categoryName;
    private final float score;

    public Category(String categoryName, float score) {
        this.categoryName = categoryName;
        this.score = score;
    }

    public String categoryName() { return categoryName; }
    public float score() { return score; }
}
