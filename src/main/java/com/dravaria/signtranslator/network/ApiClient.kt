/*
 * Builds the two Retrofit services on one base URL: publicApi without credentials, and signApi,
 * whose requests carry the stored access token and refresh it on a 401.
 */
package com.dravaria.signtranslator.network

import com.dravaria.signtranslator.auth.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class ApiClient(sessionStore: SessionStore) {
    private val plain = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val publicApi: PublicApi = retrofit(plain).create(PublicApi::class.java)

    val signApi: SignApi = retrofit(
        plain.newBuilder()
            .addInterceptor(AuthInterceptor(sessionStore))
            .authenticator(TokenAuthenticator(sessionStore) { publicApi })
            .build(),
    ).create(SignApi::class.java)

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    companion object {
        internal val json = Json { ignoreUnknownKeys = true }

        /** The backend's address: the system property signtranslator.api, else this machine. */
        val baseUrl: String
            get() = System.getProperty("signtranslator.api") ?: "http://localhost:8080/"
    }
}
