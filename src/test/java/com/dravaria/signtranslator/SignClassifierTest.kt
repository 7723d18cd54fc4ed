/*
 * Builds a temporary bundle directory with a tiny two-class model of a chosen input width, a
 * labels file and a metadata file. It then checks SignClassifier.isReady for one accepted
 * combination and three refused ones.
 */
package com.dravaria.signtranslator

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** What SignClassifier accepts of a downloaded model bundle (the app ships none). */
@RunWith(AndroidJUnit4::class)
class SignClassifierTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun bundle(width: Int, labels: List<String>, meta: String): File =
        Files.createTempDirectory("model").toFile().apply {
            // The model has two output classes, so a two-line label file matches it.
            File(this, "model.tflite").writeBytes(tinyModel(width, listOf(mapOf(0 to 1f), mapOf(1 to 1f))))
            File(this, "labels_ar.txt").writeText(labels.joinToString("\n"))
            File(this, "model_meta.txt").writeText(meta)
        }

    @Test
    fun onlyAModelOfTheRightWidthCadenceAndClassCountIsUsed() {
        val two = listOf("مرحبا", "شكرا")
        fun ready(width: Int, labels: List<String>, meta: String) = SignClassifier(context, bundle(width, labels, meta)).isReady
        // MODEL_FEATURES width, two labels, a 33 ms interval and an extra frame_step line: ready.
        assertEquals(true, ready(SignClassifier.MODEL_FEATURES, two, "frame_step=2\ncapture_interval_ms=33\n"))
        // Width 100 with no frame_step line: refused.
        assertEquals(false, ready(100, two, "capture_interval_ms=33\n"))
        // HAND_FEATURES width at a 66 ms interval: refused.
        assertEquals(false, ready(SignClassifier.HAND_FEATURES, two, "capture_interval_ms=66\n"))
        // Three labels for a two-class model: refused.
        assertEquals(false, ready(SignClassifier.HAND_FEATURES, two + "نعم", "capture_interval_ms=33\n"))
    }
}
