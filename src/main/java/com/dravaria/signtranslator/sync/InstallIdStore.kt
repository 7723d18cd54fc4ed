/*
 * Returns this install's random UUID string, reading it from the preferences DataStore and
 * generating and saving one only when none is stored yet.
 */
package com.dravaria.signtranslator.sync

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dravaria.signtranslator.safeData
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Holds a per-install opaque UUID that identifies this device.
 * Generated lazily on first access and persisted in the DataStore.
 */
class InstallIdStore(private val prefs: DataStore<Preferences>) {
    suspend fun get(): String {
      val cached = prefs.safeData.first()[KEY]
      if (cached != null) return cached
      var generated: String = ""
      // DataStore runs edits one at a time, so re-reading the key here means two concurrent first
      // calls end up returning the same stored ID.
      prefs.edit {
        val existing = it[KEY]
        generated = existing ?: UUID.randomUUID().toString().also { fresh -> it[KEY] = fresh }
      }
      return generated
    }

    private companion object {
        val KEY = stringPreferencesKey("install_id")
    }
}
