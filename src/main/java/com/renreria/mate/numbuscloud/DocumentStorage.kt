package com.renreria.mate.numbuscloud

import android.content.Context
import android.util.Base64
import cloud.renreria.com.wacomcloud.manager.CloudManager
import cloud.renreria.com.wacomcloud.manager.CloudTransactionListener
import cloud.renreria.com.wacomcloud.manager.RenreriaCloud
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.RasterCacheUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CompletableFuture

/**
 * The local side of sync: the notes of the app's note store (the cloud manager's library), as
 * documents. It keeps, for the signed-in account, a record of each document it synced: its cloud
 * id, the note's local id, the cloud version and the note's last-modified date at that sync. A note
 * changed after that date is modified; a record whose note is gone was deleted on this device.
 * A document's content is the note's nodes (attributes, tags) with its layers and strokes, as JSON.
 */
class DocumentStorage(private val context: Context, userId: String) {

    private val databaseManager = DatabaseManager.getInstance(context)
    private val cloudManager: CloudManager = RenreriaCloud.getCloudManager(context, false)
    private val records = context.getSharedPreferences("nimbus.documents.$userId", Context.MODE_PRIVATE)
    private val notes: MutableList<Note> = await<List<Note>> { cloudManager.loadLibrary(it) }.orEmpty().toMutableList()

    /** Every note of the store, and every synced document deleted on this device since. */
    fun getLocalDocumentInfos(): List<DocumentSyncInfo> {
        val infos = notes.map { note ->
            val synced = note.nimbusId?.let { record(it) }?.optLong(SYNCED, -1) ?: -1
            DocumentSyncInfo(note.nimbusId, note.nimbusVersion, note.lastModifiedDate > synced, false, note.identifier)
        }
        val present = notes.mapNotNull { it.nimbusId }.toSet()
        return infos + records.all.keys.filter { it !in present }.map { cloudId ->
            val record = record(cloudId)!!
            DocumentSyncInfo(cloudId, record.getInt(VERSION), false, true, record.getString(LOCAL_ID))
        }
    }

    /** A note this account's sync never recorded is left alone when its cloud copy is gone. */
    fun isIgnored(localId: String): Boolean =
            records.all.values.none { JSONObject(it as String).getString(LOCAL_ID) == localId }

    fun getMetaDataForNewCloudDocuments(documents: List<DocumentSyncInfo>): List<DocumentMetaDataResult> =
            documents.map { document ->
                val note = find(document.localId)
                if (note == null) {
                    DocumentMetaDataResult(null, CloudResult.failure(CloudError(CloudError.LOCAL_STORAGE_ERROR)))
                } else {
                    val data = encode(note)
                    val thumbnail = thumbnail(note)
                    DocumentMetaDataResult(
                            CloudResult.success(DocumentMetaDataWithThumbnail(note.identifier, null, 0, note.lastModifiedDate, null, thumbnail)),
                            CloudResult.success(DocumentPreview(null, 0, note.identifier, note.lastModifiedDate, data, thumbnail)))
                }
            }

    /** Gives the uploaded note its cloud id and version. */
    fun updateCloudId(document: DocumentPreview): CloudResult<SyncResult> {
        val note = find(document.localId) ?: return localError()
        note.nimbusId = document.documentId
        note.nimbusVersion = document.versionNumber
        return if (save(note)) CloudResult.success(SyncResult(true)) else localError()
    }

    /**
     * Writes the cloud content into the notes made for new cloud documents; metadata without
     * content (of uploaded notes) has nothing to write.
     */
    fun finishMetaDataForNewCloudDocuments(documents: List<DocumentMetaDataWithThumbnail>): CloudResult<SyncResult> {
        val failed = documents.filter { it.data != null }.count { !updateDocument(it).isSuccess }
        return CloudResult.success(SyncResult(true, failed > 0))
    }

