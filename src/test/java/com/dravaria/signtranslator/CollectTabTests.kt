package com.dravaria.signtranslator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.camera.StandInCamera
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Jobs 5 to 9 on the Collect tab of a contributor, against the backend stand-in. One test a class:
 * the app's DataStore files live for the whole process.
 */
@RunWith(AndroidJUnit4::class)
abstract class CollectTab {
    @get:Rule(order = 0)
    val backend = Backend(contributors = setOf("mona@example.com"), labels = listOf("مرحبا", "شكرا"))

    @get:Rule(order = 1)
    val host = AppHost()

    /** The composition's effects run on the main thread, as on a phone, not on the rule's test dispatcher. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    protected fun openCollectWithLabel() {
        compose.signUp("mona@example.com")
        compose.click("جمع")
        // The labels come from the server through the sync that signing in starts.
        compose.click("اختر تسمية")
        compose.click("مرحبا  (0)")
    }

    /** Picks a video of four frames with a hand region, registered with the retriever's shadow. */
    protected fun importVideo() {
        val video = Uri.parse("content://media/external/video/7")
        val source = DataSource.toDataSource(compose.activity, video)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "100")
        for (t in listOf(0L, 33L, 66L, 99L)) ShadowMediaMetadataRetriever.addFrame(source, t * 1000, hand())
        compose.click("اختيار مقاطع")
        answerPicker(video)
        compose.waitForText("تم استيراد 4 عينة من 1 مقاطع.")
        compose.waitForText("إجمالي العينات: 4")
    }

    /** Answers the activity the app started for a result, as the system picker does. */
    protected fun answerPicker(uri: Uri) {
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    protected fun hand(): Bitmap {
        val pixels = IntArray(64 * 48) { i ->
            if (i % 64 in 40 until 56 && i / 64 in 10 until 30) Color.rgb(230, 190, 160) else Color.BLACK
        }
        return Bitmap.createBitmap(pixels, 64, 48, Bitmap.Config.ARGB_8888)
    }
}

class ImportVideoTest : CollectTab() {
    @Test
    fun importedVideoIsSavedUnderTheLabelAndUploaded() {
        openCollectWithLabel()
        importVideo()
        // saveTake hands the take to UploadWorker, which posts it: the server holds it as pending.
        compose.waitWithLooper { backend.server.recordingsOf("mona@example.com") == listOf("pending") }
    }
}

class ExportCsvTest : CollectTab() {
    @Test
    fun exportWritesOneRowPerSample() {
        openCollectWithLabel()
        importVideo()
        val csv = File.createTempFile("dataset", ".csv")
        // The document that the system's file picker would create.
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/9")
        shadowOf(compose.activity.contentResolver).registerOutputStream(document, csv.outputStream())
        compose.click("تصدير CSV")
        answerPicker(document)
        compose.waitWithLooper { ShadowToast.getTextOfLatestToast() == "تم تصدير 4 صف." }
        val lines = csv.readLines()
        assertEquals(5, lines.size)
        assertTrue(lines[0].startsWith("label,sequence,frame,lx0,ly0,lz0"))
        assertTrue(lines.drop(1).all { it.startsWith("\"مرحبا\",") && it.split(',').size == 3 + 135 })
    }
}

class ClearSamplesTest : CollectTab() {
    @Test
    fun clearingAfterConfirmDeletesEverySample() {
        openCollectWithLabel()
        importVideo()
        compose.click("حذف العينات")
        compose.waitForText("سيتم حذف 4 عينة نهائياً.")
        compose.click("حذف")
        compose.waitForText("إجمالي العينات: 0")
        assertEquals("تم حذف العينات.", ShadowToast.getTextOfLatestToast())
    }
}

class RecordLiveTest : CollectTab() {
    @Test
    fun recordingATakeFromTheCameraSavesItsFramesAndUploadsIt() {
        StandInCamera.install(listOf(File("src/test/resources/frames/hand.png")), frameIntervalMs = 40)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openCollectWithLabel()
        compose.click("مباشر")
        compose.click("بدء التسجيل")
        compose.waitWithLooper { sessionCount() >= 3 }
        compose.click("إيقاف التسجيل")
        val recorded = sessionCount()
        compose.waitForText("إجمالي العينات: $recorded")
        compose.waitWithLooper { backend.server.recordingsOf("mona@example.com") == listOf("pending") }
    }

    private fun sessionCount(): Int = compose.onAllNodes(hasText("عينات هذه الجلسة", substring = true))
        .fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)
        ?.joinToString()?.substringAfter(": ")?.trim()?.toIntOrNull() ?: 0
}
