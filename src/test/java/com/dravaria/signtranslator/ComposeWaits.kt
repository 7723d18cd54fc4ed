package com.dravaria.signtranslator

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** Waits for text that appears after background work (DataStore, network) that the rule does not track. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Robolectric creates no content provider of the manifest: this starts the app's start-up provider
 * (WorkManager, process lifecycle) as Android does before the first activity.
 */
class AppHost : ExternalResource() {
    override fun before() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dravaria.signtranslator.androidx-startup")
    }
}

/** Starts the backend stand-in and points the app's base-URL setting at it. */
class Backend(
    contributors: Set<String> = emptySet(),
    labels: List<String> = emptyList(),
    accessTtlMs: Long = 15 * 60_000L,
) : ExternalResource() {
    val server = com.dravaria.signtranslator.server.BackendServer(contributors, labels, accessTtlMs)

    override fun before() {
        server.start()
        System.setProperty("signtranslator.api", server.baseUrl)
    }

    override fun after() {
        System.clearProperty("signtranslator.api")
        server.stop()
    }
}
