package com.dravaria.signtranslator

import android.Manifest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.camera.StandInCamera
import com.dravaria.signtranslator.server.Published
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows

/**
 * The README's start (not a test: surefire runs it only when named): launches MainActivity in
 * Robolectric, prints the texts of each screen, and follows the steps of -Dstart.steps, separated
 * by '|': "click:TEXT", "type:FIELD LABEL=VALUE", "wait:TEXT". The backend stand-in runs beside it,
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
    )

    @get:Rule(order = 1)
    val host = AppHost()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("start.model")?.let { backend.server.model = Published.from(java.io.File(it)) }
        System.getProperty("start.release")?.let { backend.server.release = Published.from(java.io.File(it)) }
        val frames = list("start.camera").map { java.io.File(it) }
        if (frames.isNotEmpty()) {
            StandInCamera.install(frames)
            Shadows.shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        }
        compose.waitUntil(10_000) { screenTexts().isNotEmpty() }
        printScreen("start")
        val steps = System.getProperty("start.steps").orEmpty().split('|').filter { it.isNotBlank() }
        for (step in steps) {
            val (verb, arg) = step.split(':', limit = 2)
            when (verb) {
                "click" -> {
                    compose.waitForText(arg)
                    compose.onAllNodes(hasText(arg)).onFirst().performClick()
                }
                "type" -> {
                    val (label, value) = arg.split('=', limit = 2)
                    compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextInput(value)
                }
                "wait" -> compose.waitForText(arg)
            }
            compose.waitForIdle()
            printScreen(step)
        }
    }

    private fun printScreen(title: String) {
        println("── $title ──")
        screenTexts().forEach { println("  $it") }
    }

    private fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts
    }

    private fun list(property: String) =
        System.getProperty(property).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
