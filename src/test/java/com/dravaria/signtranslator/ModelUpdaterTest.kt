/*
 * Runs container.modelUpdater.update against the Backend rule's server and checks which published
 * models ModelStore installs. It then calls ModelStore.install directly with a checksum that does
 * not match and confirms the installed model stays. Last, it checks update with the server stopped
 * and httpStatusOutcome's mapping of two status codes. publish replaces the server's model with a
 * fresh two-class file, so each update call sees only the latest one.
 */
package com.dravaria.signtranslator

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.server.Published
import com.dravaria.signtranslator.sync.SyncOutcome
import com.dravaria.signtranslator.sync.httpStatusOutcome
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 11: ModelUpdater and ModelStore against the models that the stand-in server publishes. */
@RunWith(AndroidJUnit4::class)
class ModelUpdaterTest {
    @get:Rule
    val backend = Backend()

    private val app = ApplicationProvider.getApplicationContext<SignTranslatorApp>()
    /**
     * The app's own container, so the updater and store are the ones the running app uses.
     */
    private val container = app.appContainer

    private fun publish(version: Int, captureIntervalMs: Long) {
        val file = File.createTempFile("model", ".tflite").apply {
            // Class 0 weighs input feature 127 by 5 and class 1 weighs feature 126 by 5, over an
            // input of SignClassifier.HAND_FEATURES values.
            writeBytes(tinyModel(SignClassifier.HAND_FEATURES, listOf(mapOf(127 to 5f), mapOf(126 to 5f))))
        }
        // The metadata carries the labels in order and the capture interval that the update is
        // judged by.
        backend.server.model = Published(file, version, buildJsonObject {
            putJsonArray("labels") { add("مرحبا"); add("شكرا") }
            put("capture_interval_ms", captureIntervalMs)
        })
    }

    @Test
    fun aNewerModelAtThisCadenceIsInstalledWithItsVersion() = runBlocking {
        container.authRepository.signUp("Mona", "mona@example.com", "secret-pass")
        val store = container.modelStore
        // None published (204), then one trained at another cadence: nothing is installed.
        assertEquals(SyncOutcome.Done, container.modelUpdater.update())
        publish(1, 66)
        assertEquals(SyncOutcome.Done, container.modelUpdater.update())
        // Version 1 was published at 66 ms, so update reports Done yet no version is installed.
        assertNull(store.version.value)

        publish(2, 33)
        assertEquals(SyncOutcome.Done, container.modelUpdater.update())
        // Version 2 at 33 ms is installed, and the store's version becomes 2.
        assertEquals(2, store.version.value)
        // The labels are written one per line, in published order.
        assertEquals("مرحبا\nشكرا", File(store.currentDir(), "labels_ar.txt").readText())
        // A SignClassifier built on the installed directory is ready, so the files form a usable
        // bundle.
        assertEquals(true, SignClassifier(app, store.currentDir()).isReady)

        // A wrong checksum installs nothing and keeps the installed model.
        assertThrows(IOException::class.java) {
            runBlocking { store.install(3, "0".repeat(64), listOf("a"), 1, 33, "x".byteInputStream()) }
        }
        // The failed install leaves version 2 in place.
        assertEquals(2, store.version.value)

        // The server out of reach: try again later.
        backend.server.stop()
        publish(4, 33)
        // The server is stopped before version 4 is published, so the request fails and update
        // reports Retry. Version 2 stays installed.
        assertEquals(SyncOutcome.Retry, container.modelUpdater.update())
        assertEquals(2, store.version.value)
    }

    @Test
    fun serverFaultsAreRetriedAndRefusalsStop() {
        // A 503 gives Retry and a 404 gives Stop.
        assertEquals(SyncOutcome.Retry, httpStatusOutcome(503))
        assertEquals(SyncOutcome.Stop, httpStatusOutcome(404))
    }
}