    fun getModifiedCloudDocumentMetaList(documents: List<DocumentSyncInfo>): List<CloudResult<DocumentLastModified>> =
            documents.map { document ->
                val note = find(document.localId)
                if (note == null || document.cloudId == null) localError()
                else CloudResult.success(DocumentLastModified(document.cloudId, note.identifier, note.lastModifiedDate, encode(note)))
            }

    fun getCloudDocumentThumbnailList(documents: List<DocumentSyncInfo>): List<CloudResult<DocumentThumbnail>> =
            documents.map { document ->
                val thumbnail = find(document.localId)?.let { thumbnail(it) }
                if (thumbnail == null || document.cloudId == null) localError()
                else CloudResult.success(DocumentThumbnail(document.cloudId, document.localId!!, thumbnail))
            }

    /** Deletes the notes whose cloud copy is gone, and their records. */
    fun deleteDocuments(documents: List<DocumentSyncInfo>) {
        documents.forEach { document ->
            find(document.localId)?.let { note ->
                if (awaitSuccess<Any> { cloudManager.delete(note, it) }) notes.remove(note)
            }
            document.cloudId?.let { records.edit().remove(it).apply() }
        }
    }

    /** Makes an empty note for each cloud document; its content comes with finishMetaData. */
    fun createDocuments(documents: List<CreateDocumentData>, fromCloud: Boolean): List<DocumentMetaDataResult> =
            documents.map { document ->
                val note = Note(document.lastModified, 0, A4_WIDTH_DP, A4_HEIGHT_DP)
                note.addLayer(Layer(note))
                if (awaitSuccess<Note> { cloudManager.add(note, it) }) {
                    notes.add(note)
                    DocumentMetaDataResult(CloudResult.success(DocumentMetaDataWithThumbnail(note.identifier, document.documentId)),
                            CloudResult.success(DocumentPreview(document.documentId, 0, note.identifier, document.lastModified)))
                } else {
                    DocumentMetaDataResult(null, localError())
                }
            }

    fun updateLocalIdWithCloudId(localId: String?, cloudId: String): CloudResult<SyncResult> {
        val note = find(localId) ?: return localError()
        note.nimbusId = cloudId
        return if (save(note)) CloudResult.success(SyncResult(true)) else localError()
    }

    /** Writes a cloud document's content, version and thumbnail into its note; its tags join the tag list. */
    fun updateDocument(document: DocumentMetaDataWithThumbnail): CloudResult<SyncResult> {
        val note = notes.find { it.nimbusId != null && it.nimbusId == document.documentId } ?: return localError()
        document.data?.let { decode(note, it) }
        note.nimbusVersion = document.versionNumber
        document.thumbnail?.let { RasterCacheUtils.getThumbFile(context, note.identifier).apply { parentFile?.mkdirs() }.writeBytes(Base64.decode(it, Base64.NO_WRAP)) }
        if (!save(note)) return localError()
        ignoreCloudProperty(note.identifier, null)
        return CloudResult.success(SyncResult(true))
    }

    /** The cloud copy was deleted: its record goes. */
    fun deleteCloudDocument(documentId: String) {
        records.edit().remove(documentId).apply()
    }

    /**
     * Records the note as in step with its cloud copy (at [version], when given), so that the
     * cloud id and version written by sync don't count as a change of the note.
     */
    fun ignoreCloudProperty(localId: String?, version: Int?) {
        val note = find(localId) ?: return
        if (version != null && version != note.nimbusVersion) {
            note.nimbusVersion = version
            save(note)
        }
        val cloudId = note.nimbusId ?: return
        records.edit().putString(cloudId, JSONObject().put(LOCAL_ID, note.identifier)
                .put(VERSION, note.nimbusVersion).put(SYNCED, note.lastModifiedDate).toString()).apply()
    }

    private fun record(cloudId: String): JSONObject? = records.getString(cloudId, null)?.let { JSONObject(it) }

    private fun find(localId: String?): Note? = notes.find { it.identifier == localId }

