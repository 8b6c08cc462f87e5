package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.result.CloudResult

/**
 * A document's content (base64 of the note's nodes and strokes) and thumbnail (base64 PNG), with
 * the local and cloud ids and version it belongs to.
 */
data class DocumentMetaDataWithThumbnail(
        val localId: String? = null,
        val documentId: String? = null,
        val versionNumber: Int = 0,
        val lastModified: Long = 0,
        val data: String? = null,
        val thumbnail: String? = null
)

/** A changed document's new content, for its cloud copy. */
data class DocumentLastModified(
        val documentId: String,
        val localId: String,
        val lastModified: Long,
        val data: String
)

/** A document's thumbnail (base64 PNG), for its cloud copy. */
data class DocumentThumbnail(val documentId: String, val localId: String, val thumbnail: String)

/** What a local document for a cloud one starts from. */
data class CreateDocumentData(val documentId: String?, val lastModified: Long)

/**
 * A local document's metadata ([doMeta], null when there is no such document) and the cloud
 * document made from it ([previewError]: its preview, or why there is none).
 */
data class DocumentMetaDataResult(
        val doMeta: CloudResult<DocumentMetaDataWithThumbnail>?,
        val previewError: CloudResult<DocumentPreview>
)
