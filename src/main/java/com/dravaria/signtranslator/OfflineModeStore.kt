/*
 * Persists one boolean flag under a single Preferences DataStore key, with a companion switch
 * deciding whether the store touches storage at all.
 */
package com.dravaria.signtranslator

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Stores whether offline mode is enabled. Defaults to `false`.
 *
 * While [AVAILABLE] is `false`:
 * - [enabled] always reads a constant `false`.
 * - [setEnabled] is a no-op, so nothing is persisted.
 */
class OfflineModeStore(private val prefs: DataStore<Preferences>) {
    /** While [AVAILABLE] is `false`, this is a constant `false`. */
    val enabled: Flow<Boolean> = if (AVAILABLE) {
        // A missing key maps to false, so a fresh install reads as offline mode off.
        prefs.safeData.map { it[ENABLED] ?: false }
    } else {
        flowOf(false)
    }

    suspend fun setEnabled(enabled: Boolean) {
        if (!AVAILABLE) return
        // edit suspends until the change is written.
        prefs.edit { it[ENABLED] = enabled }
    }

    companion object {
        // Offline mode is switched off in this build.
        val AVAILABLE: Boolean = false
        /**
         * Renaming this key would orphan values saved under the old name.
         */
        private val ENABLED = booleanPreferencesKey("offline_mode")
    }
}
