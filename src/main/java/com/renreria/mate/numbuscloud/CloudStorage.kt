package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.apis.NimbusDocumentsApi
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.core.NimbusBaseClient

/**
 * The cloud side of sync: the signed-in account's documents on the Nimbus document service,
 * reached through the app's Nimbus HTTP client with the account's access token.
 */
class CloudStorage(private val api: NimbusDocumentsApi) {

    constructor() : this(NimbusBaseClient().createClient("", NimbusDocumentsApi::class.java,
            NimbusAuthenticator.nimbusAccessTokenProvider, null))

    suspend fun getDocumentsList(): CloudResult<List<DocumentPreview>> = call { api.getDocuments() }

    /** Uploads new documents; each result is the cloud copy, with the local id it came from. */
    suspend fun uploadCreatedDocumentDatas(documents: List<DocumentPreview>): List<CloudResult<DocumentPreview>>? =
            callEach(documents.size) { api.createDocuments(documents) }

    suspend fun uploadDocumentLastModified(documents: List<DocumentLastModified>): List<CloudResult<DocumentPreview>>? =
            if (documents.isEmpty()) null else callEach(documents.size) { api.updateDocuments(documents) }

    suspend fun updateDocumentThumbnails(thumbnails: List<DocumentThumbnail>): List<CloudResult<DocumentPreview>>? =
            callEach(thumbnails.size) { api.updateThumbnails(thumbnails) }

    /** Fetches a document's content and thumbnail. */
    suspend fun saveDocumentData(document: DocumentPreview): CloudResult<DocumentMetaDataWithThumbnail> =
            call {
                api.getDocument(document.documentId!!).run {
                    DocumentMetaDataWithThumbnail(localId, documentId, versionNumber, lastModified, data, thumbnail)
                }
            }

    suspend fun deleteDocument(document: DocumentPreview): CloudResult<*> = call {
        val response = api.deleteDocument(document.documentId!!)
        if (!response.isSuccessful) throw retrofit2.HttpException(response)
    }

    private suspend fun <T> call(request: suspend () -> T): CloudResult<T> = try {
        CloudResult.success(request())
    } catch (e: Exception) {
        CloudResult.failure(CloudError.from(e))
    }

    /** One result a document: the answers, or the request's error for each. */
    private suspend fun callEach(count: Int, request: suspend () -> List<DocumentPreview>): List<CloudResult<DocumentPreview>> {
        val result = call(request)
        return result.data?.map { CloudResult.success(it) } ?: List(count) { CloudResult.failure(result.error!!) }
    }
}
