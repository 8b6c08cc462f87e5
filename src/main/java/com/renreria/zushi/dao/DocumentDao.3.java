package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// Document lookup, listing, deletion and metadata operations on the local and sync databases.
public class DocumentDao {

    /**
     * This field is shared by the methods. Each one reassigns it from the singleton before use, so
     * no value is relied on between calls.
     */
    private InkSpaceDBHelper dbHelper;
    private Context context;

    /**
     * To get the entire document from the document table.
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getDocumentEdited(int documentId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        // A null or empty cursor means no row for this id. When several rows match, only the first
        // is read.
        if(cursor == null || cursor.getCount() <= 0) {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        cursor.moveToFirst();
        DocumentEntity entity = new DocumentEntity(cursor);
        InkSpaceDBHelper.closeCursor(cursor);

        return entity;
    }

    /**
     * To get the entire document (from document_base_table only)
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getBaseDocument(int documentId, InkSpaceSyncDBHelper dbHelper) throws CloudError {
        // The caller supplies the sync helper. This method only opens that helper and never
        // fetches an instance of its own.
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document_base where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        cursor.moveToFirst();
        DocumentEntity entity = new DocumentEntity(cursor);
        dbHelper.closeCursor(cursor);
        return entity;
    }

    /**
     * To get the entire document (from document_conflict table if it exists otherwise from
     * document_base_table)
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getConflictedDocument(int documentId) throws CloudError {
        DocumentEntity entity;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document_conflict where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            //Usually, the document_conflict table will have this document
            //if not, just consider the document from document_base
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
            // The base table is read only when no conflict row exists. A missing row in both
            // tables gives DOCUMENT_NOT_FOUND.
            rawQuery = "select * from document_base where local_id= " + documentId;
            cursor = dbHelper.getDB().rawQuery(rawQuery, null);
            if (cursor == null || cursor.getCount() <= 0) {
                dbHelper.closeCursor(cursor);
                InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
            else
            {
                cursor.moveToFirst();
                entity = new DocumentEntity(cursor);
                dbHelper.closeCursor(cursor);
            }
        }
        else {
            cursor.moveToFirst();
            entity = new DocumentEntity(cursor);
            dbHelper.closeCursor(cursor);
        }

        return entity;
    }

    /**
     * To get only Conflicted document (from document_Conflict table only)
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getConflictedDocumentOnly(int documentId) throws CloudError {
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document_conflict where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        cursor.moveToFirst();
        DocumentEntity entity = new DocumentEntity(cursor);
        dbHelper.closeCursor(cursor);
        return entity;
    }

    /**
     * Used to get the list of documents from both document_base_table and document_table
     * @param userId
     * @param sortOrder Order of sort
     * @return The List of document entity, possibly empty
     * @exception CloudError If any operation is a failure
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, InkSpaceFileManager.SortOrder sortOrder) throws CloudError{
        // Passing -1 for both values means no range filter and no row limit.
        return getDocumentList(userId, -1, -1, sortOrder);
    }

    /**
     * Used to get the list of documents from both document_base_table and document_table after
     * the last loaded id, limited to the given size
     * @param userId
     * @param sortOrder Order of sort
     * @param lastLoadedId
     * @param size Count of documents
     * @return The List of document entity, possibly empty
     * @exception CloudError If any operation is a failure
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, int lastLoadedId, int size,
                                                     InkSpaceFileManager.SortOrder sortOrder) throws CloudError {

        Cursor cursor;
        // Any sort order other than ASCENDING, null included, sorts descending and reverses the
        // local_id comparison.
        boolean isAscending = sortOrder == InkSpaceFileManager.SortOrder.ASCENDING;
        boolean startIdPresent =  (lastLoadedId > 0);
        String where = " where user_id = ?";
        String[] whereArgs = {String.valueOf(userId)};
        String deletedDocFilterClause = " and delete_status = 0 ";
        // A lastLoadedId of 0 or less adds no range filter. With lastLoadedId 40 the clause is "
        // and local_id > 40" for ascending and " and local_id < 40" for descending.
        String startFrom = startIdPresent?" and local_id" + ((isAscending)?" > ":" < " ) + lastLoadedId:"";

        String orderBy = " order by created_date" + ((isAscending)?" ASC ":" DESC " );
        // With size -1 this reads " limit -1", which SQLite treats as no limit, and the overload
        // without paging relies on that. The limit applies to each table separately, so the merged
        // list can hold up to twice size entries.
        String limit = " limit " + size;
        // This map is keyed by local_id so a main-table row can be matched with its base row.
        // Insertion order is kept: base rows come first in their query order, and main-only rows
        // are appended after them. The combined list is not re-sorted.
        LinkedHashMap<Integer, DocumentEntity> documentMap = new LinkedHashMap<>();

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        SQLiteDatabase syncDatabase = syncDBHelper.getDB();
        // The same user, delete, range, order and limit clauses are reused for both tables.
        // whereArgs binds only the user_id placeholder.
        String rawQuery = "select * from document_base" + where + deletedDocFilterClause + startFrom + orderBy + limit;
        cursor = syncDatabase.rawQuery(rawQuery, whereArgs);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(cursor);
                documentMap.put(entity.getLocalId(), entity);

            } while (cursor.moveToNext());
        }
        syncDBHelper.closeCursor(cursor);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        SQLiteDatabase database = dbHelper.getDB();
        rawQuery = "select * from document" + where + deletedDocFilterClause + startFrom + orderBy + limit;
        cursor = database.rawQuery(rawQuery, whereArgs);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity documentEntity = new DocumentEntity(cursor);
                // A local_id present in both tables is merged into the base entity rather than
                // replaced, so fields the main row does not overwrite keep their base values.
                if (documentMap.containsKey(documentEntity.getLocalId())) {
                    DocumentEntity baseDocument = documentMap.get(documentEntity.getLocalId());
                    // document details
                    if (documentEntity.getLocalEditDate() > baseDocument.getLocalEditDate()) {
                        baseDocument.setDocumentName(documentEntity.getDocumentName());
                        baseDocument.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                        baseDocument.setFilePath(documentEntity.getFilePath());
                        baseDocument.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                        baseDocument.setDeleteStatus(documentEntity.getDeleteStatus());
                        // The preview image path is copied only for document type 1. For other
                        // types the base path stays.
                        if(baseDocument.getDocumentType() == 1)
                            baseDocument.setPreviewImagePath(documentEntity.getPreviewImagePath());

                        baseDocument.setEditStatus(1);
                    } else {
                        baseDocument.setEditStatus(0);
                    }

                    // Document's property list details
                    if(documentEntity.getLocalPropertyEditDate() > baseDocument.getLocalPropertyEditDate()) {
                        baseDocument.setDocumentPropertyEditStatus(1);
                    } else {
                        baseDocument.setDocumentPropertyEditStatus(0);
                    }

                    // Document's children document details
                    if(documentEntity.getLocalChildEditDate() > baseDocument.getLocalChildEditDate()) {
                        baseDocument.setDocumentChildEditStatus(1);
                    } else {
                        baseDocument.setDocumentChildEditStatus(0);
                    }
                    // The resolve-conflict value always comes from the main table, whatever the
                    // edit dates say.
                    baseDocument.setResolveConflict(documentEntity.getResolveConflict());
                } else {
                    // A document found only in the main table is taken as it is, with its own
                    // stored statuses.
                    documentMap.put(documentEntity.getLocalId(), documentEntity);
                }
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return new ArrayList<>(documentMap.values());
    }

    /**
     * Get the list of documents from both base_document_table & document_table.
     * @return the list of DocumentEntity
     */
    public List<DocumentEntity> getDocumentList(List<Integer> localIds) throws CloudError {
        Cursor cursor;
        LinkedHashMap<Integer, DocumentEntity> documentMap = new LinkedHashMap<>();
        // This builds a comma list from the ids, so [3, 7, 9] gives "3,7,9". An empty list gives
        // "in()", which SQLite accepts and which matches no row.
        String localIdStr = "";
        for(int i=0; i< localIds.size(); i++) {
            localIdStr = localIdStr + localIds.get(i);
            if(i+1 < localIds.size())
                localIdStr = localIdStr + ",";
        }
        String where = " where local_id in(" + localIdStr + ")";

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        SQLiteDatabase syncDatabase = syncDBHelper.getDB();
        String rawQuery = "select * from document_base" + where ;
        cursor = syncDatabase.rawQuery(rawQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(cursor);
                documentMap.put(entity.getLocalId(), entity);

            } while (cursor.moveToNext());
            InkSpaceDBHelper.closeCursor(cursor);
        }
        syncDBHelper.closeCursor(cursor);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Unlike the paged listing, a main-table row here replaces the base entry whole, with no
        // date comparison. Its position in the map stays where the base row first put it.
        String rawQuery1 = "select * from document" + where;
        cursor = dbHelper.getDB().rawQuery(rawQuery1, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity documentEntity = new DocumentEntity(cursor);
                documentMap.put(documentEntity.getLocalId(), documentEntity);
            } while (cursor.moveToNext());
            InkSpaceDBHelper.closeCursor(cursor);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return new ArrayList<>(documentMap.values());
    }

    /**
     * Used to update delete status of the document.
     * Marks the document as deleted and edited, keeps the sync status 'SYNCING' if it is syncing
     * and sets it to 'NOT_SYNCED' otherwise, then marks the base document as deleted too.
     * @param userId
     * @param documentId
     * @param forceDeletion
     * @return No.of updated rows
     * @exception CloudError If any operation is a failure
     */
    public Integer updateDeleteStatus(String userId, int documentId, boolean forceDeletion) throws CloudError {
        // This runs before the transaction opens. A false result stops the call with
        // INTERNAL_ERROR before any row is changed.
        if(!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            dbHelper.getDB().beginTransactionNonExclusive();
            InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
            // An in-progress SYNCING state is kept. Every other state, SYNCED included, is
            // replaced by NOT_SYNCED.
            syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

            ContentValues values = new ContentValues();
            // force_delete_status is only ever set to 1 here. A call without forceDeletion leaves
            // any earlier value unchanged.
            if(forceDeletion)
                values.put("force_delete_status", 1);
            values.put("delete_status", 1);
            values.put("edit_status", 1);
            values.put("sync_status", syncStatus.ordinal());
            values.put("local_edit_date", System.currentTimeMillis());
            int mainDocDeletedCount = updateDocument(dbHelper, documentId, values);
            InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected = " + mainDocDeletedCount);
            // Zero rows means there is no main-table row for this id. Throwing here skips
            // setTransactionSuccessful, so the finally block rolls the update back.
            if(mainDocDeletedCount == 0)
                throw CloudError.DOCUMENT_NOT_FOUND;
            else {
                // The base-table update runs on the sync database, outside the main transaction.
                // It is not rolled back if a later step fails, and it is skipped without error
                // when the sync database cannot be opened. It takes its context from CloudInkSpace
                // rather than the field.
                InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if(syncDBHelper.initDB()) {
                    values = new ContentValues();
                    values.put("delete_status", 1);
                    int baseDocDeletedCount = syncDBHelper.getDB().update("document_base", values,
                                                                          "local_id =?",
                                                                          new String[] {String.valueOf(documentId)});
                    InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected in base document = " + baseDocDeletedCount);
                }
            }

            dbHelper.getDB().setTransactionSuccessful();
            return mainDocDeletedCount;
        } catch (Exception e) {
            // Any other exception, including runtime ones from the database, is reported as
            // INTERNAL_ERROR, and the original exception is not kept.
            throw (e instanceof CloudError? (CloudError)e : CloudError.INTERNAL_ERROR);
        } finally {
            // The inTransaction check covers the case where beginTransactionNonExclusive itself
            // threw.
            if (dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Get the overall count of the documents marked as some other status than 'SYNCED'
     * @param userId
     * @return count of rows that are not in sync
     */
    public int getOverallSyncStatus(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String userWhereClause = " where user_id= ?";
        String syncWhereClause = " and sync_status != 2";
        Cursor cursor = dbHelper.getDB().rawQuery("select count(*) from document" + userWhereClause + syncWhereClause,
                                                  new String[] {String.valueOf(userId)});
        int count = 0;
        // The count stays at 0 when the cursor has no first row.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(cursor);
        return count;
    }

    /**
     * Add Meta data for the document
     * @param userId
     * @param documentId
     * @param name
     * @param value
     * @exception CloudError. In case of any failure during the transaction.
     */
    public void addMetaData(String userId, int documentId, String name, String value) throws CloudError {
        if(!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            // The sync status is read before the transaction opens. The same value is written
            // whether the property is updated or inserted.
            InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
            syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

            ContentValues values = new ContentValues();
            values.put("document_id", documentId);
            values.put("property", name);
            values.put("value", value);
            String udpateIdWhere = "document_id = ? AND property = ? ";
            String[] args = {String.valueOf(documentId), name};
            dbHelper.getDB().beginTransactionNonExclusive();
            // The update runs first, and an insert happens only when no row matched. A property
            // already present is overwritten rather than added a second time.
            int rowsUpdated = dbHelper.getDB().update("document_property", values, udpateIdWhere, args);
            if (rowsUpdated > 0) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated metadata for document @" + documentId + " [" + values.toString() + "]");
                ContentValues docValues = new ContentValues();
                docValues.put("sync_status", syncStatus.ordinal());
                docValues.put("document_property_edit_status", 1);
                docValues.put("local_property_edit_date", System.currentTimeMillis());

                int affected = updateDocumentEditStatusWithValues(dbHelper, documentId, docValues);
                // If the property was updated but the document row cannot be flagged, the call
                // fails and the property change is rolled back with it.
                if(affected <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for document @" + documentId + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            } else {
                long rowInserted = dbHelper.getDB().insert("document_property", "", values);
                if(rowInserted <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for document @" + documentId + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    InkLog.i("InkSpace-DocumentDao", "Successfully added metadata for document @" + documentId + " [" + values.toString() + "]");
                    ContentValues docValues = new ContentValues();
                    docValues.put("sync_status", syncStatus.ordinal());
                    docValues.put("document_property_edit_status", 1);
                    docValues.put("local_property_edit_date", System.currentTimeMillis());
                    int affected = updateDocumentEditStatusWithValues(dbHelper, documentId, docValues);
                    if(affected <= 0)
                        return;
                }
            }
            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            throw (e instanceof CloudError? (CloudError)e : CloudError.INTERNAL_ERROR);
        } finally {
            if (dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Delete Meta data for the document
     * @param userId
     * @param documentId
     * @param name
     * @exception CloudError. In case of any failure during the transaction.
     */
    public void deleteMetaData(String userId, int documentId, String name) throws CloudError {
        if(!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            dbHelper.getDB().beginTransactionNonExclusive();
            String deleteIdWhere = "document_id = ? AND property = ? ";
            String[] args = {String.valueOf(documentId), name};
            // The property row is deleted in the same transaction as the document flag update, so
            // on failure both are rolled back together.
            int count = dbHelper.getDB().delete("document_property", deleteIdWhere, args);
            if (count > 0) {
                InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
                syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                ContentValues values = new ContentValues();
                values.put("sync_status", syncStatus.ordinal());
                values.put("document_property_edit_status", 1);
                values.put("local_property_edit_date", System.currentTimeMillis());

                int affected = updateDocumentEditStatusWithValues(dbHelper, documentId, values);
                if(affected <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + documentId + ") name : " + name);
                    throw CloudError.INTERNAL_ERROR;
                } else
                    InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from document (document_id = " + documentId + ") name : " + name);
            } else {
                // Deleting a property that does not exist is reported as INTERNAL_ERROR, not
                // DOCUMENT_NOT_FOUND.
                InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + documentId + ") name : " + name);
                throw CloudError.INTERNAL_ERROR;
            }
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            throw (e instanceof CloudError? (CloudError)e : CloudError.INTERNAL_ERROR);
        } finally {
            // endTransaction is called without an inTransaction check here. This relies on
            // beginTransactionNonExclusive being the first statement in the try block.
            dbHelper.getDB().endTransaction();
        }
    }

}
