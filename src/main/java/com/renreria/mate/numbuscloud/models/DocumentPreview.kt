package com.renreria.mate.numbuscloud.models

import com.renreria.mate.numbuscloud.CreateDocumentData

/**
 * A cloud document as the document list names it: its cloud id and version, the local id it was
 * uploaded from, when it last changed and, on upload, its content and thumbnail (base64).
 */
data class DocumentPreview(
        val documentId: String? = null,
        val versionNumber: Int = 0,
        val localId: String? = null,
        val lastModified: Long = 0,
        val data: String? = null,
        val thumbnail: String? = null
) {
    fun toCreateData() = CreateDocumentData(documentId, lastModified)
}
