/*
 * Retrofit endpoints that need no access token: sign-in, sign-up, sign-out, token refresh and the
 * latest app release with its download.
 */
package com.dravaria.signtranslator.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface PublicApi {
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("api/v1/auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("api/v1/auth/logout")
    suspend fun logout(@Body body: RefreshRequest)

    /** Blocking, as TokenAuthenticator runs on OkHttp's thread. */
    @POST("api/v1/auth/refresh")
    fun refresh(@Body body: RefreshRequest): Call<TokensDto>

    /** 204 while no release is published. */
    @GET("api/v1/app/latest")
    suspend fun latestRelease(): Response<AppReleaseDto>

    @GET
    @Streaming
    suspend fun download(@Url url: String): ResponseBody
}
