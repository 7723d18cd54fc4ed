/*
 * Builds the app's object graph by hand, sharing one preferences store, one API client and one
 * session store among the repositories that need them. Each property is a lazy delegate, so
 * nothing is built until first read. Reading a repository pulls in its dependencies in order:
 * authRepository first creates apiClient, which in turn creates sessionStore.
 */
package com.dravaria.signtranslator

import android.content.Context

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
