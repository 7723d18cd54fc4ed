/*
 * Stand-in for the pixel transform that Android's graphics library does in Bitmap.createBitmap with
 * a matrix (the rotation and mirror of each camera frame): Robolectric's legacy bitmap keeps no
 * pixels there. Everything else is Robolectric's own legacy bitmap.
 */
package com.dravaria.signtranslator.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import kotlin.math.floor
import kotlin.math.roundToInt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

@Implements(value = Bitmap::class, isInAndroidSdk = false)
class ShadowTransformedBitmap : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "createBitmap")
        fun createTransformedBitmap(source: Bitmap, x: Int, y: Int, width: Int, height: Int, matrix: Matrix?, filter: Boolean): Bitmap {
            val pixels = IntArray(width * height)
            source.getPixels(pixels, 0, width, x, y, width, height)
            if (matrix == null || matrix.isIdentity) return Bitmap.createBitmap(pixels, width, height, source.config!!)
            val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
            matrix.mapRect(bounds)
            val outWidth = bounds.width().roundToInt()
            val outHeight = bounds.height().roundToInt()
            val inverse = Matrix().also { matrix.invert(it) }
            val out = IntArray(outWidth * outHeight)
            val point = FloatArray(2)
            // Each output pixel takes the source pixel that the inverse transform maps its centre to.
            for (row in 0 until outHeight) for (col in 0 until outWidth) {
                point[0] = bounds.left + col + 0.5f
                point[1] = bounds.top + row + 0.5f
                inverse.mapPoints(point)
                val sx = floor(point[0]).toInt()
                val sy = floor(point[1]).toInt()
                if (sx in 0 until width && sy in 0 until height) out[row * outWidth + col] = pixels[sy * width + sx]
            }
            return Bitmap.createBitmap(out, outWidth, outHeight, source.config!!)
        }
    }
}
