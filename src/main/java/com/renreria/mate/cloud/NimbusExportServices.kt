/*
 * Retrofit interface that posts a list of document ids to export/{format} and hands back the raw
 * response body, leaving parsing to the caller.
 */
package com.renreria.mate.cloud

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NimbusExportServices {

    /**
     * [POST] /export/{format}
     * @return [ResponseBody]
     */
    @POST("export/{format}")
    fun exportDocuments(@Path("format") format: String,
                        @Query("locale") locale: String? = null,
                        @Query("provider") provider: String? = null,
                        @Body documentIds: List<String>): Call<ResponseBody>

}
