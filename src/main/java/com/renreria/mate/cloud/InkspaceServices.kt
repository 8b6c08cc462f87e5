/*
 * Retrofit call that asks the server to export a document as a video.
 */
package com.renreria.mate.cloud

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface InkspaceServices {

    @GET("/api/export/requestvideo")
    fun inkToVideo(
        @Query("payload")
        documentUuid: String
    ): Call<String>

}
