/*
 * Declares a Retrofit page query against the encyclopedia's api.php and the JSON reply it parses
 * into, with every field nullable so absent parts come back as null.
 */
package com.renreria.mate.cloud.semantic

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** The encyclopedia's page query: extract, thumbnail, original image and full URL per title. */
interface WikipediaApi {
    /**
     * Redirected titles are followed; only the language, the titles and the thumbnail size change
     * per call.
     */
    @GET("api.php?action=query&format=json&prop=extracts|pageimages|info&exintro=1&explaintext=1&piprop=thumbnail|original&inprop=url&redirects=1")
    suspend fun getPages(@Query("uselang") langCode: String, @Query("titles") titles: String, @Query("pithumbsize") thumbSize: Int): Response<WikiResponse>
}

data class WikiResponse(val query: Query?) {
    data class Query(val pages: Map<String, Page>?) {
        data class Page(val title: String?, val extract: String?, val thumbnail: Image?, val original: Image?, val fullurl: String?)
    }

    data class Image(val source: String?)
}
