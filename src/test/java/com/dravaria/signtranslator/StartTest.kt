/*
 * Launches MainActivity under AppHost, presses skip on the walkthrough's first page and waits for
 * sign-in. It then checks that WorkManager has been initialized by the time that screen shows.
 */
package com.dravaria.signtranslator

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: MainActivity starts on the walkthrough, and once it is done the sign-in screen shows. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnOnboardingThenSignIn() {
        compose.waitForText("تخطي")
        compose.onNodeWithText("تخطي").performClick()
        compose.waitForText("تسجيل الدخول")
        // WorkManager is set up before anyone signs in.
        assertTrue(WorkManager.isInitialized())
    }
}
