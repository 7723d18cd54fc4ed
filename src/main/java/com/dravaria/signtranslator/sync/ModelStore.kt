/*
 * Keeps versioned model directories under the app's files directory, plus a "current" text file
 * naming the active version. The version flow is seeded from that file at construction and changes
 * only after an install has fully committed. An install takes a mutex and switches to the IO
 * dispatcher. It then streams the model into a per-version staging directory while hashing it,
 * writes the labels and tuning, renames the directory to its final name, rewrites the pointer and
 * deletes every other directory. currentDir maps the active version to its directory, but only if
 * the model file is present.
 */
package com.dravaria.signtranslator.sync

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the on-disk model layout and the currently-active version.
 *
 * The store lives in the app's files directory.
 *
 * Installation is "stage, then swap": a candidate model is unpacked into a
 * sibling staging directory and only renamed into place once its checksum has
 * been verified. An interrupted or corrupt download therefore cannot replace a
 * working model.
 */
class ModelStore(context: Context) {

    private val root = File(context.filesDir, "models")
    private val pointer = File(root, "current")

    /**
     * Read in the constructor, so creating the store touches the disk on the caller's thread; a
     * missing or unparsable pointer gives null.
     */
    private val _version = MutableStateFlow(readPointer())

    /** Serializes [install]s. */
    private val installLock = Mutex()

    /** Version of the active model, or `null` when no model is installed yet. */
    val version: StateFlow<Int?> = _version.asStateFlow()

    /** Directory of the active model, or `null` if none is installed or usable. */
    fun currentDir(): File? = _version.value
        ?.let(::dirFor)
        ?.takeIf { File(it, MODEL_FILE).isFile }

    /**
     * Unpack [model] (a TFLite flatbuffer) as [version], verify it against
     * [expectedSha256], store the labels and per-model tuning, and atomically
     * promote it to current. Older versions are discarded.
     *
     * Installs are serialized by [installLock].
     */
    suspend fun install(
        version: Int,
        expectedSha256: String,
        labels: List<String>,
        frameStep: Int,
        captureIntervalMs: Long,
        model: InputStream,
    ): Unit = installLock.withLock {
        withContext(Dispatchers.IO) {
            // A stale or re-delivered command must never move the store backwards.
            if (version <= (_version.value ?: 0)) return@withContext

            root.mkdirs()
            val staging = File(root, "$STAGING_DIR-v$version")
            // Clears what an earlier interrupted attempt at the same version may have left.
            staging.deleteRecursively()
            staging.mkdirs()
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                File(staging, MODEL_FILE).outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    // Each chunk is hashed and written together, so the digest covers exactly the
                    // bytes on disk; the input stream is not closed here.
                    while (true) {
                        val read = model.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        out.write(buffer, 0, read)
                    }
                }
                // Two lowercase hex digits per byte give a 64-character string; the comparison
                // ignores case, so an uppercase expected value also matches.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(expectedSha256, ignoreCase = true)) {
                    throw IOException("Model v$version checksum mismatch")
                }

                // One label per line in list order, with no trailing newline.
                File(staging, LABELS_FILE).writeText(labels.joinToString("\n"), Charsets.UTF_8)
                File(staging, META_FILE).writeText(
                    "frame_step=$frameStep\ncapture_interval_ms=$captureIntervalMs\n",
                    Charsets.UTF_8,
                )

                // Promote the verified staging directory, then update the pointer.
                val target = dirFor(version)
                // Removes any directory already holding this version, so the rename has a free
                // target.
                target.deleteRecursively()
                if (!staging.renameTo(target)) {
                    throw IOException("Could not move model into place")
                }
                writePointer(version)
            } finally {
                // After a successful rename there is nothing left here, so this only cleans up on
                // failure; the exception still reaches the caller and the version flow stays
                // unchanged.
                staging.deleteRecursively()
            }

            // Only discard the previous model directory once the new pointer has
            // committed.
            root.listFiles()
                ?.filter { it.isDirectory && it.name != "v$version" }
                ?.forEach { it.deleteRecursively() }

            // Set last, so collectors never see a version whose directory and pointer are not yet
            // in place.
            _version.value = version
            Log.i(TAG, "Installed model v$version (${labels.size} signs)")
        }
    }

    private fun dirFor(version: Int): File = File(root, "v$version")

    private fun readPointer(): Int? = try {
        pointer.takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
    } catch (_: IOException) {
        null
    }

    private fun writePointer(version: Int) {
        // The number is written to a side file and then renamed over the pointer, so the pointer
        // is never left half-written.
        val tmp = File(root, "current.tmp").apply { writeText(version.toString()) }
        if (!tmp.renameTo(pointer)) throw IOException("Could not update model pointer")
    }

    companion object {
        private const val TAG = "ModelStore"

        /**
         * Public, so code that opens files under currentDir can use the same names.
         */
        const val MODEL_FILE = "model.tflite"
        const val LABELS_FILE = "labels_ar.txt"
        const val META_FILE = "model_meta.txt"

        private const val STAGING_DIR = "staging"
    }
}
