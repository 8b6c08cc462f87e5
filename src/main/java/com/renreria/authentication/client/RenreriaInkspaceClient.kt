/*
 * A Retrofit interface for the identity service that refreshes and fetches access tokens, fetches
 * a Beijing token, requests a session and registers assets. Paths and query names come from the
 * constants in RenreriaInkspaceClientKt, and every call returns Single<Response<String>>, so
 * callers get the raw body and parse it themselves. Calls that need a signed request pass the
 * bearer sid, a timestamp and a signature together.
 */
package com.renreria.authentication.client

import com.renreria.authentication.models.AccessTokenRequest
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface RenreriaInkspaceClient {

    /**
     * This is the only endpoint under wacomid-iams rather than URL_PATH_RENRERIA_ID.
     */
    @GET("wacomid-iams/refresh-access-token")
    fun refreshAccessToken(@Header("Authorization") bearerOldAccessToken: String): Single<Response<String>>

    /**
     * The sid goes in the Authorization header, while the timestamp and signature travel as query
     * parameters.
     */
    @GET("$URL_PATH_RENRERIA_ID/api/get-access-token")
    fun getAccessToken(@Header("Authorization") bearerSid: String,
                       @Query(URL_QUERY_TIMESTAMP) timestamp: String,
                       @Query(URL_QUERY_SIGNATURE) signature: String): Single<Response<String>>

    /**
     * This overload needs no sid; it posts an AccessTokenRequest as the JSON body, which is shaped
     * by its SerializedName keys.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("$URL_PATH_RENRERIA_ID/auth")
    fun getAccessToken(@Body accessTokenRequest: AccessTokenRequest): Single<Response<String>>

    @GET("$URL_PATH_RENRERIA_ID/api/get-beijing-access-token")
    fun getBeijingToken(@Header("Authorization") bearerSid: String,
                        @Query(URL_QUERY_TIMESTAMP) timestamp: String,
                        @Query(URL_QUERY_SIGNATURE) signature: String): Single<Response<String>>

    /**
     * Takes no credentials, and the session identifier comes back as the raw response body.
     */
    @GET("$URL_PATH_RENRERIA_ID/api/request-session")
    fun getSessionIdentifier(): Single<Response<String>>

    /**
     * Unlike the GET calls, the sid is sent as the "sid" query parameter rather than a header, and
     * the body is passed in as an already built String.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("$URL_PATH_RENRERIA_ID/api/create-asset")
    fun registerAsset(
            @Query(URL_QUERY_SID) bearerSid: String,
            @Query(URL_QUERY_TIMESTAMP) timestamp: String,
            @Query(URL_QUERY_SIGNATURE) signature: String,
            @Body jsonBody: String): Single<Response<String>>

}
