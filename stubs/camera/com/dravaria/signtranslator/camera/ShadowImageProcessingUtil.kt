/*
 * Stand-in for CameraX's native image library (built for Android devices only), as a Robolectric
 * shadow: the YUV to RGBA conversion of ImageAnalysis and the copy of RGBA bytes into a Bitmap,
 * done in Kotlin.
 */
package com.dravaria.signtranslator.camera

import android.graphics.Bitmap
import android.graphics.PixelFormat
import androidx.camera.core.ImageProcessingUtil
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ImageProcessingUtil::class, isInAndroidSdk = false)
class ShadowImageProcessingUtil {
    companion object {
        /** The native library is not loaded. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {}

        @JvmStatic
        @Implementation
        fun convertYUVToRGB(
            imageProxy: ImageProxy,
            rgbImageReaderProxy: ImageReaderProxy,
            rgbConvertedBuffer: ByteBuffer?,
            rotationDegrees: Int,
            onePixelShiftEnabled: Boolean,
        ): ImageProxy {
            val w = imageProxy.width
            val h = imageProxy.height
            val (yPlane, uPlane, vPlane) = imageProxy.planes
            val rgba = ByteArray(w * h * 4)
            for (row in 0 until h) for (col in 0 until w) {
                val y = yPlane.byteAt(row, col)
                val u = uPlane.byteAt(row / 2, col / 2) - 128
                val v = vPlane.byteAt(row / 2, col / 2) - 128
                val i = (row * w + col) * 4
                rgba[i] = (y + 1.402 * v).toInt().coerceIn(0, 255).toByte()
                rgba[i + 1] = (y - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255).toByte()
                rgba[i + 2] = (y + 1.772 * u).toInt().coerceIn(0, 255).toByte()
                rgba[i + 3] = 0xff.toByte()
            }
            // As CameraX's own conversion does, closing the RGBA frame closes the camera's frame,
            // which lets ImageAnalysis hand on the next one.
            val planes = listOf(StandInCamera.Plane(rgba, w * 4, 4))
            return StandInCamera.FrameImage(PixelFormat.RGBA_8888, w, h, planes) { imageProxy.close() }
        }

        @JvmStatic
        @Implementation
        fun copyByteBufferToBitmap(bitmap: Bitmap, byteBuffer: ByteBuffer, bufferStride: Int) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            for (row in 0 until bitmap.height) for (col in 0 until bitmap.width) {
                val i = row * bufferStride + col * 4
                fun at(k: Int) = byteBuffer.get(i + k).toInt() and 0xff
                pixels[row * bitmap.width + col] = (at(3) shl 24) or (at(0) shl 16) or (at(1) shl 8) or at(2)
            }
            bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        }

        private fun ImageProxy.PlaneProxy.byteAt(row: Int, col: Int) =
            buffer.get(row * rowStride + col * pixelStride).toInt() and 0xff
    }
}
