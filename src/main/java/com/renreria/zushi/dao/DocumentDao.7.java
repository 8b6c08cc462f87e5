package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import java.util.ArrayList;

/**
 * Dao class to perform all the database related operations
 */
public class DocumentDao {

    private static final String TAG = "InkSpace-DocumentDao";

    private InkSpaceDBHelper dbHelper;

    private Context context;
    
    
    /**
     * Deletes all documents from the base, conflict and edit tables along with the processed upload data.
     */
    public void deleteAllDocuments() throws CloudError {

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            try {
                // Both transactions stay open until every step has run. They are marked successful
                // together, so any failure rolls back base, conflict and edit deletions alike.
                syncDBHelper.getDB().beginTransactionNonExclusive();
                int deletedRowCount = clearBaseDocuments(syncDBHelper);
                InkLog.i(TAG, "Document Base Table - Deleted rows count =" + deletedRowCount);
                deletedRowCount = clearConflictDocuments(syncDBHelper);
                InkLog.i(TAG, "Document Conflict Table - Deleted rows count =" + deletedRowCount);
                InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(context);
                // If the edit database cannot be opened, neither transaction is marked successful.
                // The base and conflict deletions are then rolled back, and no error is raised.
                if (dbHelper.initDB()) {
                    dbHelper.getDB().beginTransactionNonExclusive();
                    deletedRowCount = clearEditDocuments(dbHelper);
                    InkLog.i(TAG, "Document Edit Table - Deleted rows count =" + deletedRowCount);
                    UploadSyncManager.getInstance(context).deleteProcessedDataEntriesFromDB(dbHelper);
                    dbHelper.getDB().setTransactionSuccessful();
                    syncDBHelper.getDB().setTransactionSuccessful();
                }
            } catch (Exception e) {
                // Exceptions are only logged, so callers cannot tell a rolled-back clear from a
                // successful one.
                e.printStackTrace();
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
                // Ending a transaction that was never marked successful rolls it back.
                if (syncDBHelper.getDB().inTransaction()) {
                    syncDBHelper.getDB().endTransaction();
                }
            }
        }
    }

    /**
     * check if a document has been marked as conflict.
     *
     * @param localId
     * @throws CloudError
     */
    public boolean isDocumentConflicted(int localId) throws CloudError {
        boolean isConflicted = false;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String sqlQuery = "select conflict_status from document_base where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            // Only the value 1 means conflicted. Any other value, or a missing base row, gives
            // false.
            if (cursor.getInt(0) == 1) {
                isConflicted = true;
            } else {
                isConflicted = false;
            }
        } else {
            InkLog.d(TAG, "Base Document Not Found !!!");
        }

        dbHelper.closeCursor(cursor);
        return isConflicted;
    }

    public boolean isDocumentConflictResolvingInProgress(int documentId) throws CloudError {
        boolean isPageConflictResolvingInProgress = false;

        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(context);
        if (!dBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        // A missing document row gives false.
        Cursor cursor = dBHelper.getDB().query("document",
                new String[]{"resolve_conflict"},
                "local_id = ?",
                new String[]{String.valueOf(documentId)},
                null,
                null,
                null);

        boolean isDataAvailable = cursor.moveToFirst();
        if (isDataAvailable == true) {
            int resolveConflictStatus = cursor.getInt(0);
            // Any non-zero resolve_conflict counts as in progress, not just 1.
            if (resolveConflictStatus != 0) {
                isPageConflictResolvingInProgress = true;
            } else {
                isPageConflictResolvingInProgress = false;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return isPageConflictResolvingInProgress;
    }

    public boolean isPageConflictResolvingInProgress(int documentId) throws CloudError {
        boolean isPageConflictResolvingInProgress = false;

        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(context);
        if (!dBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        // Counts pages that are both SYNCING and carrying a non-zero resolve_conflict. COUNT(*)
        // always returns one row, so zero means no such page.
        Cursor cursor = dBHelper.getDB().query("page",
                new String[]{"COUNT(*)"},
                "document_id = ? AND sync_status = ? AND resolve_conflict != ?",
                new String[]{String.valueOf(documentId),
                        String.valueOf(InkSpaceFileManager.SyncStatus.SYNCING.ordinal()),
                        String.valueOf(0)},
                null,
                null,
                null);

        boolean isDataAvailable = cursor.moveToFirst();
        if (isDataAvailable == true) {
            int count = cursor.getInt(0);
            if (count != 0) {
                isPageConflictResolvingInProgress = true;
            } else {
                isPageConflictResolvingInProgress = false;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return isPageConflictResolvingInProgress;
    }

    public void resetResolveConflictFlag(int documentId) throws CloudError {
        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (!editDBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        ContentValues values = new ContentValues();
        values.put("resolve_conflict", (short) 0);
        // Only a flag equal to 1 is cleared; other non-zero values are left as they are. A missing
        // row or a flag already at 0 updates nothing and raises no error.
        int updateCount = editDBHelper.getDB().update("document", values, "local_id = ? AND resolve_conflict = ?",
                new String[]{String.valueOf(documentId), String.valueOf(1)});
        if (updateCount > 0) {
            InkLog.i(TAG, "Reset document conflict flag from KEEP_LOCAL to NOT_SET @DOCUMENT[" + documentId + "]");
        }
    }

    /**
     * Returns 0 both when the flag is unset and when the document row does not exist.
     */
    public int getResolveConflictFlag(int documentId) throws CloudError {
        int resolveConflictFlag = 0;
        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (!dBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        Cursor cursor = dBHelper.getDB().query("document",
                new String[]{"resolve_conflict"},
                "local_id = ?",
                new String[]{String.valueOf(documentId)},
                null,
                null,
                null);

        boolean isDataAvailable = cursor.moveToFirst();
        if (isDataAvailable == true) {
            resolveConflictFlag = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return resolveConflictFlag;
    }

    /**
     * Returns the latest down-sync done date for the document.
     *
     * @param localId : local id of the document
     * @throws CloudError
     */
    public long getLastSyncDateOfDocument(int localId) throws CloudError {

        // -1 is returned when the document has no base row.
        long lastUpdatedDate = -1;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String sqlQuery = "select last_modified_date from document_base where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            lastUpdatedDate = cursor.getLong(0);
        } else {
            InkLog.d(TAG, "Base Document Not Found !!!");
        }
        dbHelper.closeCursor(cursor);
        return lastUpdatedDate;
    }

    /**
     * Return the document version with respect to base document
     *
     * @param localId
     * @throws CloudError
     */
    public int getBaseVersionOfDocument(int localId) throws CloudError {

        // -1 means not found. It also triggers the edit-table lookup below, and it is returned
        // when neither table has the document.
        int version = -1;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        String sqlQuery = "select version from document_base where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            version = cursor.getInt(0);
        } else {
            InkLog.d(TAG, "Base Document Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        if (version == -1) { //If its not available in base, check in edit.
            InkSpaceDBHelper dbHelper1 = InkSpaceDBHelper.getInstance(context);
            if (!dbHelper1.initDB()) {
                InkLog.d(TAG, "InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }
            sqlQuery = "select version from document where local_id = " + localId;
            cursor = dbHelper1.getDB().rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            } else {
                InkLog.d(TAG, "Edit Document Not Found !!!");
            }

            InkSpaceDBHelper.closeCursor(cursor);
        }

        return version;
    }

    /**
     * Manages document conflict with server
     *
     * @param serverDocumentId
     * @throws CloudError
     */
    public void resolveConflictOnDocument(long serverDocumentId, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {

        try {
            DocumentEntity documentEntity = getDocumentWithServerId(serverDocumentId);

            //Update the conflict status from base entries
            //Set Element base entry conflict status
            ContentValues cValues = new ContentValues();
            cValues.put("conflict_status", (short) 0);
            syncDBHelper.getDB().update("element_base", cValues, "document_id = ?",
                    new String[]{String.valueOf(documentEntity.getLocalId())});

            //Set Page base entry conflict status
            syncDBHelper.getDB().update("page_base", cValues, "document_id = ?",
                    new String[]{String.valueOf(documentEntity.getLocalId())});

            //Set  document base entry  status
            cValues.put("document_conflict_status", (short) 0);
            // cValues now holds both conflict_status and document_conflict_status. The document
            // base row gets both columns reset, while element and page rows only got
            // conflict_status.
            syncDBHelper.getDB().update("document_base", cValues, "local_id = ?",
                    new String[]{String.valueOf(documentEntity.getLocalId())});


            //Delete the records from document conflict table.
            int rowCount = deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());
            InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT_CONFLICT table.");

            //Delete the records from document edit table.
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // If the edit database cannot be opened, edit rows are kept and the method still
            // completes normally.
            if (dbHelper.initDB()) {
                rowCount = deleteEditedDocumentReferences(dbHelper, documentEntity.getLocalId());
                InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT edit table.");
            }

            //Remove the pending notifications of the document.
            NotificationDao notificationDao = NotificationDao.getInstance(context);
            // Pending notifications are removed last, using the same syncDBHelper as the base
            // updates.
            notificationDao.deletePendingDocumentNotifications(syncDBHelper, documentEntity.getLocalId());

        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Same base and conflict cleanup as the server-id overload, but it takes the entity directly
     * and uses the forced edit deletion. It does not remove pending notifications, and it does not
     * wrap other exceptions as INTERNAL_ERROR.
     */
    public void resolveConflictOnDocument(InkSpaceSyncDBHelper syncDBHelper, DocumentEntity documentEntity) throws CloudError {

        //Update the conflict status from base entries
        //Set Element base entry conflict status
        ContentValues cValues = new ContentValues();
        cValues.put("conflict_status", (short) 0);
        syncDBHelper.getDB().update("element_base", cValues, "document_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        //Set Page base entry conflict status
        syncDBHelper.getDB().update("page_base", cValues, "document_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        //Set  document base entry  status
        cValues.put("document_conflict_status", (short) 0);
        syncDBHelper.getDB().update("document_base", cValues, "local_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});


        //Delete the records from document conflict table.
        int rowCount = deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());
        InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT_CONFLICT table.");

        //Forcefully delete the records from document edit table.
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (dbHelper.initDB()) {
            rowCount = deleteEditedDocumentReferencesForceFully(dbHelper, documentEntity.getLocalId());
            InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT edit table.");
        }
    }

    /**
     * Method to resolve document conflict with local copy
     *
     * @param localId
     * @throws CloudError
     */
    public void manageConflictWithLocalVersion(int localId) throws CloudError {

        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!editDBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        ContentValues cValues = new ContentValues();
        // The value 1 is the one resetResolveConflictFlag treats as KEEP_LOCAL.
        cValues.put("resolve_conflict", (short) 1);

        int rowsAffected = editDBHelper.getDB().update("document",
                cValues,
                "local_id = ?",
                new String[]{String.valueOf(localId)});

        // Nothing is queued or synced when no document row has this localId.
        if (rowsAffected > 0) {

            // The flag is already set at this point. When a version update is required, the forced
            // upload request is stored and VERSION_UPDATE_REQUIRED is thrown, leaving
            // resolve_conflict at 1.
            if (UploadSyncManager.isVersionUpdateRequired()) {
                UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                data.setDocumentId(localId);
                data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                data.setForceUploadRequest(true);
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(data, false);
                throw CloudError.VERSION_UPDATE_REQUIRED;
            } else {
                //Initiate document sync to resolve the conflict
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(localId, false, true, false);
            }
        }
    }

    /**
     * Resolves the document conflict with the server copy and sends a download sync
     * completed notification for the document.
     *
     * @param conflictedDocument
     * @throws CloudError
     */
    public void manageConflictWithServerVersion(ConflictedInkSpaceDocument conflictedDocument, boolean syncAfterResolve) throws CloudError {

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d(TAG, "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            syncDBHelper.getDB().beginTransactionNonExclusive();
            NotificationDao notificationDao = NotificationDao.getInstance(context);
            // Old pending notifications for this document are removed first, so only the one added
            // below remains.
            notificationDao.deletePendingDocumentNotifications(syncDBHelper, conflictedDocument.getId());

            NotificationData.Document notificationDocument = new NotificationData.Document();

            manageConflictWithServerVersion(syncDBHelper, conflictedDocument, syncAfterResolve, notificationDocument);

//          ArrayList of DOCUMENTS for Notification
            ArrayList<NotificationData.Document> documents = new ArrayList<>();
            documents.add(notificationDocument);

            // notificationId refers to the row inserted inside this still-open transaction.
            int notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDBHelper, documents, new ArrayList<>());

            NotificationManager nm = NotificationManager.getInstance();
            nm.sendDownloadSyncCompletedNotification(notificationId);

            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError cloudError) {
            // Only CloudError is caught. Runtime exceptions also propagate, and the finally block
            // rolls back in both cases.
            throw cloudError;
        } finally {
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }
    }
}
