/*
 * Declares the shared preferences DataStore, a shortcut to the container owned by the Application,
 * and a read that tolerates IO failures.
 */
@file:JvmName("AppContainerKt")

package com.dravaria.signtranslator

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * The delegate yields one DataStore per process for the name app_prefs, so access through any
 * Context reaches the same file.
 */
internal val Context.appPreferences by preferencesDataStore(name = "app_prefs")

/** The single container, owned by the Application. */
val Context.appContainer: AppContainer
    get() = (applicationContext as SignTranslatorApp).container

/** Tolerant read: emits an empty Preferences when reading fails with an IOException instead of crashing. */
val DataStore<Preferences>.safeData: Flow<Preferences>
    get() = data.catch { if (it is IOException) emit(emptyPreferences()) else throw it }
