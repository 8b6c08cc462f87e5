package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import java.util.ArrayList;
import java.util.List;

public class DocumentDao {

    private Context context;
    private InkSpaceDBHelper dbHelper;

    /**
     * Update the status of the document to ERROR.
     *
     * @param documentId Document ID
     * @throws CloudError DB not found error type.
     */
    public void setSynError(int documentId) throws CloudError {
        // The shared helper is fetched on every call. If initDB fails, INTERNAL_ERROR is thrown
        // before any statement runs.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            // beginTransactionNonExclusive opens the transaction in IMMEDIATE mode, which takes
            // the write lock up front but still lets other connections read.
            dbHelper.getDB().beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.ERROR.ordinal());
            // Only rows still in SYNCING move to ERROR. Rows already set to another status by some
            // other path keep it, so a zero count here is not a failure.
            String selectionQuery = "local_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            String[] selectionArguments = new String[] { String.valueOf(documentId) };
            int affectedRowCount = dbHelper.getDB().update("document", values, selectionQuery, selectionArguments);

            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + documentId + " [document_sync_error] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            // Page and element rows point at their document through document_id rather than
            // local_id. The same single-element argument array is reused, so both updates bind the
            // same id.
            selectionQuery = "document_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            affectedRowCount = dbHelper.getDB().update("page", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID" + documentId + " [page_sync_error] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            affectedRowCount = dbHelper.getDB().update("element", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId" + documentId + " [element_sync_error] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            // All three updates commit together. If any of them throws, this line is skipped and
            // endTransaction rolls back the document, page and element changes as one unit.
            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw e;
            }
        } finally {
            dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Update the status of the document to NOT_SYNCED.
     *
     * @param documentId Document ID
     * @throws CloudError DB not found error type.
     */
    public void setSynStatusNotSynced(int documentId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            dbHelper.getDB().beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());
            // The same rule applies: only rows still in SYNCING are reset, here to NOT_SYNCED
            // instead of ERROR.
            String selectionQuery = "local_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            String[] selectionArguments = new String[] { String.valueOf(documentId) };
            int affectedRowCount = dbHelper.getDB().update("document", values, selectionQuery, selectionArguments);

            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + documentId + " [document_not_synced] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            selectionQuery = "document_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            affectedRowCount = dbHelper.getDB().update("page", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID" + documentId + " [page_not_synced] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            affectedRowCount = dbHelper.getDB().update("element", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId" + documentId + " [element_not_synced] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            // Document, page and element updates commit or roll back together.
            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw e;
            }
        } finally {
            dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Returns the list of document details which needs to sync.
     *
     * @param userId The authenticated user id.
     * @throws CloudError DB not found error type.
     */
    public ArrayList<DocumentEntity> getDocumentsToSync(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Both NOT_SYNCED and ERROR count as pending, so documents whose last sync failed are
        // picked up again. The statuses are stored as enum ordinals, so reordering SyncStatus
        // changes what the stored values mean.
        String selectionQuery = "user_id = ? AND (sync_status = ? OR sync_status = ?)";
        String[] selectionArguments = new String[] { userId, String.valueOf(InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal()), String.valueOf(InkSpaceFileManager.SyncStatus.ERROR.ordinal()) };

        ArrayList<DocumentEntity> documentList = new ArrayList<>();

        Cursor listCursor = dbHelper.getDB().query("document", null, selectionQuery, selectionArguments, null, null, null);

        // An empty or null cursor leaves the list empty. The method never returns null.
        if (listCursor != null && listCursor.getCount() > 0) {
            listCursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(listCursor);
                documentList.add(entity);
            } while (listCursor.moveToNext());
        }
        // The cursor is closed even when it was empty.
        InkSpaceDBHelper.closeCursor(listCursor);

        return documentList;
    }

    /**
     * Delete the locally edited document and its references.
     *
     * @param documentId Document ID
     * @return Result of the deletion, 0 on failure.
     * @throws CloudError DB not found error type.
     */
    public synchronized int deleteDocument(int documentId) throws CloudError {

        dbHelper = InkSpaceDBHelper.getInstance(context);

        /** Local variables **/
        int status;

        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            /** Beginning transaction **/
            dbHelper.getDB().beginTransactionNonExclusive();

            // Any exception from this call is caught below. It turns into a return value of 0 with
            // the transaction rolled back, not a thrown error.
            status = deleteEditedDocumentReferencesForceFully(dbHelper, documentId);

            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            status = 0;
        } finally {
            // endTransaction is only called while a transaction is open, so it never runs without
            // a matching begin.
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
        return status;
    }

    /**
     * Delete the base document and its references.
     *
     * @param documentId Document ID
     * @return No.of rows deleted
     * @throws CloudError DB not found error type, or document not found.
     */
    public int deleteDocumentBase(int documentId) throws CloudError {
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!inkSpaceSyncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRowCount;
        try {
            /** Beginning transaction **/
            inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();

            affectedRowCount = deleteBaseDocumentReferences(inkSpaceSyncDBHelper, documentId);

            // Zero deleted rows is reported as DOCUMENT_NOT_FOUND. Throwing here skips
            // setTransactionSuccessful, so nothing is committed.
            if (affectedRowCount <= 0) {
                InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_base#" + documentId);
                throw CloudError.DOCUMENT_NOT_FOUND;
            } else {
                InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT_BASE " + String.format("local_id=%s", documentId) + " is #" + affectedRowCount);
            }

            inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            // CloudError passes through unchanged, and any other exception is reported as
            // INTERNAL_ERROR.
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        } finally {
            if (inkSpaceSyncDBHelper.getDB().inTransaction()) {
                inkSpaceSyncDBHelper.getDB().endTransaction();
            }
        }
        return affectedRowCount;
    }

    /**
     * Returns the content path of the document, looked up in the edit table first and then in the base table.
     *
     * @param documentId Document ID
     * @throws CloudError DB not found error type.
     */
    public String getContentPath(int documentId) throws CloudError {
        /** Local variables **/
        String contentPath;
        Cursor cur = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        /** Query for "file_path" in "edit table" **/
        String query =
                "select file_path from document where local_id = " + documentId;

        cur = dbHelper.getDB().rawQuery(query, null);

        // Whether a row exists decides the fallback. A row found in the edit table is returned as
        // is, and the base table is not consulted.
        if (cur != null && cur.moveToFirst()) {
            contentPath = cur.getString(0);
            InkSpaceDBHelper.closeCursor(cur);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Content path not found in EDIT TABLE !");
            InkSpaceDBHelper.closeCursor(cur);

            InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!inkSpaceSyncDBHelper.initDB()) {
                InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
            query =
                    "select file_path from document_base where local_id = " + documentId;

            cur = inkSpaceSyncDBHelper.getDB().rawQuery(query, null);

            if (cur != null && cur.moveToFirst()) {
                contentPath = cur.getString(0);
                inkSpaceSyncDBHelper.closeCursor(cur);
            } else {
                InkLog.e("InkSpace-DocumentDao", "Content path not found in BASE TABLE !");
                inkSpaceSyncDBHelper.closeCursor(cur);
                // Missing from both the edit and base tables is reported as INTERNAL_ERROR rather
                // than a not-found error.
                throw CloudError.INTERNAL_ERROR;
            }
        }
        return contentPath;
    }

    /**
     * Returns the number of edited pages of the given document in EDIT database.
     *
     * @param documentId Document ID
     * @return Number of edited pages for the given document.
     * @throws CloudError DB not found error type.
     */
    public int getEditedChildCount(int documentId) throws CloudError {

        int editedPagesCount = 0;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String[] countProjection = { "COUNT(*)" };
        // A page counts as edited if any one of its own, child or property edit flags is non-zero.
        String selectionQuery = "document_id = ? AND (edit_status != 0 OR page_child_edit_status != 0 OR page_property_edit_status != 0)";
        String[] selectionArguments = new String[] { String.valueOf(documentId) };


        Cursor cursor = dbHelper.getDB().query("page", countProjection, selectionQuery, selectionArguments, null, null, null);

        // COUNT(*) always returns one row. The 0 default only remains if the cursor cannot be
        // read.
        if (cursor.moveToFirst()) {
            editedPagesCount = cursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(cursor);

        return editedPagesCount;
    }

    /**
     * Returns the list of deleted notebook.
     *
     * @param userId UserID
     * @return List of documents marked as deleted
     * @throws CloudError DB not found error type.
     */
    public ArrayList<DocumentEntity> getDeletedDocumentList(String userId) throws CloudError {

        /** Local variables **/
        String userIdCondition;
        String deleteStatusCondition;
        Cursor listCursor;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        userIdCondition = " where user_id = ?";
        // Only documents flagged with delete_status 1 are returned, and only for the given user.
        deleteStatusCondition = " and delete_status = 1 ";

        ArrayList<DocumentEntity> documentList = new ArrayList<>();

        listCursor = dbHelper.getDB().rawQuery("select * from document" + userIdCondition + deleteStatusCondition, new String[] { String.valueOf(userId) });

        if (listCursor != null && listCursor.getCount() > 0) {
            listCursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(listCursor);
                documentList.add(entity);
            } while (listCursor.moveToNext());
        }

        InkSpaceDBHelper.closeCursor(listCursor);

        return documentList;
    }

    /**
     * Returns No.of deleted documents in Edit DB.
     *
     * @return No.of deleted documents
     * @throws CloudError DB not found error type.
     */
    public int getDeleteDocumentCount() throws CloudError {

        /** Local variables **/
        String deleteStatusCondition;
        String documentIdCondition;
        Cursor listCursor;
        int count = 0;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao","Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        deleteStatusCondition = " where delete_status = 1 ";
        // Only deleted documents with a positive server_id are counted. Rows with server_id 0 or
        // below are left out.
        documentIdCondition = " and server_id > 0 ";

        listCursor = dbHelper.getDB().rawQuery("select count(*) from document" + deleteStatusCondition + documentIdCondition, null);

        if (listCursor != null && listCursor.getCount() > 0) {
            listCursor.moveToFirst();
            count = listCursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(listCursor);

        return count;
    }
    /**
     * Returns the document id to insert in EDIT database.
     *
     * @return Current DocumentID
     * @throws CloudError DB not found error type.
     */
    public int getDocumentIdToInsert() throws CloudError {

        int editDocCount = 0;
        int baseDocCount = 0;
        Cursor cursor = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao","Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        /** Querying the last sequence value of the document table in EDIT database **/
        String query = "select seq from SQLITE_SEQUENCE where name='document'";
        // SQLITE_SEQUENCE only has a row once the table has received an AUTOINCREMENT insert.
        // Until then moveToFirst fails and the count stays 0.
        cursor = dbHelper.getDB().rawQuery(query, null);
        if (cursor.moveToFirst())
            editDocCount = cursor.getInt(0);
        InkSpaceDBHelper.closeCursor(cursor);

        /** Querying the last sequence value of the document_base table in BASE database **/
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!inkSpaceSyncDBHelper.initDB()){
            InkLog.e("InkSpace-DocumentDao","Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        query = "select seq from SQLITE_SEQUENCE where name='document_base'";
        cursor = inkSpaceSyncDBHelper.getDB().rawQuery(query, null);
        if (cursor.moveToFirst())
            baseDocCount = cursor.getInt(0);
        inkSpaceSyncDBHelper.closeCursor(cursor);

        /** Proceeding with greater sequence value "+1" **/
        if (baseDocCount < editDocCount) {
            return editDocCount + 1;
        } else {
            return baseDocCount + 1;
        }
    }

    /**
     * Insert downloaded document/barebone details, metadata info from base table into main tables (document/document_property tables)
     * <p>
     *
     * @param documentId Document ID
     */
    public synchronized boolean copyDocumentFromBaseToMain(int documentId) throws CloudError {
        // Copies a document from the base database into the edit database only if it is not there
        // yet. If it is already present, the method returns true and changes nothing.
        boolean isDocumentPresentInEditTable;
        /** Initiating **/
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectQuery = "local_id = ?";
        String[] selectQueryParams = new String[] { String.valueOf(documentId) };
        String []selectedColumns = new String[]{"COUNT (*)"};
        Cursor cursor = dbHelper.getDB().query("document", selectedColumns, selectQuery, selectQueryParams, null, null, null);
        try {
            // COUNT(*) always yields one row, so the value, not the row's presence, tells whether
            // the document already exists in the edit table.
            if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                isDocumentPresentInEditTable = true;
            } else {
                isDocumentPresentInEditTable = false;
            }
            InkLog.i("InkSpace-DocumentDao", "Is Document Present In Edit Table : " + isDocumentPresentInEditTable);
            if (!isDocumentPresentInEditTable) {
                InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
                if (!inkSpaceSyncDBHelper.initDB()) {
                    InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
                    throw CloudError.INTERNAL_ERROR;
                }
                DocumentEntity documentEntity;
                try {
                    documentEntity = getBaseDocument(documentId, inkSpaceSyncDBHelper);
                } catch (CloudError e) {
                    // An error code of 4000 from the base lookup makes the method report success
                    // without copying anything.
                    if (e.getErrorCode() == 4000) {
                        return true;
                    } else {
                        throw e;
                    }
                }
                try {
                    dbHelper.getDB().beginTransactionNonExclusive();
                    ContentValues contentValues = new ContentValues();
                    // local_id is copied explicitly so the edit row keeps the base row's id. The
                    // metadata rows below are keyed by that same documentId.
                    contentValues.put("local_id", documentEntity.getLocalId());
                    contentValues.put("server_id", documentEntity.getServerId());
                    contentValues.put("user_id", documentEntity.getUserId());
                    contentValues.put("version", documentEntity.getVersion());
                    contentValues.put("document_type", documentEntity.getDocumentType());
                    contentValues.put("name", documentEntity.getDocumentName());
                    contentValues.put("edit_status", documentEntity.getEditStatus());
                    contentValues.put("delete_status", documentEntity.getDeleteStatus());
                    contentValues.put("sync_status", documentEntity.getSyncStatus());
                    contentValues.put("conflict_status", documentEntity.getConflictStatus());
                    contentValues.put("upload_status", documentEntity.getUploadStatus());
                    contentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
                    contentValues.put("preview_image_path", documentEntity.getPreviewImagePath());
                    contentValues.put("file_size", documentEntity.getFileSize());
                    contentValues.put("file_path", documentEntity.getFilePath());
                    contentValues.put("last_sync_date", documentEntity.getLastSyncDate());
                    contentValues.put("created_date", documentEntity.getCreatedDate());
                    contentValues.put("last_modified_date", documentEntity.getModifiedDate());
                    contentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());
                    contentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());
                    contentValues.put("page_id", documentEntity.getPageId());
                    contentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());
                    contentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                    contentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                    contentValues.put("resolve_conflict", documentEntity.getResolveConflict());

                    contentValues.put("local_edit_date", documentEntity.getLocalEditDate());
                    contentValues.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
                    contentValues.put("local_child_edit_date", documentEntity.getLocalChildEditDate());

                    // SQLiteDatabase.insert returns -1 on failure, so any value that is not
                    // positive is treated as a failed copy.
                    int currentLocalDocumentId = (int) dbHelper.getDB().insert("document", "", contentValues);
                    if (currentLocalDocumentId > 0) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully copied a document from base table to main table , document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                        List<MetaDataEntity>  metaDataList = getMetaDataListBase(documentId, inkSpaceSyncDBHelper);
                        for (MetaDataEntity metadata : metaDataList) {
                            // The same ContentValues object is cleared and reused for each
                            // metadata row, so no document columns leak into document_property.
                            contentValues.clear();
                            contentValues.put("document_id", documentId);
                            contentValues.put("property", metadata.getProperty());
                            contentValues.put("value", metadata.getValue());

                            // A single failed metadata insert aborts the whole copy. The
                            // transaction is left unmarked and the document row inserted above is
                            // rolled back.
                            long result = dbHelper.getDB().insert("document_property", "", contentValues);
                            if (result < 0) {
                                InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + documentId + " ["+ contentValues.toString() +"]");
                                throw CloudError.INTERNAL_ERROR;
                            }
                        }
                        contentValues.clear();
                        // This update marks the base row and runs through the sync database. It is
                        // not covered by the edit-database transaction opened above.
                        contentValues.put("edit_status", 1);
                        int rowCount = updateBaseDocument(documentId, contentValues, inkSpaceSyncDBHelper);

                        // The edit-database inserts commit only when exactly one base row was
                        // updated. Otherwise the method returns false and the finally block rolls
                        // them back.
                        if (rowCount == 1) {
                            dbHelper.getDB().setTransactionSuccessful();
                            return true;
                        } else {
                            return false;
                        }

                    } else {
                        InkLog.i("InkSpace-DocumentDao", "Failed to copy a document from base table to main table");
                        throw CloudError.INTERNAL_ERROR;
                    }
                } catch (CloudError e) {
                    throw e;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                } finally {
                    // endTransaction is called only while a transaction is open, on every path
                    // including the early returns above.
                    if (dbHelper.getDB().inTransaction()) {
                        dbHelper.getDB().endTransaction();
                    }
                }
            } else {
                return true;
            }
        } catch (CloudError e) {
            throw e;
        } finally {
            // The count cursor is closed on every exit, including the early true returns and
            // thrown errors.
            InkSpaceDBHelper.closeCursor(cursor);
        }
    }
}
