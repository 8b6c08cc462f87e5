/*
 * Reconciles a local document list with the cloud document list, then carries out the uploads,
 * downloads and deletions that follow from it. sync fetches the cloud list and hands it to
 * syncNotes, which sorts every local document into action lists by its cloudId, its version and
 * its modified or deleted flags. syncNotes then runs six action steps in a fixed order and stops
 * at the first step that returns a failure. Most steps work in batches of BATCH_SIZE and run cloud
 * calls concurrently with async inside coroutineScope. isSyncing is the one piece of shared state:
 * sync sets it on entry and clears it on every exit.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The [CloudSynchronizationService] class handles the actual syncing.
 */
class CloudSynchronizationService
/**
 * Every remote call goes through cloudStorage, while every local change goes through the
 * DocumentStorage that is passed into each call.
 */
internal constructor(val cloudStorage: CloudStorage) {

    // Callers can read this flag, but only this class can change it: sync sets it on entry and
    // clears it on exit, and cancelSync clears it.
    var isSyncing = false
        private set

    // Only resets the flag. A sync that is already running carries on until it returns, and it
    // clears the flag itself at that point.
    fun cancelSync() {
        isSyncing = false
    }

    suspend fun sync(
            localDocumentInfos: List<DocumentSyncInfo>,
            doumentStorage: DocumentStorage
    ): CloudResult<SyncResult> {
        // Set before the network call, so callers see a sync in progress while the cloud list is
        // being fetched.
        isSyncing = true

        val cloudDocuments = cloudStorage.getDocumentsList()
        // If the cloud list cannot be fetched, nothing local is touched, and the error is wrapped
        // in CloudSyncError with false as its second argument.
        if (!cloudDocuments.isSuccess) {
            isSyncing = false
            return CloudResult.failure(CloudError.CloudSyncError(cloudDocuments.error, false))
        }

        // A successful result with null data takes the elvis branch and returns an empty
        // SyncResult, with both flags false.
        return cloudDocuments.data?.let {
            try {
                syncNotes(localDocumentInfos, it, doumentStorage)
            } catch (e: Exception) {
                // Rethrowing CancellationException lets coroutine cancellation propagate. Every
                // other exception becomes a CloudSyncError result, including the
                // IllegalArgumentException thrown by requireNotNull.
                if (e is CancellationException) throw e
                CloudResult.failure<SyncResult>(CloudError.CloudSyncError(CloudError.from(e), false))
            } finally {
                // Runs on success, on a failure result and on a thrown exception alike, so
                // isSyncing never stays true after sync ends.
                isSyncing = false
            }
        } ?: CloudResult.success(SyncResult()).also { isSyncing = false }
    }

    // Compares each local document with its cloud counterpart to pick an action. For example, take
    // a local document with cloudId "a" and version 3 that is modified, while cloud document "a"
    // has version 4. It goes to localNewList, and "a" stays in nimbusDocumentsById, so both copies
    // end up existing as separate documents.
    internal suspend fun syncNotes(
            localDocumentInfos: List<DocumentSyncInfo>,
            cloudDocuments: List<DocumentPreview>,
            documentStorage: DocumentStorage
    ): CloudResult<SyncResult> {

        // Local documents whose cloud version matches but which were edited locally; they are
        // uploaded as changes to the existing cloud document.
        val localUpdatedList = ArrayList<DocumentSyncInfo>()
        // A list of docs to upload as new cloud documents
        val localNewList = ArrayList<DocumentSyncInfo>()
        // A list of local docs whose cloud copy no longer exists
        val localDeletedList = ArrayList<DocumentSyncInfo>()
        // Cloud documents with a different version whose local copy is neither modified nor
        // deleted; the cloud content is written over the local copy.
        val nimbusUpdatedList = ArrayList<DocumentPreview>()
        // A list of cloud docs that are marked as deleted on local but not on cloud
        val nimbusDeletedList = ArrayList<DocumentPreview>()

        // associateBy keeps the last entry for a duplicate id. A cloud document without an id
        // makes requireNotNull throw, and sync catches that.
        val cloudDocumentsById = cloudDocuments.associateBy {
            requireNotNull(it.documentId)
        }
        // Cloud docs left in here after the loop are downloaded as new documents
        val nimbusDocumentsById = cloudDocumentsById.toMutableMap()

        localDocumentInfos.forEach { local ->

            val localCloudId = local.cloudId
            if (localCloudId != null) {

                // Removing the entry marks the cloud document as matched, so it is not downloaded
                // as new. Some branches below put it back.
                nimbusDocumentsById.remove(localCloudId)
                val cloudDocument = cloudDocumentsById[localCloudId]

                if (cloudDocument != null) {
                    // If document is the same on cloud and local, check if it needs to be updated:
                    if (local.version != cloudDocument.versionNumber) {
                        // A local document that is both modified and deleted takes the isModified
                        // branch, because when checks its conditions in order.
                        when {
                            // local is modified -> cloud is newer
                            local.isModified -> {
                                // Put it back on nimbus list so we can recover in the future,
                                // basically this is handling a conflict here.
                                nimbusDocumentsById[localCloudId] = cloudDocument
                                // Conflict: the local edits are uploaded as a new cloud document,
                                // and the cloud version is also downloaded as a new local
                                // document.
                                localNewList.add(local)
                            }
                            // marked for deletion -> keep on cloud
                            local.isDeleted -> nimbusDocumentsById[localCloudId] = cloudDocument
                            else -> nimbusUpdatedList.add(cloudDocument)
                        }
                    } else {
                        // When the versions match and the local copy is neither modified nor
                        // deleted, no action is taken.
                        when {
                            // cloud is the same, local is modified -> local is newer
                            local.isModified -> localUpdatedList.add(local)
                            local.isDeleted -> nimbusDeletedList.add(cloudDocument)
                        }
                    }
                } else if (local.isModified) {
                    // The cloud copy is gone but there are local edits, so the document is
                    // uploaded again as a new one.
                    localNewList.add(local)
                } else {
                    // The cloud copy is gone and there are no local edits, so the local document
                    // is removed, unless it is ignored.
                    localDeletedList.add(local)
                }
            } else {
                // Doesn't have cloud revision yet, so we will upload to cloud
                localNewList.add(local)
            }
        }

        // Finally start to execute the actions:

        val results = ArrayList<SyncResult>()

        // Upload steps run before local deletions and downloads. A failing step returns at once
        // and skips the later steps, but the effects of earlier steps stay in place.
        uploadNewDocuments(localNewList, documentStorage).also { localNewListResult ->
            if (localNewListResult.isSuccess) {
                results.add(requireNotNull(localNewListResult.data))
            } else {
                return localNewListResult
            }
        }

        uploadUpdatedDocuments(localUpdatedList, documentStorage).also { localUpdatedListResult ->
            if (localUpdatedListResult.isSuccess) {
                results.add(requireNotNull(localUpdatedListResult.data))
            } else {
                return localUpdatedListResult
            }
        }

        // apply the updated list of deleted docs, skipping the ones being ignored
        deleteLocalDocs(localDeletedList.filter {
            // requireNotNull throws for a document without a localId; sync catches the exception
            // and turns it into a failure result.
            !documentStorage.isIgnored(requireNotNull(it.localId))
        }, documentStorage).also { deleteLocalDocsResult ->
            if (deleteLocalDocsResult.isSuccess) {
                results.add(requireNotNull(deleteLocalDocsResult.data))
            } else {
                return deleteLocalDocsResult
            }
        }

        // The remaining entries are cloud documents that no local document referenced, plus the
        // conflict and locally deleted entries that were put back in the loop.
        downloadNewCloudDocuments(nimbusDocumentsById.values, documentStorage)
                .also { importNimbusDocsResult ->
                    if (importNimbusDocsResult.isSuccess) {
                        results.add(requireNotNull(importNimbusDocsResult.data))
                    } else {
                        return importNimbusDocsResult
                    }
                }

        // The full local list is passed so that each downloaded document can be matched to its
        // local record by cloud id.
        downloadUpdatedCloudDocuments(nimbusUpdatedList, localDocumentInfos, documentStorage).also { updateFilesResult ->
            if (updateFilesResult.isSuccess) {
                results.add(requireNotNull(updateFilesResult.data))
            } else {
                return updateFilesResult
            }
        }

        deleteCloudDocuments(nimbusDeletedList, documentStorage).also { nimbusDeletedListResult ->
            if (nimbusDeletedListResult.isSuccess) {
                results.add(requireNotNull(nimbusDeletedListResult.data))
            } else {
                return nimbusDeletedListResult
            }
        }

        // Every step reports hasContentChanges as true, even when its list is empty, so any sync
        // that reaches this line reports content changes. For example, step results (true, false),
        // (true, false) and (true, true) combine to SyncResult(true, true).
        return CloudResult.success(SyncResult(
                results.any { it.hasContentChanges },
                results.any { it.hasNonFatalErrors }
        ))
    }

    // For each batch, this gathers metadata and preview data, uploads the previews, writes the
    // returned cloud ids back concurrently, then finishes the metadata. A failed upload or a
    // failed id write aborts the whole step. Missing metadata only counts as a non-fatal error.
    internal suspend fun uploadNewDocuments(localDocs: List<DocumentSyncInfo>,
                                            documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {

        var hasNonFatalErrors = false
        // chunked splits 45 documents into batches of 20, 20 and 5.
        localDocs.chunked(BATCH_SIZE).forEach { localDocsBatch ->
            val nimbusDocuments = mutableListOf<DocumentPreview>()
            val metaDataResults = documentStorage.getMetaDataForNewCloudDocuments(localDocsBatch)
            val metaDataList = mutableListOf<DocumentMetaDataWithThumbnail>()

            metaDataResults.forEach { metaDataResult ->
                val metaData = metaDataResult.doMeta?.data
                if (metaData != null) {
                    metaDataList.add(metaData)
                } else {
                    hasNonFatalErrors = true
                }

                // Preview data is collected separately from metadata, so a document can be
                // uploaded even when its metadata was missing.
                metaDataResult.previewError.data?.let { previewData ->
                    nimbusDocuments.add(previewData)
                }
            }

            if (nimbusDocuments.isNotEmpty()) {
                // A null result means no id jobs start, and the batch goes straight on to
                // finishing its metadata.
                val uploadResults = cloudStorage.uploadCreatedDocumentDatas(nimbusDocuments)

                val idJobs = mutableListOf<Deferred<CloudResult<SyncResult>>>()
                uploadResults?.forEach { uploadResult ->
                    idJobs.add(async {
                        if (uploadResult.isSuccess) {
                            val cloudDocument = uploadResult.data!!
                            // The search covers all of localDocs, not only the current batch.
                            val localDocument = localDocs.find {
                                it.localId == cloudDocument.localId
                            }
                            // If this same cloud id is already stored, it is left as is instead
                            // of being written again.
                            if (localDocument?.cloudId == cloudDocument.documentId) {
                                // It is already migrated. Move on
                                CloudResult.success(SyncResult())
                            } else {
                                val applyResult = documentStorage.updateCloudId(cloudDocument)
                                if (applyResult.isSuccess) {
                                    // The ignore property is set only after the cloud id has been
                                    // stored, and its outcome does not change applyResult.
                                    setIgnoreCloudProperty(cloudDocument, documentStorage)
                                }
                                applyResult
                            }
                        } else {
                            CloudResult.failure(uploadResult.error!!)
                        }
                    })
                }
                // awaitAll waits for every job. The first failure in list order then leaves the
                // whole function, which skips the metadata finish for this batch and all later
                // batches.
                val uploadedIds = idJobs.awaitAll()
                uploadedIds.forEach { idResult ->
                    if (idResult.isSuccess) {
                        hasNonFatalErrors = hasNonFatalErrors || idResult.data!!.hasNonFatalErrors
                    } else {
                        return@coroutineScope idResult
                    }
                }
            }
            // Runs after the id write-back, and only for entries whose metadata was loaded. A
            // failure here is only marked as non-fatal.
            if (metaDataList.isNotEmpty()) {
                val result =
                        documentStorage.finishMetaDataForNewCloudDocuments(metaDataList)
                if (result.isSuccess) {
                    result.data?.let {
                        hasNonFatalErrors = hasNonFatalErrors || it.hasNonFatalErrors
                    }
                } else {
                    hasNonFatalErrors = true
                }
            }
        }
        return@coroutineScope CloudResult.success(SyncResult(true, hasNonFatalErrors))
    }

    // For each batch, this uploads the content of locally modified documents, then uploads their
    // thumbnails. Failures while reading local data only set the non-fatal flag, but any failed
    // cloud upload aborts the whole step.
    internal suspend fun uploadUpdatedDocuments(localDocs: List<DocumentSyncInfo>,
                                                documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {

        var hasNonFatalErrors = false

        localDocs.chunked(BATCH_SIZE).forEach { localDocsBatch ->
            // Get modified ones
            val documentLastModifiedList = mutableListOf<DocumentLastModified>()
            // Entries whose local data cannot be read are left out of the upload and only counted
            // as non-fatal.
            val getModifiedResults = documentStorage.getModifiedCloudDocumentMetaList(localDocsBatch)
            getModifiedResults.forEach { metaDataResult ->
                if (metaDataResult.isSuccess) {
                    documentLastModifiedList.add(metaDataResult.data!!)
                } else {
                    hasNonFatalErrors = true
                }
            }

            // Upload to Nimbus
            val uploadResults = cloudStorage.uploadDocumentLastModified(documentLastModifiedList)
            // A null result skips the ignore-property step but still goes on to thumbnails.
            if (uploadResults != null) {
                uploadResults.forEach { uploadResult ->
                    if (uploadResult.isSuccess) {
                        val cloudDocument = uploadResult.data!!
                        setIgnoreCloudProperty(cloudDocument, documentStorage)
                    } else {
                        // Ignore properties already set for earlier entries in this batch stay in
                        // place when this aborts.
                        return@coroutineScope CloudResult.failure<SyncResult>(uploadResult.error!!)
                    }
                }
            }

            // Update thumbnails
            val docsThatNeedThumbnails = mutableListOf<DocumentThumbnail>()
            // Thumbnails are read separately from content, so a document can upload its content
            // even if its thumbnail fails, and the other way round.
            val metaDataThumbnailResults = documentStorage.getCloudDocumentThumbnailList(localDocsBatch)
            metaDataThumbnailResults.forEach { metaDataThumbnailResult ->
                if (metaDataThumbnailResult.isSuccess) {
                    docsThatNeedThumbnails.add(metaDataThumbnailResult.data!!)
                } else {
                    hasNonFatalErrors = true
                }
            }
            if (docsThatNeedThumbnails.isNotEmpty()) {
                val updateThumbnailResults = cloudStorage.updateDocumentThumbnails(docsThatNeedThumbnails)
                updateThumbnailResults?.forEach { updateThumbnailResult ->
                    if (updateThumbnailResult.isSuccess) {
                        val cloudDocument = updateThumbnailResult.data!!
                        setIgnoreCloudProperty(cloudDocument, documentStorage)
                    } else {
                        return@coroutineScope CloudResult.failure<SyncResult>(updateThumbnailResult.error!!)
                    }
                }
            }
        }
        return@coroutineScope CloudResult.success(SyncResult(true, hasNonFatalErrors))
    }

    // The outcome of deleteDocuments is not inspected, so this step always reports success with
    // content changes.
    internal suspend fun deleteLocalDocs(localDocsToDelete: List<DocumentSyncInfo>,
                                         documentStorage: DocumentStorage
    ): CloudResult<SyncResult> {
        documentStorage.deleteDocuments(localDocsToDelete)
        return CloudResult.success(SyncResult(true))
    }

    // For each batch, this starts every cloud download concurrently while it creates the local
    // documents from the previews, then links local ids to cloud ids and finishes the metadata
    // once all of that is done.
    internal suspend fun downloadNewCloudDocuments(nimbusDocs: Collection<DocumentPreview>,
                                                   documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {
        var hasNonFatalErrors = false
        nimbusDocs.chunked(BATCH_SIZE).forEach { nimbusDocsBatch ->
            val localCreateDataList = mutableListOf<CreateDocumentData>()
            val saveJobs = mutableListOf<Deferred<CloudResult<DocumentMetaDataWithThumbnail>>>()
            nimbusDocsBatch.forEach { documentPreview ->
                localCreateDataList.add(documentPreview.toCreateData())
                saveJobs.add(async {
                    return@async cloudStorage.saveDocumentData(documentPreview)
                })
            }

            // The results are matched to the batch by position, so the nth result is linked to the
            // nth preview.
            val newIds = documentStorage.createDocuments(localCreateDataList, true)

            val updateLocalIdWithNimbusIdJobs = mutableListOf<Deferred<CloudResult<SyncResult>>>()
            newIds.forEachIndexed { index, result ->
                result.doMeta?.data?.let {
                    updateLocalIdWithNimbusIdJobs.add(async {
                        return@async documentStorage.updateLocalIdWithCloudId(it.localId, nimbusDocsBatch.elementAt(index).documentId!!)
                    })
                }
            }

            val metaDataLastList = mutableListOf<DocumentMetaDataWithThumbnail>()
            // A failed download is only counted as non-fatal; its local document has already been
            // created.
            val doMetaDoneList = saveJobs.awaitAll()
            doMetaDoneList.forEach { doMetaDone ->
                if (doMetaDone.isSuccess) {
                    metaDataLastList.add(doMetaDone.data!!)
                } else {
                    hasNonFatalErrors = true
                }
            }

            // Wait until we update all the localIds with cloudIds
            updateLocalIdWithNimbusIdJobs.forEach {
                // The outcomes are not checked, but waiting here makes sure the ids are linked
                // before the metadata is finished.
                it.await()
            }

            if (metaDataLastList.isNotEmpty()) {
                val result = documentStorage.finishMetaDataForNewCloudDocuments(metaDataLastList)
                if (result.isSuccess) {
                    result.data?.let {
                        hasNonFatalErrors = hasNonFatalErrors || it.hasNonFatalErrors
                    }
                } else {
                    hasNonFatalErrors = true
                }
            }
        }
        return@coroutineScope CloudResult.success(SyncResult(true, hasNonFatalErrors))
    }

    // Not batched: one concurrent job starts for each cloud document. Each job downloads the
    // content, updates the local document and then sets the ignore property on the matching local
    // record.
    internal suspend fun downloadUpdatedCloudDocuments(nimbusDocsToDownload: List<DocumentPreview>,
                                                       localDocumentInfos: List<DocumentSyncInfo>,
                                                       documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {
        val saveUpdatedJobs = mutableListOf<Deferred<CloudResult<SyncResult>>>()
        nimbusDocsToDownload.forEach { documentPreview ->
            saveUpdatedJobs.add(async {
                val result = cloudStorage.saveDocumentData(documentPreview)
                if (result.isSuccess) {
                    val metaDataLast = result.data!!
                    // This result shadows the download result and is the one the job returns.
                    val result = documentStorage.updateDocument(metaDataLast)
                    if (result.isSuccess) {
                        // Set ignore cloud property on updated
                        val currentLocalDocument = localDocumentInfos.find {
                            it.cloudId == documentPreview.documentId
                        }
                        // Runs only after a successful local update. The local record is found by
                        // cloud id in the full local list.
                        setIgnoreCloudProperty(currentLocalDocument!!, documentStorage)
                    }
                    return@async result
                } else {
                    return@async CloudResult.failure(result.error!!)
                }
            })
        }
        val updateResults = saveUpdatedJobs.awaitAll()
        var hasNonFatalErrors = false
        updateResults.forEach { updateResult ->
            if (updateResult.isSuccess) {
                hasNonFatalErrors = hasNonFatalErrors || (updateResult.data?.hasNonFatalErrors ?: false)
            } else {
                // All jobs have already finished at this point; the first failure in list order is
                // returned.
                return@coroutineScope updateResult
            }
        }
        return@coroutineScope CloudResult.success(SyncResult(true, hasNonFatalErrors))
    }

    // For each batch, this deletes the cloud documents concurrently, then removes the local cloud
    // record only for the deletions that succeeded. A failed deletion only counts as non-fatal.
    internal suspend fun deleteCloudDocuments(nimbusDocsToDelete: List<DocumentPreview>,
                                              documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {
        var hasNonFatalErrors = false
        nimbusDocsToDelete.chunked(BATCH_SIZE).forEach { nimbusDocsBatch ->
            val deleteJobs = mutableListOf<Deferred<Boolean>>()
            nimbusDocsBatch.forEach { documentPreview ->
                deleteJobs.add(async {
                    val result = cloudStorage.deleteDocument(documentPreview)
                    result.isSuccess
                })
            }
            deleteJobs.forEachIndexed { index, deleteJob ->
                if (deleteJob.await()) {
                    // The job at position index was created for nimbusDocsBatch[index], so results
                    // line up with documents.
                    documentStorage.deleteCloudDocument(nimbusDocsBatch[index].documentId!!)
                } else {
                    hasNonFatalErrors = true
                }
            }
        }
        return@coroutineScope CloudResult.success(SyncResult(true, hasNonFatalErrors))
    }

    // Both flags default to false. Steps that did nothing, or that hit a missing list in sync, use
    // this empty form.
    data class SyncResult(val hasContentChanges: Boolean = false, val hasNonFatalErrors: Boolean = false)

    companion object {
        /**
         * Limits how many documents one cloud or storage call and one round of concurrent jobs
         * handle.
         */
        private const val BATCH_SIZE = 20
    }
}
