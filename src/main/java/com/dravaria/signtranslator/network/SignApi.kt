/*
 * Retrofit suspend endpoints for labels, model releases, file downloads, recording uploads and
 * summaries, and the current user.
 */
package com.dravaria.signtranslator.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface SignApi {

    @GET("api/v1/labels")
    suspend fun labels(): List<LabelDto>

    /**
     * Wrapped in Response so callers can check the status code themselves.
     */
    @GET("api/v1/model/latest")
    suspend fun latestModel(): Response<ModelReleaseDto>

    /**
     * Takes an absolute URL at call time, and Streaming leaves the body unbuffered.
     */
    @GET
    @Streaming
    suspend fun download(@Url url: String): ResponseBody

    @POST("api/v1/recordings")
    suspend fun uploadRecording(@Body body: RecordingRequest): RecordingResponse

    @GET("api/v1/recordings/summary")
    suspend fun recordingSummary(): RecordingSummary

    @GET("api/v1/me")
    suspend fun me(): UserDto
}
