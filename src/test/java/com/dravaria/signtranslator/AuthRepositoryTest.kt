/*
 * Checks AuthRepository through the app's own AppContainer, without any screen, against a
 * BackendServer whose access tokens expire after 1,000 ms. Each test signs up first, reading
 * tokens straight from sessionStore where needed. Sleeping 1,100 ms lets the access token lapse,
 * so the next authenticated call inside refreshUser has to pass through the refresh path.
 */
package com.dravaria.signtranslator

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravaria.signtranslator.auth.AuthError
import com.dravaria.signtranslator.auth.AuthResult
import com.dravaria.signtranslator.network.ApiClient
import com.dravaria.signtranslator.network.RefreshRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 3's repository against the backend stand-in, whose access tokens live one second. */
@RunWith(AndroidJUnit4::class)
class AuthRepositoryTest {
    @get:Rule
    val backend = Backend(accessTtlMs = 1_000)

    /**
     * Taken from the application object, so the tests read the same sessionStore that the
     * repository writes.
     */
    private val container = ApplicationProvider.getApplicationContext<SignTranslatorApp>().appContainer
    /**
     * A getter, so each use reads the container's current repository.
     */
    private val auth get() = container.authRepository

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() = runBlocking {
        auth.signUp("Mona", "mona@example.com", "secret-pass")
        val before = container.sessionStore.current()!!
        Thread.sleep(1_100)

        auth.refreshUser()

        val after = container.sessionStore.current()!!
        // Both tokens change, so the refresh issued a new refresh token as well as a new access
        // token.
        assertNotEquals(before.access, after.access)
        assertNotEquals(before.refresh, after.refresh)
        assertEquals("mona@example.com", auth.currentUser.first()?.email)
    }

    @Test
    fun revokedRefreshTokenSignsOut() = runBlocking {
        auth.signUp("Mona", "mona@example.com", "secret-pass")
        val refresh = container.sessionStore.current()!!.refresh
        // Logout goes through a separate ApiClient, so the repository is not told that the refresh
        // token was revoked.
        ApiClient(container.sessionStore).publicApi.logout(RefreshRequest(refresh))
        Thread.sleep(1_100)

        auth.refreshUser()

        // The rejected refresh leaves no signed-in user: currentUser's first value is null.
        assertNull(auth.currentUser.first())
    }

    @Test
    fun signUpErrorsFromTheValidatorAndTheServer() = runBlocking {
        assertEquals(AuthResult.Failure(AuthError.InvalidName), auth.signUp(" ", "a@b.co", "secret-pass"))
        // The validator stopped it before any call: the account does not exist.
        assertEquals(AuthResult.Failure(AuthError.WrongCredentials), auth.signIn("a@b.co", "secret-pass"))

        auth.signUp("Mona", "mona@example.com", "secret-pass")
        // An address differing only in case from an existing account counts as taken.
        assertEquals(AuthResult.Failure(AuthError.EmailTaken), auth.signUp("Other", "MONA@example.com", "another-pass"))
    }
}
