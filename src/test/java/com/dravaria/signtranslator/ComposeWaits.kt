package com.dravaria.signtranslator

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

/** Waits for text that appears after background work (DataStore, network) that the rule does not track. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Camera frames and posted work reach the app only while the main looper runs. */
fun ComposeTestRule.waitWithLooper(condition: () -> Boolean) = waitUntil(20_000) {
    ShadowLooper.idleMainLooper()
    Thread.sleep(50)
    condition()
}

/** Waits for the text, then clicks the first node that shows it as text or content description (an icon's one word). */
fun ComposeTestRule.click(text: String) {
    val shown = hasText(text) or hasContentDescription(text)
    waitUntil(10_000) { onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(shown).onFirst().performClick()
}

/** Skips the walkthrough and signs up a new account from AuthScreen. */
fun ComposeTestRule.signUp(email: String, password: String = "secret-pass") {
    click("تخطي")
    click("ليس لديك حساب؟ أنشئ حساباً")
    for ((label, value) in listOf("الاسم" to "Mona", "البريد الإلكتروني" to email, "كلمة المرور" to password)) {
        onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(value)
    }
    onAllNodes(hasText("إنشاء الحساب")).onFirst().performClick()
    waitForText("الحساب")
}

/**
 * Robolectric creates no content provider of the manifest: this starts the app's start-up provider
 * (WorkManager, process lifecycle) as Android does before the first activity. The host device is
 * online on a validated Wi-Fi network, so that WorkManager's network constraint is met.
 */
class AppHost : ExternalResource() {
    override fun before() {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dravaria.signtranslator.androidx-startup")
    }
}

/** Starts the backend stand-in and points the app's base-URL setting at it. */
class Backend(
    contributors: Set<String> = emptySet(),
    labels: List<String> = emptyList(),
    accessTtlMs: Long = 15 * 60_000L,
) : ExternalResource() {
    val server = com.dravaria.signtranslator.server.BackendServer(contributors, labels, accessTtlMs)

    override fun before() {
        server.start()
        System.setProperty("signtranslator.api", server.baseUrl)
    }

    override fun after() {
        System.clearProperty("signtranslator.api")
        server.stop()
    }
}
