/*
 * Builds the app's object graph by hand, sharing one preferences store, one API client and one
 * session store among the repositories that need them. Each property is a lazy delegate, so
 * nothing is built until first read. Reading a repository pulls in its dependencies in order:
 * authRepository first creates apiClient, which in turn creates sessionStore.
 */
package com.dravaria.signtranslator

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

import com.dravaria.signtranslator.auth.AuthRepository
import com.dravaria.signtranslator.auth.SessionStore
import com.dravaria.signtranslator.auth.remote.RemoteAuthRepository
import com.dravaria.signtranslator.data.AppDatabase
import com.dravaria.signtranslator.network.ApiClient
import com.dravaria.signtranslator.onboarding.OnboardingStore
import com.dravaria.signtranslator.sync.AppUpdateRepository
import com.dravaria.signtranslator.sync.ContributionRepository
import com.dravaria.signtranslator.sync.InstallIdStore
import com.dravaria.signtranslator.sync.ModelStore
import com.dravaria.signtranslator.sync.ModelUpdater

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Manual dependency injection: every dependency is created lazily on first use.
 */
class AppContainer(context: Context) {
    /**
     * Keeps the application context, so lazily built objects never hold on to the context that was
     * passed in.
     */
    private val appContext = context.applicationContext

    // Preferences + tiny stores
    private val preferences get() = appContext.appPreferences

    /**
     * Shared by apiClient and authRepository, so both read and write the same session.
     */
    val sessionStore: SessionStore by lazy { SessionStore(preferences) }
    val onboardingStore: OnboardingStore by lazy { OnboardingStore(preferences) }
    val offlineMode: OfflineModeStore by lazy { OfflineModeStore(preferences) }

    // Network
    private val apiClient: ApiClient by lazy { ApiClient(sessionStore) }

    // Authentication
    val authRepository: AuthRepository by lazy {
        RemoteAuthRepository(apiClient.publicApi, apiClient.signApi, sessionStore)
    }

    // Contribution upload queue
    val contributions: ContributionRepository by lazy {
        ContributionRepository(
            AppDatabase.get(appContext),
            apiClient.signApi,
            InstallIdStore(preferences),
        )
    }

    // Model store and updater
    val modelStore: ModelStore by lazy { ModelStore(appContext) }
    /**
     * Uses the same ModelStore instance as the modelStore property.
     */
    val modelUpdater: ModelUpdater by lazy { ModelUpdater(apiClient.signApi, modelStore) }

    // App update checker
    val appUpdates: AppUpdateRepository by lazy { AppUpdateRepository(appContext, apiClient.publicApi) }
}

/*
 * Declares the shared preferences DataStore, a shortcut to the container owned by the Application,
 * and a read that tolerates IO failures.
 */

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
