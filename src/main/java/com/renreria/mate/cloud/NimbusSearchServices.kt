/*
 * Retrofit interface for two search calls: a paged plain-text query that returns one result
 * object, and a post of document ids that returns cached text for each document.
 */
package com.renreria.mate.cloud

import com.renreria.mate.cloud.model.NimbusInkToTextCachingResult
import com.renreria.mate.cloud.model.NimbusSearchResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NimbusSearchServices {

    /**
     * [GET] /plain-text
     * @return [NimbusSearchResult]
     */
    @GET("plain-text")
    fun searchPlainText(@Query("query") query: String,
                        @Query("take") take: Int? = 100,
                        @Query("page") page: Int? = 1,
                        @Query("applicationName") applicationName: String? = null): Call<NimbusSearchResult>

    /**
     * [POST] /document-text-contents
     * @return [List<NimbusInkToTextCachingResult>]
     */
    @POST("document-text-contents")
    fun inkToTextCaching(@Body documentIds: List<String>): Call<List<NimbusInkToTextCachingResult>>

}
