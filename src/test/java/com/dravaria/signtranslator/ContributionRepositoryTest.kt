package com.dravaria.signtranslator

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.data.AppDatabase
import com.dravaria.signtranslator.data.LandmarkSample
import com.dravaria.signtranslator.data.SignLabel
import com.dravaria.signtranslator.sync.SyncOutcome
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The rules that label sync and upload (jobs 5 to 9) rest on, against the stand-in and Room. */
@RunWith(AndroidJUnit4::class)
class ContributionRepositoryTest {
    @get:Rule
    val backend = Backend(contributors = setOf("mona@example.com"), labels = listOf("مرحبا", "شكرا"))

    private val app = ApplicationProvider.getApplicationContext<SignTranslatorApp>()
    private val repository get() = app.appContainer.contributions
    private val dao = AppDatabase.get(app).signDao()

    @Test
    fun labelSyncMatchesByRemoteIdThenTextAndRetiresTheRest() = runBlocking {
        app.appContainer.authRepository.signUp("Mona", "mona@example.com", "secret-pass")
        val local = dao.insertLabel(SignLabel(arabicText = "مرحبا", createdAt = 0))
        val renamed = dao.insertLabel(SignLabel(arabicText = "شكراً", createdAt = 0, remoteId = 2))
        dao.insertLabel(SignLabel(arabicText = "قديم", createdAt = 0, remoteId = 99))

        assertEquals(SyncOutcome.Done, repository.syncLabels())

        // Server labels 1 مرحبا and 2 شكرا: the same rows, no new ones; 99 is no longer listed.
        assertEquals(listOf(renamed to "شكرا", local to "مرحبا"), dao.observeLabelsWithCounts().first().map { it.id to it.arabicText })
        assertEquals(3, dao.observeAllLocalLabelsWithCounts().first().size)
    }

    @Test
    fun uploadMarksAcceptedTakesAndLeavesTheOthersPendingUntilALaterPass() = runBlocking {
        app.appContainer.authRepository.signUp("Mona", "mona@example.com", "secret-pass")
        repository.syncLabels()
        val hello = dao.findLabelByRemoteId(1)!!.id
        val unknown = dao.insertLabel(SignLabel(arabicText = "غير معروف", createdAt = 0, remoteId = 99))
        dao.insertSamples(listOf(sample(hello, session = 1), sample(unknown, session = 2)))

        // The server refuses label 99: that take waits for a later pass, the other is uploaded.
        assertEquals(SyncOutcome.Done, repository.uploadPending())
        assertEquals(listOf("pending"), backend.server.recordingsOf("mona@example.com"))
        assertEquals(listOf(2L), dao.getPendingTakes().map { it.sessionId })

        // Signed out, the server answers 401: the pass stops, as a retry would not help.
        app.appContainer.authRepository.signOut()
        assertEquals(SyncOutcome.Stop, repository.uploadPending())
        assertEquals(listOf(2L), dao.getPendingTakes().map { it.sessionId })

        // Without a connection the pass asks for a retry, and the take stays pending.
        backend.server.stop()
        assertEquals(SyncOutcome.Retry, repository.uploadPending())
        assertEquals(listOf(2L), dao.getPendingTakes().map { it.sessionId })
    }

    private fun sample(labelId: Long, session: Long) =
        LandmarkSample(labelId = labelId, landmarks = FloatArray(135) { 0.5f }, capturedAt = 0, sessionId = session)
}
