package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves document rows and their metadata between the base and conflict tables, and keeps the
 * server-id to local-id mapping in document_ids.
 */
public class DocumentDao {

    /**
     * Copies a document and its metadata from the base document table to the conflict table,
     * unless the document is already present in the conflict table.
     * Returns true, or throws if copying fails.
     */
    public synchronized boolean copyDocumentFromBaseToConflict(InkSpaceSyncDBHelper syncDBHelper, int documentId) throws CloudError {
        // Presence check, so that a second call keeps the snapshot taken by the first instead of
        // overwriting it with newer base values.
        Cursor cursor = syncDBHelper.getDB().query("document_conflict", new String[]{"COUNT (*)"},
                "local_id = ?", new String[]{String.valueOf(documentId)},
                null, null, null);

        boolean isDocumentPresentInConflictTable = false;
        // An empty cursor counts as "not present", so the copy goes ahead.
        if (cursor.moveToFirst()) {
            isDocumentPresentInConflictTable = cursor.getInt(0) != 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);
        InkLog.i("InkSpace-DocumentDao", "Is Document Present In Conflict Table : " + isDocumentPresentInConflictTable);
        // When the row already exists nothing is written, yet the method still returns true.
        if (!isDocumentPresentInConflictTable) {

            DocumentEntity documentEntity ;
            try {
                documentEntity = getBaseDocument(documentId, syncDBHelper);
            } catch (CloudError cloudError) {
                throw cloudError;
            }

            // A CloudError is rethrown unchanged; any other exception is logged and turned into
            // INTERNAL_ERROR.
            try {
                ContentValues anotherDocumentValues = new ContentValues();
                anotherDocumentValues.put("local_id", documentEntity.getLocalId());
                anotherDocumentValues.put("server_id", documentEntity.getServerId());
                anotherDocumentValues.put("user_id", documentEntity.getUserId());
                anotherDocumentValues.put("version", documentEntity.getVersion());
                anotherDocumentValues.put("document_type", documentEntity.getDocumentType());
                anotherDocumentValues.put("name", documentEntity.getDocumentName());
                anotherDocumentValues.put("edit_status", documentEntity.getEditStatus());
                anotherDocumentValues.put("delete_status", documentEntity.getDeleteStatus());
                anotherDocumentValues.put("sync_status", documentEntity.getSyncStatus());
                anotherDocumentValues.put("conflict_status", documentEntity.getConflictStatus());
                anotherDocumentValues.put("upload_status", documentEntity.getUploadStatus());
                anotherDocumentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
                anotherDocumentValues.put("preview_image_path", documentEntity.getPreviewImagePath());
                anotherDocumentValues.put("file_size", documentEntity.getFileSize());
                anotherDocumentValues.put("file_path", documentEntity.getFilePath());
                anotherDocumentValues.put("last_sync_date", documentEntity.getLastSyncDate());

                anotherDocumentValues.put("created_date", documentEntity.getCreatedDate());
                anotherDocumentValues.put("last_modified_date", documentEntity.getModifiedDate());
                anotherDocumentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());
                anotherDocumentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());

                anotherDocumentValues.put("page_id", documentEntity.getPageId());
                anotherDocumentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());
                anotherDocumentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                anotherDocumentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                anotherDocumentValues.put("resolve_conflict", documentEntity.getResolveConflict());
                anotherDocumentValues.put("local_edit_date", documentEntity.getLocalEditDate());
                anotherDocumentValues.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
                anotherDocumentValues.put("local_child_edit_date", documentEntity.getLocalChildEditDate());

                // SQLiteDatabase.insert returns -1 on failure, so any non-positive row id is
                // treated as a failed copy.
                int rowId = (int) syncDBHelper.getDB().insert("document_conflict", "", anotherDocumentValues);


