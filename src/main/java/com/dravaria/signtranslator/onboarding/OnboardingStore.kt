/*
 * Persists one boolean flag in a Preferences DataStore: completed maps the stored preferences to
 * the flag and yields false while the key is absent, and markCompleted writes true.
 */
package com.dravaria.signtranslator.onboarding

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.dravaria.signtranslator.safeData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Remembers whether the first-run walkthrough has been completed.
 */
class OnboardingStore(private val prefs: DataStore<Preferences>) {

    /** Whether the walkthrough has been completed; false until it has been marked. */
    val completed: Flow<Boolean> = prefs.safeData.map { it[COMPLETED] ?: false }

    /** Records that the walkthrough is done. */
    suspend fun markCompleted() {
        // Only ever writes true; nothing here clears the flag.
        prefs.edit { it[COMPLETED] = true }
    }

    private companion object {
        /**
         * Stored data is found under this key name, so renaming it makes completed read false
         * again.
         */
        val COMPLETED = booleanPreferencesKey("onboarding_completed")
    }
}
