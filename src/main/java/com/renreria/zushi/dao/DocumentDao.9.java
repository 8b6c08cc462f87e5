package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import java.util.ArrayList;

/**
 * DAO class for data manipulation in InkSpace Document tables
 *
 */
public class DocumentDao {

    private Context context;


    /**
     * Resolves a conflict by keeping both versions: the edit database gets a new copy of the
     * document, and the original document takes the server version. Both databases must open, or
     * INTERNAL_ERROR is thrown before anything changes. CloudError is rethrown unchanged and any
     * other exception becomes INTERNAL_ERROR. The upload sync step runs only after both
     * transactions have ended.
     */
    public void manageConflictWithBothVersion(ConflictedInkSpaceDocument serverCopyDocument) throws CloudError {

        // initialize InkSpace application database
        InkSpaceDBHelper editDbHelper = InkSpaceDBHelper.getInstance(context);
        if (!editDbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // initialize InkSpace application sync database
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // Stays 0 if the copy is never created, and then the upload sync step after the
        // transactions is skipped.
        int latestConflictDocumentId = 0;
        try {

            // start transaction of sync database
            syncDBHelper.getDB().beginTransactionNonExclusive();

            // start transaction of InkSpace edit db
            editDbHelper.getDB().beginTransactionNonExclusive();


            // now create a new copy of conflicted document
            latestConflictDocumentId = manageConflictInsertAsNewRecord(editDbHelper, serverCopyDocument.getId());

            NotificationDao notificationDao = NotificationDao.getInstance(this.context);
            // delete all pending document notifications from sync db for this document
            notificationDao.deletePendingDocumentNotifications(syncDBHelper, serverCopyDocument.getId());


            // Notification entry for the new copy. The entry for the original document is filled
            // in by manageConflictWithServerVersion.
            NotificationData.Document newlyAddedNotificationDocument = new NotificationData.Document();
            newlyAddedNotificationDocument.setDocumentId(latestConflictDocumentId);
            newlyAddedNotificationDocument.setDocumentDetailsUpdate((byte)0);
            newlyAddedNotificationDocument.setAction((byte)3);

            NotificationData.Document updatedNotificationDocument = new NotificationData.Document();
            // apply the server version to the original document
            manageConflictWithServerVersion(syncDBHelper, serverCopyDocument, false, updatedNotificationDocument);

            //notification
            ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<NotificationData.Document>();
            updatedDocuments.add(newlyAddedNotificationDocument);
            updatedDocuments.add(updatedNotificationDocument);
            // The notification rows are written through the sync database inside its open
            // transaction, so they roll back with the other sync changes.
            int downloadSyncId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDBHelper, updatedDocuments, new ArrayList<>());
            NotificationManager nm = NotificationManager.getInstance();
            nm.sendDownloadSyncCompletedNotification(downloadSyncId);

            // set transaction of editDb as successful
            editDbHelper.getDB().setTransactionSuccessful();
            // set transaction of syncDb as successful
            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // end transaction
            if (editDbHelper.getDB().inTransaction()) {
                editDbHelper.getDB().endTransaction();
            }

            // end transaction
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }
        // Runs after both transactions have ended. A VERSION_UPDATE_REQUIRED error thrown here
        // does not undo the copy or the server version already stored.
        if (latestConflictDocumentId > 0) {
            if (UploadSyncManager.isVersionUpdateRequired()) {

                // create a processed ids for future synchronization
                UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                processedData.setDocumentId(latestConflictDocumentId);
                processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                processedData.setAPIAction(UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW);
                // Records the new copy so that a later sync can upload it as a new document once
                // the version update is done.
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(processedData, false);

                // The caller must still handle this error, even though the conflict itself has
                // already been resolved locally.
                throw CloudError.VERSION_UPDATE_REQUIRED;
            } else {
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(latestConflictDocumentId, false, false, true);
            }
        }
    }

