package com.renreria.mate.numbuscloud.apis

import com.renreria.mate.numbuscloud.DocumentLastModified
import com.renreria.mate.numbuscloud.DocumentThumbnail
import com.renreria.mate.numbuscloud.models.DocumentPreview
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The Nimbus document service: the signed-in account's documents. */
interface NimbusDocumentsApi {

    /** Every document of the account, without content. */
    @GET("documents")
    suspend fun getDocuments(): List<DocumentPreview>

    /** New documents; answers each one's cloud id and version, in the order sent. */
    @POST("documents")
    suspend fun createDocuments(@Body documents: List<DocumentPreview>): List<DocumentPreview>

    /** New content of documents; answers each one's new version, in the order sent. */
    @PUT("documents")
    suspend fun updateDocuments(@Body documents: List<DocumentLastModified>): List<DocumentPreview>

    @PUT("documents/thumbnails")
    suspend fun updateThumbnails(@Body thumbnails: List<DocumentThumbnail>): List<DocumentPreview>

    /** One document with its content and thumbnail. */
    @GET("documents/{documentId}")
    suspend fun getDocument(@Path("documentId") documentId: String): DocumentPreview

    @DELETE("documents/{documentId}")
    suspend fun deleteDocument(@Path("documentId") documentId: String): Response<Void>
}
