/*
 * Writes the export to a user-chosen URI and reports the outcome in a long toast.
 */
package com.dravaria.signtranslator

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CancellationException

// Exports to the chosen file and shows the exported count, or a failure message.
internal suspend fun exportSamples(context: Context, uri: Uri, model: CollectViewModel) {
    val msg = try {
        // A null stream skips exportTo and reports 0 saved; use closes the stream even when
        // exportTo throws.
        val saved = context.contentResolver.openOutputStream(uri)?.use { model.exportTo(it) } ?: 0
        context.getString(R.string.export_done, saved)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        context.getString(R.string.export_failed)
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