                if (rowId <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to copy a document from base table to main table");
                    throw CloudError.INTERNAL_ERROR;
                } else {

                    InkLog.i("InkSpace-DocumentDao", "Successfully copied a document from base table to conflict table , document of type = " +
                            documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");


                    // Metadata is copied only after the document row is in, and it is keyed by the
                    // documentId argument.
                    List<MetaDataEntity> metaDataList = getMetaDataListBase(documentId, syncDBHelper);
                    for (MetaDataEntity metaDataEntity: metaDataList) {
                        ContentValues metaDataContentValues = new ContentValues();
                        metaDataContentValues.put("document_id", documentId);
                        metaDataContentValues.put("property", metaDataEntity.getProperty());
                        metaDataContentValues.put("value", metaDataEntity.getValue());

                        // If one metadata insert fails, the document row and earlier metadata rows
                        // stay written, because this method opens no transaction.
                        if(syncDBHelper.getDB().insert("document_property_conflict", "", metaDataContentValues) < 0) {
                            InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + documentId + " [" + metaDataContentValues.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
            } catch (CloudError cloudError) {
                throw cloudError;

            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }

        }
        return true;
    }



    /**
     * Copies a document, its metadata and its pages from the conflict table to the base document table.
     * If the conflicted document is marked as deleted, its references are removed from both tables instead.
     * Throws if copying fails.
     */
    public void copyDocumentFromConflictToBaseTable(InkSpaceSyncDBHelper syncDBHelper, int documentId) throws CloudError {

        // Called outside the try, so a CloudError from this lookup reaches the caller without
        // being wrapped.
        DocumentEntity documentEntity = getConflictedDocument(documentId);
        try {
            // A delete status of 1 means the conflict copy is a deletion: both tables lose the
            // document instead of the base being overwritten.
            if (documentEntity.getDeleteStatus() == 1) {
                int deletedRecordCount = deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deletedRecordCount + " records from DOCUMENT_CONFLICT table.");


                deletedRecordCount = deleteBaseDocumentReferences(syncDBHelper, documentEntity.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deletedRecordCount + " records from DOCUMENT_BASE table.");

            } else {
                ContentValues anotherDocumentValues = new ContentValues();
                anotherDocumentValues.put("local_id", documentEntity.getLocalId());
                anotherDocumentValues.put("server_id", documentEntity.getServerId());
                anotherDocumentValues.put("user_id", documentEntity.getUserId());
                anotherDocumentValues.put("version", documentEntity.getVersion());
                anotherDocumentValues.put("document_type", documentEntity.getDocumentType());

                // document name should only be updated with a value that is neither null nor empty.
                if (documentEntity.getDocumentName() != null && documentEntity.getDocumentName().length() > 0) {
                    anotherDocumentValues.put("name", documentEntity.getDocumentName());
                }

                //If any of the child entity edit status is set to PENDING then the edit status of document should also be set to PENDING
                if (documentEntity.getEditStatus() == 0 &&
                        documentEntity.getDocumentPropertyEditStatus() == 0 &&
                        documentEntity.getDocumentChildEditStatus() == 0 &&
                        documentEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {

                    // 0 only when the document, its properties and its children are all unedited
                    // and the sync status is SYNCED; otherwise 1, so the document is picked up
                    // again.
                    anotherDocumentValues.put("edit_status", (short) 0);
                } else {
                    anotherDocumentValues.put("edit_status", (short) 1);
                }

                anotherDocumentValues.put("delete_status", documentEntity.getDeleteStatus());
                anotherDocumentValues.put("sync_status", documentEntity.getSyncStatus());
                anotherDocumentValues.put("conflict_status", documentEntity.getConflictStatus());
                anotherDocumentValues.put("upload_status", documentEntity.getUploadStatus());
                anotherDocumentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
                anotherDocumentValues.put("preview_image_path", documentEntity.getPreviewImagePath());
                anotherDocumentValues.put("file_size", documentEntity.getFileSize());
                anotherDocumentValues.put("file_path", documentEntity.getFilePath());
                anotherDocumentValues.put("last_sync_date", documentEntity.getLastSyncDate());

                anotherDocumentValues.put("created_date", documentEntity.getCreatedDate());
                anotherDocumentValues.put("last_modified_date", documentEntity.getModifiedDate());
                anotherDocumentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());
                anotherDocumentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());

                anotherDocumentValues.put("page_id", documentEntity.getPageId());
                anotherDocumentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());
                anotherDocumentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                anotherDocumentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());

