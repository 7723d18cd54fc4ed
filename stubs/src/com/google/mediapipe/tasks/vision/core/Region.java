/* Stand-in for MediaPipe tasks-vision (not served on the registry): finds the subject as the pixels that differ from the image's border colour, which is the
 * whole of what the stand-in landmarkers compute from. */
package com.google.mediapipe.tasks.vision.core;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class Region {
    public final float left, top, right, bottom;

    private Region(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float centerX() { return (left + right) / 2f; }
    public float centerY() { return (top + bottom) / 2f; }

    /** The bounding box of the differing pixels, in 0..1 image coordinates, or null when none differ. */
    public static Region find(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int border = px[0];
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                int d = Math.abs(Color.red(p) - Color.red(border)) + Math.abs(Color.green(p) - Color.green(border))
                        + Math.abs(Color.blue(p) - Color.blue(border));
                if (d > 48) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) return null;
        return new Region(minX / (float) w, minY / (float) h, (maxX + 1) / (float) w, (maxY + 1) / (float) h);
    }
}
