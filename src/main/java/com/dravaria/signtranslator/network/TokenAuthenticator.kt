/*
 * Answers an OkHttp 401 by retrying the request once with a bearer token: if the stored access
 * token already differs from the one sent, that token is reused; otherwise PublicApi refreshes it
 * and SessionStore saves the new pair.
 */
package com.dravaria.signtranslator.network

import com.dravaria.signtranslator.auth.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

private const val AUTHORIZATION = "Authorization"

class TokenAuthenticator(
    private val sessions: SessionStore,
    private val publicApi: () -> PublicApi,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val header = response.request.header(AUTHORIZATION) ?: return null
        val usedToken = header.removePrefix("Bearer ")
        // A prior response means this request is already a retry, so returning null ends the retry
        // loop.
        if (response.priorResponse != null) return null

        // Serialises concurrent 401s so only the first caller refreshes; later callers find a
        // newer stored token.
        synchronized(this) {
            val current = runBlocking { sessions.current() } ?: return null
            if (current.access != usedToken) return withToken(response.request, current.access)

            val refreshed = publicApi().refresh(RefreshRequest(current.refresh)).execute()
            if (refreshed.isSuccessful) {
                val body = refreshed.body() ?: return null
                runBlocking { sessions.updateTokens(body.access, body.refresh) }
                return withToken(response.request, body.access)
            }
            if (refreshed.code() == 401) {
                runBlocking { sessions.clear() }
            }
            return null
        }
    }

    private fun withToken(request: Request, access: String): Request =
        request.newBuilder().header(AUTHORIZATION, "Bearer $access").build()
}
