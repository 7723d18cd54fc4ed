/*
 * Pages through MainActivity's walkthrough with its next button until the last page, where only
 * the start button is left. Pressing it must set onboardingStore.completed. After the activity is
 * recreated, sign-in shows and there is no skip button, so the flag outlives the activity.
 */
package com.dravaria.signtranslator

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 2: paging through the walkthrough to its start button marks it completed, so it is not shown again. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    /**
     * AppHost runs at order 0, before the compose rule launches MainActivity at order 1.
     */
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pagingToStartCompletesOnboarding() {
        compose.waitForText("ترجمة فورية")
        compose.onNodeWithText("التالي").performClick()
        compose.waitForText("ساهم بالبيانات")
        compose.onNodeWithText("التالي").performClick()
        compose.waitForText("حسابك")
        // The third page has no next button.
        compose.onAllNodesWithText("التالي").assertCountEquals(0)
        compose.onNodeWithText("ابدأ").performClick()
        compose.waitForText("تسجيل الدخول")
        // Reads the stored flag's first value from the activity's own container.
        assertTrue(runBlocking { compose.activity.appContainer.onboardingStore.completed.first() })

        compose.activityRule.scenario.recreate()
        compose.waitForText("تسجيل الدخول")
        // No skip button after recreation means the walkthrough was not shown again.
        compose.onAllNodesWithText("تخطي").assertCountEquals(0)
    }
}
