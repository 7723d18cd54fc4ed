/*
 * Signs up an account that the Backend rule lists as a contributor and waits for the first sync to
 * bring label 1 and for both unique works to finish. It then writes three frames of one session
 * straight into the database and checks the pending count on the account screen. The sync-now
 * button uploads that take, and signing out cancels the periodic work. The rules run in order:
 * server, app host, then the activity on the main dispatcher.
 */
package com.dravaria.signtranslator

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dravaria.signtranslator.data.AppDatabase
import com.dravaria.signtranslator.data.LandmarkSample
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 10: signing in starts the background sync; Sync now runs it at once; signing out stops it. */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    /**
     * The server accepts this email as a contributor and publishes one label.
     */
    @get:Rule(order = 0)
    val backend = Backend(contributors = setOf("mona@example.com"), labels = listOf("مرحبا"))

    @get:Rule(order = 1)
    val host = AppHost()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun syncAfterSignInBringsLabelsAndSyncNowUploadsAPendingTake() {
        val dao = AppDatabase.get(compose.activity).signDao()
        compose.signUp("mona@example.com")
        val work = WorkManager.getInstance(compose.activity)
        // all is true on an empty list, so a name with no work yet also counts as finished.
        fun finished(name: String) = work.getWorkInfosForUniqueWork(name).get().all { it.state.isFinished }
        // Waits for both conditions before the samples are inserted, so the pending take exists
        // only after these works have run.
        compose.waitWithLooper { runBlocking { dao.findLabelByRemoteId(1) } != null && finished("sync_now") && finished("upload_recordings") }

        // A take saved while the background work was not watching it.
        runBlocking {
            val label = dao.findLabelByRemoteId(1)!!.id
            // Three frames of session 5, indexes 0 to 2, each 135 zero floats. Together they count
            // as the one pending take shown next.
            dao.insertSamples(List(3) { LandmarkSample(labelId = label, landmarks = FloatArray(135), capturedAt = 0, sessionId = 5, frameIndex = it) })
        }
        compose.click("الحساب")
        compose.waitForText("مقاطع بانتظار الرفع: 1")
        compose.click("مزامنة الآن")
        // The server then holds exactly one recording for this account.
        compose.waitWithLooper { backend.server.recordingsOf("mona@example.com") == listOf("pending") }
        compose.waitForText("مقاطع بانتظار الرفع: 0")

        // The sign-out text can match more than one node, so the first one is scrolled into view
        // and clicked.
        compose.onAllNodes(hasText("تسجيل الخروج")).onFirst().performScrollTo().performClick()
        compose.waitForText("ليس لديك حساب؟ أنشئ حساباً")
        val periodic = work.getWorkInfosForUniqueWork("sync_periodic").get()
        // The single periodic unique work ends CANCELLED.
        assertEquals(listOf(WorkInfo.State.CANCELLED), periodic.map { it.state })
    }
}