    private fun save(note: Note): Boolean = awaitSuccess<List<Note>> { cloudManager.save(note, it) }

    private fun encode(note: Note): String {
        databaseManager.loadFullNote(note)
        return JSONObject()
                .put(ATTRIBUTES, JSONObject(note.node.attributes))
                .put(TAGS, JSONArray(note.tags))
                .put(PAGE, JSONObject(note.page.node.attributes))
                .put(LAYERS, JSONArray(note.layers.map { layer ->
                    JSONObject().put(ATTRIBUTES, JSONObject(layer.node.attributes))
                            .put(STROKES, JSONArray(layer.strokes.map { Base64.encodeToString(it.data, Base64.NO_WRAP) }))
                }))
                .toString()
    }

    private fun decode(note: Note, data: String) {
        val json = JSONObject(data)
        note.node.setAttributes(json.getJSONObject(ATTRIBUTES).toMap())
        note.node = note.node
        val tags = json.getJSONArray(TAGS)
        note.tags = (0 until tags.length()).map { tags.getString(it) }.toMutableSet()
        note.tags.forEach { databaseManager.tagsHolder.addTag(it) }
        note.page.node.setAttributes(json.getJSONObject(PAGE).toMap())
        note.page.node = note.page.node
        val layers = json.getJSONArray(LAYERS)
        note.layers = (0 until layers.length()).map { i ->
            val layerJson = layers.getJSONObject(i)
            Layer(note).also { layer ->
                layer.node.setAttributes(layerJson.getJSONObject(ATTRIBUTES).toMap())
                layer.node = layer.node
                val strokes = layerJson.getJSONArray(STROKES)
                for (s in 0 until strokes.length()) {
                    layer.addStroke(Stroke(layer).apply { setCloudData(Base64.decode(strokes.getString(s), Base64.NO_WRAP)) })
                }
            }
        }
    }

    /** The note's thumbnail PNG (drawn first when the cache has none), base64. */
    private fun thumbnail(note: Note): String? = runCatching {
        val file = RasterCacheUtils.getThumbFile(context, note.identifier)
        if (!file.exists()) RasterCacheUtils.generateThumbnail(context, databaseManager.loadFullNote(note))
        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }.getOrNull()

    private fun JSONObject.toMap(): Map<String, String> = keys().asSequence().associateWith { getString(it) }

    private fun <T> localError(): CloudResult<T> = CloudResult.failure(CloudError(CloudError.LOCAL_STORAGE_ERROR))

    /** Runs a transaction of the store and waits for its result (null when it failed). */
    private fun <T> await(start: (CloudTransactionListener<T>) -> Unit): T? {
        val done = CompletableFuture<T?>()
        start(CloudTransactionListener { result, success -> done.complete(if (success) result else null) })
        return done.get()
    }

    private fun <T> awaitSuccess(start: (CloudTransactionListener<T>) -> Unit): Boolean {
        val done = CompletableFuture<Boolean>()
        start(CloudTransactionListener { _, success -> done.complete(success) })
        return done.get()
    }

    companion object {
        private const val LOCAL_ID = "localId"
        private const val VERSION = "version"
        private const val SYNCED = "synced"
        private const val ATTRIBUTES = "attributes"
        private const val TAGS = "tags"
        private const val PAGE = "page"
        private const val LAYERS = "layers"
        private const val STROKES = "strokes"
        private const val A4_WIDTH_DP = 864
        private const val A4_HEIGHT_DP = 1188
    }
}

/** After sync wrote a cloud document's id or version into its note: see [DocumentStorage.ignoreCloudProperty]. */
internal fun setIgnoreCloudProperty(document: DocumentPreview, documentStorage: DocumentStorage) =
        documentStorage.ignoreCloudProperty(document.localId, document.versionNumber)

internal fun setIgnoreCloudProperty(document: DocumentSyncInfo, documentStorage: DocumentStorage) =
        documentStorage.ignoreCloudProperty(document.localId, null)
