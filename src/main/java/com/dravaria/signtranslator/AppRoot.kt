/*
 * The root of the UI: the splash while Loading, the walkthrough, the sign-in screen, and once
 * signed in (or offline) the tabs of Screen that the user may see. Camera permission is held here
 * and handed to the tabs that show the camera.
 */
package com.dravaria.signtranslator

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.dravaria.signtranslator.auth.User
import com.dravaria.signtranslator.auth.ui.AccountScreen
import com.dravaria.signtranslator.auth.ui.AuthScreen
import com.dravaria.signtranslator.onboarding.OnboardingScreen

/**
 * Maps each AppState to exactly one screen and only passes the callbacks through. Offline and
 * SignedIn both end in MainTabs, and differ only in whether a user is given.
 */
@Composable
fun AppRoot(
    state: AppState,
    onOnboardingComplete: () -> Unit,
    onContinueOffline: () -> Unit,
    onLeaveOffline: () -> Unit,
) {
    // The when has no else branch, so any new AppState case has to be given a screen here.
    when (state) {
        // The splash screen stays up while Loading.
        AppState.Loading -> Unit
        // OnboardingScreen calls onFinish from both its skip button and its start button.
        AppState.Onboarding -> OnboardingScreen(onFinish = onOnboardingComplete)
        // AuthScreen shows its continue offline button only while OfflineModeStore.AVAILABLE is
        // true.
        AppState.SignedOut -> AuthScreen(onContinueOffline = onContinueOffline)
        // With a null user, AccountScreen shows only the offline notice and the leave-offline
        // button.
        AppState.Offline -> MainTabs(user = null, onLeaveOffline = onLeaveOffline)
        is AppState.SignedIn -> MainTabs(user = state.user, onLeaveOffline = onLeaveOffline)
    }
}

/**
 * Holds the camera permission flag and the selected tab. The list of visible tabs is worked out
 * again from user on each recomposition.
 */
@Composable
private fun MainTabs(user: User?, onLeaveOffline: () -> Unit) {
    val context = LocalContext.current
    // The grant is read once, when MainTabs enters composition. remember keeps that value, and
    // only the launcher callback below changes it afterwards.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The result is true when the user grants the permission. Writing it recomposes both camera
    // tabs with the new flag.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasCameraPermission = it
    }
    // One lambda is shared by the Translate and Collect tabs, so either tab can open the system
    // prompt.
    val requestPermission = { permissionLauncher.launch(Manifest.permission.CAMERA) }

    // Screen.entries keeps declaration order, so the bar lists the visible tabs in the order
    // Screen declares them.
    val tabs = Screen.entries.filter { it.isVisibleTo(user) }
    // rememberSaveable keeps the choice across configuration changes. The fallback below never
    // overwrites selected, so a hidden tab that becomes visible again is shown again.
    var selected by rememberSaveable { mutableStateOf(Screen.Translate) }
    // A tab that is no longer visible (the user lost collect rights) falls back to Translate.
    val current = if (selected in tabs) selected else Screen.Translate

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Highlighting compares against current rather than selected, so the highlighted
                // item matches the Translate fallback.
                tabs.forEach { screen ->
                    NavigationBarItem(
                        selected = screen == current,
                        onClick = { selected = screen },
                        icon = { Icon(screen.icon, contentDescription = null) },
                        label = { Text(stringResource(screen.labelRes)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only current is rendered; the other tabs are not composed at all.
            when (current) {
                Screen.Translate -> TranslateScreen(hasCameraPermission, requestPermission)
                Screen.Collect -> CollectScreen(hasCameraPermission, requestPermission)
                Screen.Account -> AccountScreen(user = user, onLeaveOffline = onLeaveOffline)
            }
        }
    }
}
