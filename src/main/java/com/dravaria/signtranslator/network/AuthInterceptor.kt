/*
 * Adds the access token from the current stored session to each outgoing OkHttp request as a
 * bearer Authorization header.
 */
package com.dravaria.signtranslator.network

import com.dravaria.signtranslator.auth.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val sessions: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Interceptors run synchronously, so the stored session is read by blocking.
        val access = runBlocking { sessions.current()?.access }
        val request = chain.request().newBuilder().apply {
            // With no session or no access token, the request is sent without the header instead
            // of failing.
            if (access != null) header("Authorization", "Bearer $access")
        }.build()
        return chain.proceed(request)
    }
}
