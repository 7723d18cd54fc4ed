/*
 * Turns a camera frame upright and, for the front camera, mirrors it so that the image matches
 * what the user sees.
 */
package com.dravaria.signtranslator

import android.graphics.Bitmap
import android.graphics.Matrix

object ImageUtils {
    fun rotateAndMirror(bitmap: Bitmap, rotationDegrees: Int, mirror: Boolean): Bitmap {
        if (rotationDegrees == 0 && !mirror) return bitmap
        val matrix = Matrix().apply {
            postRotate(rotationDegrees.toFloat())
            if (mirror) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
