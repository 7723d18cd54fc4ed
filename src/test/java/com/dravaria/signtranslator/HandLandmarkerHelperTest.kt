/*
 * Feeds two synthetic 100x80 frames through HandLandmarkerHelper.detectLiveStream and checks the
 * HandFrame results that the helper's first callback collects. One frame has a skin-coloured
 * rectangle on black and the other is all black. FrameProxy hands over each frame's bitmap through
 * toBitmap, with zero rotation and an identity sensor matrix.
 */
package com.dravaria.signtranslator

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Camera frames through HandLandmarkerHelper, as CameraPreview's analyzer hands them on. */
@RunWith(AndroidJUnit4::class)
class HandLandmarkerHelperTest {
    private val frames = mutableListOf<HandFrame>()
    /**
     * The first callback appends each HandFrame to frames. The second callback has an empty body,
     * so nothing it receives is checked.
     */
    private val helper = HandLandmarkerHelper(ApplicationProvider.getApplicationContext(), { frames += it }, {})

    @Test
    fun landmarksFollowTheHandRegionAndAnEmptyFrameGivesNone() {
        helper.initialize()
        // A 100x80 frame with a region at x 60..89, y 20..69 on a black border colour.
        helper.detectLiveStream(frame(100, 80, Rect(60, 20, 90, 70)), isFrontCamera = false)
        helper.detectLiveStream(frame(100, 80, null), isFrontCamera = false)

        // Two calls give two results, so the helper reports the empty frame as well. frames keeps
        // the order of the calls.
        assertEquals(2, frames.size)
        val hand = frames[0].result.landmarks().single()
        assertEquals(21, hand.size)
        // Worked number: the region spans x 60 to 90, so its centre is 75, and 75 / 100 = 0.75.
        assertEquals(0.75f, hand[0].x(), 0.01f) // wrist at the bottom centre
        // The Rect's bottom of 70 is the region's lower edge, and 70 / 80 = 0.875.
        assertEquals(70 / 80f, hand[0].y(), 0.01f)
        // All 21 points lie within the region scaled to the frame: 60/100 to 90/100 across and
        // 20/80 to 70/80 down.
        assertTrue(hand.all { it.x() in 0.6f..0.9f && it.y() in 0.25f..0.875f })
        assertEquals("Right", frames[0].result.handedness().single().single().categoryName())
        assertEquals(100, frames[0].frameWidth)
        assertTrue(frames[1].result.landmarks().isEmpty())
    }

    private fun frame(width: Int, height: Int, region: Rect?): ImageProxy {
        // Pixel i sits at column i % width and row i / width. Rect.contains counts left and top as
        // inside but right and bottom as outside, so the region is 30 by 50 pixels.
        val pixels = IntArray(width * height) { i ->
            if (region != null && region.contains(i % width, i / width)) Color.rgb(230, 190, 160) else Color.BLACK
        }
        val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        return FrameProxy(bitmap)
    }

    private class FrameProxy(private val bitmap: Bitmap) : ImageProxy {
        private var crop = Rect(0, 0, bitmap.width, bitmap.height)
        override fun close() = Unit
        override fun getCropRect(): Rect = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
        override fun getFormat(): Int = android.graphics.PixelFormat.RGBA_8888
        override fun getHeight(): Int = bitmap.height
        override fun getWidth(): Int = bitmap.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
        override fun getImage(): android.media.Image? = null
        override fun toBitmap(): Bitmap = bitmap
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp(): Long = 0
            override fun getRotationDegrees(): Int = 0
            override fun getSensorToBufferTransformMatrix(): Matrix = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
    }
}