                // The local edit dates are stamped with the current time rather than copied from
                // the conflict row. The three calls may differ by a millisecond.
                anotherDocumentValues.put("local_edit_date", System.currentTimeMillis());
                anotherDocumentValues.put("local_property_edit_date", System.currentTimeMillis());
                anotherDocumentValues.put("local_child_edit_date", System.currentTimeMillis());

                String whereCondition = "local_id = ? ";

                // Update first; when it does not change exactly one row, fall back to an insert.
                int rowCount = syncDBHelper.getDB().update("document_base", anotherDocumentValues, whereCondition, new String[]{String.valueOf(documentEntity.getLocalId())});

                if (rowCount == 1) {
                    InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a conflict table, document of type = " +
                            documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                } else {
                    // When the name was empty or null it is absent from the values, so a freshly
                    // inserted row gets the column default for name.
                    int docId = (int) syncDBHelper.getDB().insert("document_base", "", anotherDocumentValues);

                    if (docId <= 0) {
                        InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from conflict table.");
                        throw CloudError.INTERNAL_ERROR;
                    } else {
                        InkLog.i("InkSpace-DocumentDao", "Successfully inserted a document into base table from conflict table with values, document of type = " +
                                documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                    }
                }

                // Read before deleteConflictedDocumentReferences runs below, which removes these
                // conflict rows.
                List<MetaDataEntity> metaDataList = getMetaDataListConflicted(syncDBHelper, documentEntity.getLocalId());

                // Base metadata is replaced as a whole. An empty conflict list leaves the base
                // document with no metadata.
                long deletedCount = syncDBHelper.getDB().delete("document_property_base",
                        "document_id =? ", new String[]{String.valueOf(documentEntity.getLocalId())});
                InkLog.i("InkSpace-DocumentDao","Successfully deleted metadata from base document (document_id = "+documentEntity.getLocalId()+") deleted Count : "+deletedCount);

                for (MetaDataEntity metaDataEntity: metaDataList) {
                    ContentValues metaDataContentValues = new ContentValues();
                    metaDataContentValues.put("document_id", documentEntity.getLocalId());
                    metaDataContentValues.put("property", metaDataEntity.getProperty());
                    metaDataContentValues.put("value", metaDataEntity.getValue());

                    if(syncDBHelper.getDB().insert("document_property_base", "", metaDataContentValues) < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @" + documentEntity.getLocalId() + " [" + metaDataContentValues.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // Type 0 copies every conflicted page of the document. Type 1 copies only the page
                // named by page_id. Any other type copies no pages.
                if(documentEntity.getDocumentType() == 0) {
                    ArrayList<PageEntity> pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPagesOnly(documentEntity.getLocalId(), syncDBHelper);
                    for (PageEntity pageEntity: pageList) {
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(syncDBHelper, pageEntity.getLocalId());
                    }

                } else if(documentEntity.getDocumentType() == 1) {
                    int pageId = documentEntity.getPageId();
                    PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPageOnly(syncDBHelper, pageId);

                    // A type-1 document with no conflicted page keeps its base page unchanged.
                    if(pageEntity != null) {
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(syncDBHelper, pageEntity.getLocalId());
                    }
                }

                // Conflict rows are removed only after document, metadata and pages were copied. A
                // throw earlier leaves them for a retry.
                deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());

                String whereClause = "document_id = ?";

                // Re-number the page indexes of the document in server id order, starting at 1.
                Cursor cursor = syncDBHelper.getDB().query("page_base", new String[]{"local_id"}, whereClause
                        , new String[]{String.valueOf(documentEntity.getLocalId())}, null, null, "server_id");
                if(cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    // Pre-increment makes the first index 1. For example, three pages ordered by
                    // server_id get 1, 2 and 3.
                    int i = 0;
                    do {
                        int localId = cursor.getInt(0);
                        // The same ContentValues is reused, and each pass overwrites page_index
                        // only.
                        contentValues.put("page_index", ++i);
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateBasePage(contentValues, localId, syncDBHelper);
                    }while (cursor.moveToNext());
                }
                InkSpaceDBHelper.closeCursor(cursor);
            }
        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }


    /**
     * Convenience overload that unwraps the helper's database.
     */
    public void insertUniqueDocumentId(InkSpaceSyncDBHelper syncDBHelper, ContentValues contentValues) throws CloudError {
        SQLiteDatabase syncDatabase = syncDBHelper.getDB();
        insertUniqueDocumentId(syncDatabase, contentValues);
    }

    /**
     * Throws INTERNAL_ERROR when the insert fails (-1), for example when a constraint on
     * document_ids rejects a duplicate.
     */
    public void insertUniqueDocumentId(SQLiteDatabase syncDatabase, ContentValues contentValues) throws CloudError {
        long totalDocumentCount = syncDatabase.insert("document_ids", "", contentValues);
        if (totalDocumentCount <= 0) {
            InkLog.e("InkSpace-DocumentDao", "Failed to insert document id to Table.DOCUMENT_IDS");
            throw CloudError.INTERNAL_ERROR;
        }

    }

    /**
     * Returns the local id mapped to serverId, or -1 when no row matches. When several rows match,
     * the first returned is used.
     */
    public int getUniqueDocumentId(InkSpaceSyncDBHelper syncDBHelper, long serverId) throws CloudError {
        int documentId = -1;
        Cursor cursor;
        // serverId is a long, so the concatenated text holds only digits and an optional minus
        // sign.
        String sql = "select id from document_ids where server_id = " + serverId;

        cursor = syncDBHelper.getDB().rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentId = cursor.getInt(0);
            syncDBHelper.closeCursor(cursor);
        }
        return documentId;
    }

