/*
 * Runs MainActivity with StandInCamera repeating one hand image and signs up while no model is
 * installed. It then installs a tiny hands-only classifier through ModelStore while translation is
 * already running. The test checks that the first label shows and that the last TextToSpeech
 * instance speaks it once on its own. Pressing the speak button must speak it again with
 * QUEUE_FLUSH.
 */
package com.dravaria.signtranslator

import android.Manifest
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.camera.StandInCamera
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Job 4: camera frames through the landmarkers and a model installed by ModelStore to text and speech. */
@RunWith(AndroidJUnit4::class)
class TranslateTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val host = AppHost()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun aModelInstalledWhileTranslatingNamesTheSignAndSpeaksIt() {
        // One image, delivered every 40 ms.
        StandInCamera.install(listOf(File("src/test/resources/frames/hand.png")), frameIntervalMs = 40)
        // Camera permission is granted on the application's shadow before sign-up.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.signUp("mona@example.com")
        // With no model installed yet, the latest toast carries the app's notice about that.
        assertEquals("نموذج الترجمة غير متوفر بعد. سيتم تنزيله عند المزامنة.", ShadowToast.getTextOfLatestToast())

        // Hands only: "مرحبا" scores the right hand's presence flag, "شكرا" the left one's.
        val model = tinyModel(SignClassifier.HAND_FEATURES, listOf(mapOf(127 to 5f), mapOf(126 to 5f)))
        // The SHA-256 of the model bytes as 64 lowercase hex digits, which install compares with
        // the bytes it receives.
        val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
        runBlocking {
            // The model is installed while translation is running, with no restart of the
            // activity.
            compose.activity.appContainer.modelStore.install(1, sha, listOf("مرحبا", "شكرا"), 1, 33, model.inputStream())
        }

        compose.waitWithLooper { compose.onAllNodes(hasText("مرحبا")).fetchSemanticsNodes().isNotEmpty() }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The label is spoken without any tap.
        compose.waitUntil { tts.spokenTextList.isNotEmpty() }
        assertEquals(listOf("مرحبا"), tts.spokenTextList)
        compose.onNodeWithText("نطق").performClick()
        assertEquals(listOf("مرحبا", "مرحبا"), tts.spokenTextList)
        // QUEUE_FLUSH drops any speech still queued instead of waiting behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
    }
}
