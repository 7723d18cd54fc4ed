/*
 * Hosts the app's Compose UI, feeding RootViewModel state and callbacks into AppRoot and drawing
 * AppUpdatePrompt alongside it. The splash screen stays up until the view model leaves the Loading
 * state, and every onStart tells the view model the app is in the foreground.
 */
package com.dravaria.signtranslator

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dravaria.signtranslator.ui.SignTranslatorTheme
import com.dravaria.signtranslator.update.AppUpdatePrompt

class MainActivity : ComponentActivity() {
    private val rootViewModel: RootViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The condition is polled while the splash screen shows, so it reads the current state
        // value directly; installSplashScreen has to run before super.onCreate.
        installSplashScreen().setKeepOnScreenCondition {
            rootViewModel.state.value is AppState.Loading
        }
        super.onCreate(savedInstanceState)
        // Keep the screen lit while the app is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            SignTranslatorTheme {
                AppRoot(
                    state = rootViewModel.state.collectAsStateWithLifecycle().value,
                    onOnboardingComplete = rootViewModel::completeOnboarding,
                    onContinueOffline = rootViewModel::continueOffline,
                    onLeaveOffline = rootViewModel::leaveOffline,
                )
                AppUpdatePrompt()
            }
        }
    }

    /**
     * Notifies the view model each time the activity comes to the foreground.
     */
    override fun onStart() {
        super.onStart()
        // This runs on every return to the foreground, not only on first launch.
        rootViewModel.onForeground()
    }
}
