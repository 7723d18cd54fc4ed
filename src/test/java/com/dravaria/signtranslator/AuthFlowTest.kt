/*
 * Walks sign-up, the Account tab, sign-out, a rejected password and a successful sign-in through
 * MainActivity's screens, against a fresh BackendServer. Rule order matters: the server and its
 * API property exist before AppHost starts the app's start-up provider, and both exist before the
 * compose rule launches the activity. Text fields are found by their label combined with a
 * set-text action, so the same words shown as plain text or button text are not matched.
 */
package com.dravaria.signtranslator

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Jobs 3 and 12 from AuthScreen and the Account tab against the backend stand-in: sign up, the
 * Account tab filled from the server, sign out, a wrong password's message, then sign in.
 */
@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val host = AppHost()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Replacement, not input, so the correct password typed after the wrong one overwrites it
     * instead of being appended.
     */
    private fun type(label: String, value: String) =
        compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(value)

    @Test
    fun signUpAccountSignOutAndSignIn() {
        // The walkthrough appears only after background work that the compose rule does not track,
        // hence the wait before clicking.
        compose.waitForText("تخطي")
        compose.onNodeWithText("تخطي").performClick()
        compose.waitForText("ليس لديك حساب؟ أنشئ حساباً")
        compose.onNodeWithText("ليس لديك حساب؟ أنشئ حساباً").performClick()
        type("الاسم", "Mona")
        // Mixed case on purpose: the Account tab is later expected to show the address in lower
        // case.
        type("البريد الإلكتروني", "Mona@Example.com")
        type("كلمة المرور", "secret-pass")
        compose.onNodeWithText("إنشاء الحساب").performClick()

        compose.waitForText("الحساب")
        compose.onNodeWithText("الحساب").performClick()
        compose.waitForText("mona@example.com")
        // A new account starts with zero in each of the three review counts.
        compose.waitForText("قيد المراجعة: 0 · مقبولة: 0 · مرفوضة: 0")
        // Not a contributor: no Collect tab.
        compose.onAllNodes(hasText("جمع")).assertCountEquals(0)
        // Scrolled into view first, as the button can lie below the visible part of the tab.
        compose.onNodeWithText("تسجيل الخروج").performScrollTo().performClick()

        compose.waitForText("ليس لديك حساب؟ أنشئ حساباً")
        type("البريد الإلكتروني", "mona@example.com")
        type("كلمة المرور", "wrong-pass")
        compose.onNodeWithText("دخول").performClick()
        compose.waitForText("البريد الإلكتروني أو كلمة المرور غير صحيحة.")

        type("كلمة المرور", "secret-pass")
        compose.onNodeWithText("دخول").performClick()
        compose.waitForText("الحساب")
        // Both tab texts shown again confirm the main screen is back after the second sign-in.
        compose.waitForText("ترجمة")
    }
}