    /**
     * Delete all edit document records and its respectively referenced pages and its strokes,
     * regardless of their edit status.
     */
    public int deleteEditedDocumentReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper, int documentId)
            throws CloudError {

        // Returns the number of "document" rows deleted. Page deletions are not counted.
        int noOfRowsDeleted = 0;


        // Pages are removed through PageDao first, so that their strokes go before the parent
        // document row.
        Cursor childPagesIdCursor = inkSpaceDBHelper.getDB().query(
                "page",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(documentId)},
                null,
                null,
                null);

        if (childPagesIdCursor.moveToFirst()) {
            do {
                // A NULL local_id is passed on as page id 0.
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteEditedPageReferencesForceFully(inkSpaceDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);



        // File paths are read before the document row is deleted, because they are stored only in
        // that row.
        Cursor filePathCursor = inkSpaceDBHelper.getDB().query(
                "document",
                new String[]{"file_path", "preview_image_path"},
                "local_id = ?",
                new String[] {String.valueOf(documentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);
        if (filePathCursor.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<String>();

            if (!filePathCursor.isNull(0)) {
                filesToDelete.add(filePathCursor.getString(0));
            }
            if (!filePathCursor.isNull(1)) {
                filesToDelete.add(filePathCursor.getString(1));
            }

            // delete ink/file
            CacheFile.deleteFiles(filesToDelete);
        }
        InkSpaceDBHelper.closeCursor(filePathCursor);

        // This step writes to the sync database, not the edit database the caller passed in.
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // revert back the edit_status in document_base
        ContentValues updateStatus = new ContentValues();
        updateStatus.put("edit_status", Short.valueOf((short) 0));
        inkSpaceSyncDBHelper.getDB().update(
                "document_base",
                updateStatus,
                "local_id = ?",
                new String[] {String.valueOf(documentId)});

        // delete properties of document, if exists
        inkSpaceDBHelper.getDB().delete("document_property", "document_id = ?", new String[] {String.valueOf(documentId)});

        // delete document
        noOfRowsDeleted = inkSpaceDBHelper.getDB().delete("document", "local_id = ?", new String[] {String.valueOf(documentId)});
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT " + String.format("local_id=%s", documentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document#" + documentId);
        }
        return noOfRowsDeleted;
    }

    /**
     * delete edit document records and its respectively referenced pages and its strokes
     */
    public int deleteEditedDocumentReferences(InkSpaceDBHelper inkSpaceDBHelper, int documentId)
            throws CloudError {

        int noOfRowsDeleted = 0;

        // Stays null when no edited copy exists (error 4000). In that case no files and no
        // document row are deleted.
        DocumentEntity editDocument = null;
        try {
            editDocument = getDocumentEdited(documentId);
        } catch (CloudError ce) {
            // error code 4000 means no edited copy exists; go on without one
            if (ce.getErrorCode() != 4000) {
                throw ce;
            }
        }

        Cursor childPagesIdCursor = inkSpaceDBHelper.getDB().query(
                "page",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(documentId)},
                null,
                null,
                null);

        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                // Each page call overwrites the count. If the document row is not deleted below,
                // the method returns the last page's result, or 0 when there are no pages.
                noOfRowsDeleted = PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteEditedPageReferences(inkSpaceDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);

        if ((editDocument != null)) {
            // Files are removed only when the edited copy's file status is 0.
            if (editDocument.getFileUpdatedStatus() == 0) {

                Cursor filePathCursor = inkSpaceDBHelper.getDB().query(
                        "document",
                        new String[]{"file_path", "preview_image_path"},
                        "local_id = ?",
                        new String[] {String.valueOf(documentId)},
                        null, // don't group the rows
                        null, // don't filter by row groups
                        null);
                if (filePathCursor.moveToFirst()) {
                    ArrayList<String> filesToDelete = new ArrayList<String>();

                    if (!filePathCursor.isNull(0)) {
                        filesToDelete.add(filePathCursor.getString(0));
                    }
                    if (!filePathCursor.isNull(1)) {
                        filesToDelete.add(filePathCursor.getString(1));
                    }

                    // delete ink/file
                    CacheFile.deleteFiles(filesToDelete);
                }
                InkSpaceDBHelper.closeCursor(filePathCursor);
            }
        }

        // delete document if not edited
        if (editDocument != null
        && (editDocument.getEditStatus() == 0)
                && (editDocument.getDocumentPropertyEditStatus() == 0)
                && (editDocument.getDocumentChildEditStatus() == 0))
        {
            InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // revert back the edit_status in document_base
            ContentValues updateStatus = new ContentValues();
            updateStatus.put("edit_status", Short.valueOf((short) 0));
            inkSpaceSyncDBHelper.getDB().update(
                    "document_base",
                    updateStatus,
                    "local_id = ?",
                    new String[] {String.valueOf(documentId)});

            // delete properties of document, if exists
            inkSpaceDBHelper.getDB().delete("document_property", "document_id = ?", new String[] {String.valueOf(documentId)});

            // delete document
            noOfRowsDeleted = inkSpaceDBHelper.getDB().delete("document", "local_id = ?", new String[] {String.valueOf(documentId)});

        }
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT " + String.format("local_id=%s", documentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document#" + documentId);
        }
        return noOfRowsDeleted;
    }

    /**
     * delete base document records and its respectively referenced pages and its strokes
     */
    public int deleteBaseDocumentReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int localDocumentId)
            throws CloudError {

        // Returns the number of "document_base" rows deleted. The page loop's counts are
        // overwritten by that delete.
        int noOfRowsDeleted = 0;


        Cursor childPagesIdCursor = inkSpaceSyncDBHelper.getDB().query(
                "page_base",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null,
                null,
                null);

        // Base pages are removed through PageDao before the base document row.
        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                noOfRowsDeleted = PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteBasePageReferences(inkSpaceSyncDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);
        // Paths are read from "document_base" before its row is deleted.
        Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query(
                "document_base",
                new String[]{"file_path", "preview_image_path"},
                "local_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);
        if (filePathCursor.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<String>();

            if (!filePathCursor.isNull(0)) {
                filesToDelete.add(filePathCursor.getString(0));
            }
            if (!filePathCursor.isNull(1)) {
                filesToDelete.add(filePathCursor.getString(1));
            }

            // delete ink/file
            CacheFile.deleteFiles(filesToDelete);
        }
        InkSpaceDBHelper.closeCursor(filePathCursor);


        // delete properties of base document, if exists
        inkSpaceSyncDBHelper.getDB().delete("document_property_base", "document_id = ?", new String[] {String.valueOf(localDocumentId)});

        // delete document
        noOfRowsDeleted = inkSpaceSyncDBHelper.getDB().delete("document_base", "local_id = ?", new String[] {String.valueOf(localDocumentId)});
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT_BASE " + String.format("local_id=%s", localDocumentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_base#" + localDocumentId);
        }
        return noOfRowsDeleted;
    }



    /**
     * delete conflict document records and its respectively referenced pages and its strokes
     */
    public int deleteConflictedDocumentReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int localDocumentId)
            throws CloudError {

        // Returns the number of "document_conflict" rows deleted. The page loop's counts are
        // overwritten by that delete.
        int noOfRowsDeleted = 0;

        Cursor childPagesIdCursor = inkSpaceSyncDBHelper.getDB().query(
                "page_conflict",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null,
                null,
                null);

        // Conflict pages are removed through PageDao before the conflict document row.
        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                noOfRowsDeleted = PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedPageReferences(inkSpaceSyncDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);
        // Paths are read from "document_conflict" before its row is deleted.
        Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query(
                "document_conflict",
                new String[]{"file_path", "preview_image_path"},
                "local_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);
        if (filePathCursor.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<String>();

            if (!filePathCursor.isNull(0)) {
                filesToDelete.add(filePathCursor.getString(0));
            }
            if (!filePathCursor.isNull(1)) {
                filesToDelete.add(filePathCursor.getString(1));
            }

            // delete ink/file
            CacheFile.deleteFiles(filesToDelete);
        }
        InkSpaceDBHelper.closeCursor(filePathCursor);


        // delete properties of conflict document, if exists
        inkSpaceSyncDBHelper.getDB().delete("document_property_conflict", "document_id = ?", new String[] {String.valueOf(localDocumentId)});

        // delete document
        noOfRowsDeleted = inkSpaceSyncDBHelper.getDB().delete("document_conflict", "local_id = ?", new String[] {String.valueOf(localDocumentId)});
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT_CONFLICT " + String.format("local_id=%s", localDocumentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_conflict#" + localDocumentId);
        }
        return noOfRowsDeleted;
    }






    /**
     * True when either edit status is 1, or when either local edit date is later than
     * lastSyncedDate. For example, with lastSyncedDate 1000 and local_edit_date 1001 the result is
     * true. Returns false when there is no row for documentId.
     */
    private boolean isDocumentHaveLocalEdits(int documentId, long lastSyncedDate) throws CloudError {
        boolean isDocumentHaveLocalEdits = false;

        // initialize InkSpace application database
        InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // Throws INTERNAL_ERROR when the edit database cannot be opened, rather than returning
        // false.
        if (!inkSpaceDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor localEditsCursor = inkSpaceDBHelper.getDB().query(
                "document",
                new String[] {"edit_status", "document_property_edit_status", "local_edit_date", "local_property_edit_date"},
                "local_id = ?",
                new String[] {String.valueOf(documentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);

        boolean cursorActive = localEditsCursor.moveToFirst();
        if (cursorActive) {
            int fileEditStatus = localEditsCursor.getInt(0);
            int docPropertyEditStatus =localEditsCursor.getInt(1);
            long localDocumentEditDate = localEditsCursor.getLong(2);
            long localDocumentPropertyEditDate =localEditsCursor.getLong(3);

            if (fileEditStatus == 1
                    || docPropertyEditStatus == 1
                    || (localDocumentEditDate > lastSyncedDate)
                    || (localDocumentPropertyEditDate > lastSyncedDate)) {
                isDocumentHaveLocalEdits = true;
            } else {
                isDocumentHaveLocalEdits = false;
            }
        }
        InkSpaceDBHelper.closeCursor(localEditsCursor);

        return isDocumentHaveLocalEdits;
    }



    /**
     * Compares the edited copy with the base copy in the sync database. Only the name, the preview
     * image status and the preview image path are checked.
     */
    public boolean isDocumentLevelEdited(int documentId) throws CloudError {
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        DocumentEntity editedDocument = getDocumentEdited(documentId);
        DocumentEntity baseDocument = getBaseDocument(documentId, inkSpaceSyncDBHelper);

        boolean isDocumentEdited = false;

        // compare document name, preview image status and preview image path
        if (!baseDocument.getDocumentName().equals(editedDocument.getDocumentName())) {
            isDocumentEdited = true;
        } else if (baseDocument.getPreviewImageStatus() != editedDocument.getPreviewImageStatus()) {
            isDocumentEdited = true;
        } else if (editedDocument.getPreviewImagePath() != null &&  editedDocument.getPreviewImagePath().length() > 0) {
            isDocumentEdited = true;
        }
        return isDocumentEdited;
    }


    /**
     * Only status 1 counts as edited. Any other value returns false.
     */
    public boolean isDocumentPropertyEdited(int documentId) throws CloudError {
        DocumentEntity editedDocument = getDocumentEdited(documentId);
        return (editedDocument.getDocumentPropertyEditStatus() == 1) ? true : false;
    }


    /**
     * Only status 1 counts as edited. Any other value returns false.
     */
    public boolean isDocumentChildEdited(int documentId) throws CloudError {
        DocumentEntity editedDocument = getDocumentEdited(documentId);
        return (editedDocument.getDocumentChildEditStatus() == 1) ? true : false;
    }

    /**
     * clear data in edit database
     */
    public  int clearEditDocuments(InkSpaceDBHelper dbHelper) throws CloudError {

        // delete pages first
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearEditPages(dbHelper);

        // delete document_property first
        dbHelper.getDB().delete("document_property", null, null);

        // delete documents
        return dbHelper.getDB().delete("document", null, null);
    }




    /**
     * clear data in sync database
     */
    public int clearBaseDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {

        // delete pages first
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearBasePages(dbHelper);

        // delete document_property_base first
        dbHelper.getDB().delete("document_property_base", null, null);

        // delete base documents
        return dbHelper.getDB().delete("document_base", null, null);
    }


    /**
     * clear data in sync database
     */
    public  int clearConflictDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {

        // delete pages first
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearConflictPages(dbHelper);

        // delete document_property_conflict first
        dbHelper.getDB().delete("document_property_conflict", null, null);

        // delete conflict documents
        return dbHelper.getDB().delete("document_conflict", null, null);
    }



}
