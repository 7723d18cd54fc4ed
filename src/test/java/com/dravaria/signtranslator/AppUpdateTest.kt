/*
 * Drives the app update flow against the local BackendServer. A release is published with 2 and
 * JSON metadata holding version_name and notes, and the test reads the update dialog, taps install
 * and checks each branch. Rule order matters: Backend starts the server and sets the API property,
 * AppHost readies the network and start-up provider, and only then does the compose rule launch
 * MainActivity, which looks for an update as it starts. The first tap meets the missing install
 * permission, a changed file then fails the download, and the restored file reaches an ACTION_VIEW
 * intent for the installer.
 */
package com.dravaria.signtranslator

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.server.Published
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 13: a newer release on the stand-in server, from the dialog to the installer. */
@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    /**
     * Known text lets the test compare the downloaded copy later and change the served file after
     * its checksum is published.
     */
    private val apk = File.createTempFile("release", ".apk").apply { writeText("version 2 of the app") }

    @get:Rule(order = 0)
    val backend = Backend().apply {
        // Set inside apply, before the order-2 rule launches the activity, so the release is
        // already listed when the app first asks.
        server.release = Published(apk, 2, buildJsonObject { put("version_name", "1.1"); put("notes", "إصلاحات") })
    }

    @get:Rule(order = 1)
    val host = AppHost()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun aNewerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        // Taken once and reused: each nextStartedActivity call takes the next entry off this
        // shadow's queue of started activities.
        val activity = shadowOf(compose.activity)
        compose.waitForText("تحديث متوفر: 1.1")
        compose.waitForText("إصلاحات")
        compose.click("تثبيت")
        // The app may not install packages yet: the system's permission screen opens.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivity.action)
        compose.waitForText("اسمح للتطبيق بتثبيت التحديثات ثم عد إليه.")

        // The file on the server changes after its checksum was published: the download fails.
        apk.writeText("something else")
        // Granting installs and then moving the activity back to RESUMED imitates the user
        // returning from settings; the failure that follows shows the resume alone restarts the
        // download.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("فشل التحديث. حاول مرة أخرى.")

        apk.writeText("version 2 of the app")
        compose.click("تثبيت")
        // The download runs in the background, so the looper is idled until the installer intent
        // is queued.
        compose.waitWithLooper { activity.peekNextStartedActivity() != null }
        val install = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.dravaria.signtranslator.fileprovider", install.data!!.authority)
        // The intent's last path segment is expected to match the file's name under
        // cacheDir/updates.
        val downloaded = File(compose.activity.cacheDir, "updates/" + install.data!!.lastPathSegment)
        assertEquals("version 2 of the app", downloaded.readText())
        // Without this grant the installer could not read the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
