/*
 * A Retrofit interface that calls the activate-stream endpoint for one stream. It passes the
 * caller's Authorization value through unchanged and returns the raw response as a Single.
 */
package com.renreria.authentication.client

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface ActivateStreamClient {
    @GET("api/activate-stream/{stream}")
    fun sendActivateStreamRequest(@Header("Authorization") bearerSid: String,
                                  @Path("stream") appStream: String): Single<Response<String>>
}
