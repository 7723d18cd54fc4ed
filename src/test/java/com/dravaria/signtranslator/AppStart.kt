package com.dravaria.signtranslator

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.camera.StandInCamera
import com.dravaria.signtranslator.server.Published
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The README's start (not a test: surefire runs it only when named): launches MainActivity in
 * Robolectric, prints the texts of each screen, and follows the steps of -Dstart.steps, separated
 * by '|': "click:TEXT" (a text or an icon's content description), "type:FIELD LABEL=VALUE", "wait:TEXT", and for
 * the system's pickers "video:IMAGE,IMAGE…;IMAGE…" (videos separated by ';', each with those image files as frames,
 * 33 ms apart) and "save:PATH" (the
 * document to write; the step waits for the export's toast), "permission:granted" or "permission:denied" (the answer to the system's
 * permission dialog) and "allow-installs:" (the user allows installs and comes back). After each step it prints the screen (dialogs too), the toasts, the
 * activities started, the hands that the landmark overlay draws and the texts spoken. The backend stand-in runs beside it,
 * with the contributors' emails of -Dstart.contributors and the labels of -Dstart.labels
 * (comma-separated); -Dstart.model and -Dstart.release name JSON files that publish a model or an app
 * release (see Published.from). -Dstart.camera names image files that the camera stand-in delivers as frames.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule(order = 0)
    val backend = Backend(
        contributors = list("start.contributors").toSet(),
        labels = list("start.labels"),
    ).apply {
        // Published before the app starts, which looks for an update as it starts.
        System.getProperty("start.model")?.let { server.model = Published.from(File(it)) }
        System.getProperty("start.release")?.let { server.release = Published.from(File(it)) }
    }

    @get:Rule(order = 1)
    val host = AppHost()

    /** The composition's effects run on the main thread, as on a phone. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun start() {
        val steps = System.getProperty("start.steps").orEmpty().split('|').filter { it.isNotBlank() }
        val frames = list("start.camera").map { File(it) }
        if (frames.isNotEmpty()) {
            StandInCamera.install(frames)
            // Unless the steps answer the permission prompt themselves.
            if (steps.none { it.startsWith("permission:") }) {
                Shadows.shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
            }
        }
        compose.waitUntil(10_000) { screenTexts().isNotEmpty() }
        printScreen("start")
        for (step in steps) {
            val (verb, arg) = step.split(':', limit = 2)
            when (verb) {
                "click" -> compose.click(arg)
                "type" -> {
                    val (label, value) = arg.split('=', limit = 2)
                    compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextInput(value)
                }
                "wait" -> compose.waitWithLooper { screenTexts().contains(arg) }
                "video" -> answerPicker(arg.split(';').map { video -> video(video.split(',').map { File(it.trim()) }) })
                // The user allows installs on the system's screen and comes back to the app.
                "allow-installs" -> {
                    Shadows.shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
                    compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                }
                // The user answers the system's permission dialog: "permission:granted" or "permission:denied".
                "permission" -> {
                    val request = permissionDialog ?: error("No permission dialog is open")
                    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    if (arg == "granted") Shadows.shadowOf(compose.activity.application).grantPermissions(*names)
                    val result = if (arg == "granted") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
                    Shadows.shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, answer)
                    permissionDialog = null
                }
                "save" -> {
                    val document = Uri.parse("content://com.android.providers.downloads.documents/document/start")
                    Shadows.shadowOf(compose.activity.contentResolver).registerOutputStream(document, File(arg).outputStream())
                    answerPicker(listOf(document))
                    // The user waits for the export's outcome before going on.
                    compose.waitWithLooper { ShadowToast.shownToastCount() > toastsShown }
                }
            }
            compose.waitForIdle()
            printScreen(step)
        }
    }

    private fun printScreen(title: String) {
        println("── $title ──")
        screenTexts().forEach { println("  $it") }
        if (ShadowToast.shownToastCount() > toastsShown) println("  [toast] ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
        generateSequence { Shadows.shadowOf(compose.activity).nextStartedActivity }.forEach {
            println("  [started] ${it.action} ${it.data ?: ""} ${it.type ?: ""}")
            if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionDialog = it
        }
        overlays().forEach { println("  [overlay] $it") }
        val spoken = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { Shadows.shadowOf(it).spokenTextList }.orEmpty()
        spoken.drop(textsSpoken).forEach { println("  [spoken] $it") }
        textsSpoken = spoken.size
    }

    private var toastsShown = 0
    /** The system's permission dialog that the app opened and the steps have not answered yet. */
    private var permissionDialog: Intent? = null
    private var textsSpoken = 0

    /** The hands that the shown LandmarkOverlay draws, from the view model that holds them. */
    private fun overlays(): List<String> {
        val store = compose.activity.viewModelStore
        return store.keys().mapNotNull { key ->
            val frame = when (val vm = store[key]) {
                is CollectViewModel -> vm.overlay.value
                is SignTranslatorViewModel -> vm.overlay.value
                else -> null
            }
            // A screen that is not shown gets no frames: its last one grows old.
            if (frame == null || System.currentTimeMillis() - frame.result.timestampMs() > 1_000) return@mapNotNull null
            frame.result.landmarks().joinToString(prefix = "${key.substringAfterLast('.')}: ") { hand ->
                "${hand.size} points over x %.2f–%.2f, y %.2f–%.2f of the frame".format(
                    hand.minOf { it.x() }, hand.maxOf { it.x() }, hand.minOf { it.y() }, hand.maxOf { it.y() },
                )
            }.ifEmpty { "${key.substringAfterLast('.')}: no hand" }
        }
    }

    private var videos = 0

    /** A video for the picker: its frames, registered with the retriever's shadow. */
    private fun video(frames: List<File>): Uri {
        val uri = Uri.parse("content://media/external/video/${++videos}")
        val source = DataSource.toDataSource(compose.activity, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "${frames.size * 33}")
        frames.forEachIndexed { i, f -> ShadowMediaMetadataRetriever.addFrame(source, i * 33_000L, BitmapFactory.decodeFile(f.path)) }
        return uri
    }

    /** Answers the activity that the app started for a result, as the system picker does: several picks in its ClipData. */
    private fun answerPicker(uris: List<Uri>) {
        val shadow = Shadows.shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        val answer = if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, answer)
    }

    private fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        // The screen, then each dialog or menu in its own window.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return texts
    }

    private fun list(property: String) =
        System.getProperty(property).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