    /**
     * Despite the name, no sync status is filtered: every document_base row of the user is
     * returned. With no rows the list is empty.
     */
    public ArrayList<DocumentEntity> getAllSyncedDocuments(String userId, SQLiteDatabase syncDatabase) throws CloudError {
        String whereClause = " where user_id = ?";
        ArrayList<DocumentEntity> documentList = new ArrayList<>();
        Cursor cursor = syncDatabase.rawQuery("select * from document_base" + whereClause, new String[]{String.valueOf(userId)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Each entity is built from the cursor's current row, so the cursor must not be
                // moved before this call.
                DocumentEntity documentEntity = new DocumentEntity(cursor);
                documentList.add(documentEntity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return documentList;
    }

    /**
     * Rebuilds document_ids and page ids from document_base for the current user, all in one
     * transaction.
     */
    public void copyDocumentIds(SQLiteDatabase syncDatabase) throws CloudError {
        try {
            // Non-exclusive (immediate) transaction: other connections may still read while this
            // one writes.
            syncDatabase.beginTransactionNonExclusive();
            String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

            ArrayList<DocumentEntity> documentEntities = getAllSyncedDocuments(userId, syncDatabase);
            for (DocumentEntity documentEntity : documentEntities) {
                ContentValues contentValues = new ContentValues();
                // The local id becomes the mapped id, so getUniqueDocumentId later returns the
                // same local id for this server id.
                contentValues.put("id", documentEntity.getLocalId());
                contentValues.put("server_id", documentEntity.getServerId());
                contentValues.put("user_id", userId);
                insertUniqueDocumentId(syncDatabase, contentValues);
                // Page ids are copied per document inside the same transaction, so a failure there
                // also rolls back the document ids.
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageIds(documentEntity.getLocalId(), syncDatabase);
            }
            // Reached only if every insert succeeded. Otherwise endTransaction rolls back all rows
            // written in this call.
            syncDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            // Any failure, including a CloudError from insertUniqueDocumentId, is reported as
            // INTERNAL_ERROR.
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // Guards endTransaction for the case where beginTransactionNonExclusive itself threw
            // and no transaction is open.
            if (syncDatabase.inTransaction()) {
                syncDatabase.endTransaction();
            }
        }
    }

}
