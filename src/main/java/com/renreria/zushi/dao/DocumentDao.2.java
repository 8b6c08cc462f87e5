package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads documents by merging the sync database copy with the local edit copy. Also applies server
 * sync responses to the base and conflict tables while filling the UI notification data.
 */
public class DocumentDao {

    private InkSpaceDBHelper dbHelper;
    private Context context;

    /**
     * All Children (Pages) of a Document will be synced using this method.
     */
    private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper,
                                                                                     ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId,
                                                                                     int typeOfParentElement, NotificationData.Document document,
                                                                                     boolean isDocumentTreeConflicted) throws CloudError {

        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        // -- Starting Sync for Page Child Level --
        ArrayList<ParseUploadSyncResponse.PageEntitySync> pageEntitySyncArrayList = documentEntitySync.pageEntitySyncList;

        Iterator<ParseUploadSyncResponse.PageEntitySync> pageSyncIterator = pageEntitySyncArrayList.iterator();

        while (pageSyncIterator.hasNext()) {

            ParseUploadSyncResponse.PageEntitySync pageEntitySync = pageSyncIterator.next();
            PageEntity pageDetails = null;
            boolean hasPageLevelChanges;
            boolean hasPageLevelUpdates;
            try {
                pageDetails = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageEntitySync.serverId);

                // Equal dates count as current, so a page is re-synced only when the server date
                // is strictly newer. Skipped pages get no notification entry.
                if (pageDetails.getLastModifiedDate() >= pageEntitySync.updateDate) { // To get latest Sync response from Server.
                    InkLog.i("InkSpace-DocumentDao", "Page details are up to date. Skipping Sync for this Page.");
                    continue; // Skip the Page
                }
            } catch (CloudError e) {
                // 4001: page not found locally, it will be inserted below
                if (e.getErrorCode() != 4001) {
                    throw e;
                }
            }

            NotificationData.Page pageNotification = new NotificationData.Page();
            // Every page not skipped gets a notification entry, added before the insert or update
            // fills it in.
            document.addPage(pageNotification);

            if (pageDetails == null) {
                // Inserting Page from Server to DB
                boolean isDocumentConflicted = isDocumentTreeConflicted ? false : true;

                // The flag passed is the inverse of isDocumentTreeConflicted: true when the
                // document tree is not conflicted, false when it is.
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertPageFromServer(localId, syncDbHelper, pageEntitySync, typeOfParentElement,
                        isDocumentConflicted, pageNotification);
                uploadResponse.setAnyPagesUpdated(true); // Notifying UI to update the Document
            } else {
                // Updating Page property level changes from Server to DB

                if (pageDetails.getLastModifiedDate() < pageEntitySync.updateDate) { // To check for any changes in Page.
                    // In this branch the local page was found and was not skipped above, so its
                    // last modified date is always older than the server's and this flag is always
                    // set.
                    uploadResponse.setAnyPagesUpdated(true); // Notifying UI to update the Document if any changes are done in Page Level
                }

                ParseUploadSyncResponse.UploadResponse uploadResponse1 = new ParseUploadSyncResponse.UploadResponse();
                pageNotification.setPageId(pageDetails.getLocalId());
                pageNotification.setAction((byte) 1);

                hasPageLevelChanges = pageDetails.getEditStatus() == 1 || pageDetails.getPagePropertyEditStatus() == 1;

                // Details count as updated when either the page or the property update date from
                // the server is newer than the local one.
                hasPageLevelUpdates = pageEntitySync.pageUpdateDate > pageDetails.getPageUpdateDate() ||
                        pageEntitySync.propertyUpdateDate > pageDetails.getPagePropertyUpdateDate();

                pageNotification.setPageDetailsUpdate(hasPageLevelUpdates ? (byte) 1 : (byte) 0);

                // Stroke-level changes are merged directly only when the page has no local edit,
                // property or child changes and the document tree is not conflicted. Otherwise the
                // server page goes to the conflict path.
                if (!hasPageLevelChanges && pageDetails.getPageChildEditStatus() != 1 && !isDocumentTreeConflicted) {
                    // Checking & Updating Stroke Level Changes from Server
                    uploadResponse1 = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageFromServer(syncDbHelper, pageEntitySync, pageDetails, typeOfParentElement, pageNotification);

                } else {
                    // Inserting Page Details from Server to Conflict DB

                    uploadResponse1 = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateConflictedPageFromServer(syncDbHelper, pageEntitySync, pageDetails, typeOfParentElement, pageNotification, isDocumentTreeConflicted);
                }

                if (uploadResponse1.isConflicted()) {

                    // A page conflict also stores the server's document copy in the conflict
                    // table. For a notebook the conflict row's page_id is pointed at this page.
                    insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, localId, false);
                    if (typeOfParentElement == 1) { // Checking if Current Document is Notebook
                        ContentValues values = new ContentValues();
                        values.put("page_id", pageDetails.getLocalId());
                        syncDbHelper.getDB().update("document_conflict", values, "local_id = ?", new String[]{String.valueOf(localId)});

                    }

                    // Marks both the page and its document as conflicted in the base tables, and
                    // queues both ids in the download-sync conflict lists.
                    setPageConflictStatus(syncDbHelper, pageDetails.getDocumentId(), pageDetails.getLocalId());

                    uploadResponse.setConflicted(true);
                    // Each conflicted page overwrites needToRetry, so the value from the last
                    // conflicted page in the server list wins. The conflicted flag, once set, is
                    // never cleared.
                    uploadResponse.setNeedToRetry(uploadResponse1.isNeedToRetry());
                }

            }
        }

        // -- Starting CD Sync for Page Child Level --
        ArrayList<PageEntity> pageEntityArrayList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllPageList(localId);

        // This pass walks the local page list rather than the server list, so a page can get an
        // entry here in addition to one from the loop above. Only locally edited pages get
        // entries.
        Iterator<PageEntity> pageCDIterator = pageEntityArrayList.iterator();

        while (pageCDIterator.hasNext()) {

            PageEntity pageEntity = pageCDIterator.next();
            // The unsynced check runs first, so a page that was never uploaded (server id -1) and
            // was also deleted locally is reported with action 3, not 5.
            if ((pageEntity.getEditStatus() == 1) && (pageEntity.getServerId() == -1)) {

                NotificationData.Page pageNotification = new NotificationData.Page();
                pageNotification.setPageId(pageEntity.getLocalId());
                pageNotification.setAction((byte) 3);
                document.addPage(pageNotification);

            } else if ((pageEntity.getEditStatus() == 1) && (pageEntity.getDeleteStatus() == 1)) {

                NotificationData.Page pageNotification = new NotificationData.Page();
                pageNotification.setPageId(pageEntity.getLocalId());
                pageNotification.setAction((byte) 5);
                document.addPage(pageNotification);

            }
        }

        return uploadResponse;

    }

    /**
     * If a Document is DIRTY and Conflict has occurred with Server DOCUMENT, then
     * all Document details from Server will be added to Conflict Table.
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedDocumentFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync,
                                                                                     DocumentEntity documentEntity,
                                                                                     NotificationData.Document document, boolean isDocumentTreeConflicted) throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // Deleted on both sides: nothing is written and the response stays unconflicted. Neither
        // this branch nor the next one reaches the version and last-modified update at the end.
        if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 1) {
        } else if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 0) {
            // To introduce a conflict here, as there is a change in Document Delete Status

            uploadResponse.setConflicted(true);
            uploadResponse.setNeedToRetry(false);

            // Inserting Updated Document details from Server to Document Conflict Table.
            insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
            // Updating UI Document Details
            uploadResponse.setDocumentDeleted(true);
            document.setAction((byte) 4);
            document.setDocumentDetailsUpdate((byte) 0);

        } else {
            // Checking for DOCUMENT Level Changes & Updating UI
            boolean isInsertedToConflictTable = false;
            if (documentEntitySync.documentUpdateDate > documentEntity.getDocumentUpdateDate()) {
                // Server changes are applied directly only when there are no local document edits
                // and the tree is not already conflicted.
                if (documentEntity.getEditStatus() != 1 && !isDocumentTreeConflicted) {
                    // No need to introduce conflict as there are no local Changes after conflict from Server
                    updateDocumentLevelChangesFromServer(syncDbHelper, documentEntitySync);
                } else {
                    document.setAction((byte) 1);
                    // Need to introduce conflict as there are local Changes after conflict from Server.
                    //Add Document Details from Server to Conflict Table
                    isInsertedToConflictTable = insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
                    // A conflict is reported only when the document itself was edited locally.
                    // When only the tree is conflicted, the server copy is stored but no
                    // document-level conflict is flagged.
                    if (documentEntity.getEditStatus() == 1) { // Conflict is introduced in Document details
                        uploadResponse.setConflicted(true);
                        uploadResponse.setDocumentLevelConflicted(true);
                        uploadResponse.setNeedToRetry(false);

                        //Update UI Document Details
                        document.setDocumentDetailsConflict((byte) 1);
                        document.setDocumentDetailsUpdate((byte) 0);
                    }

                }

            }

            // Checking for PROPERTY Level Changes & Updating UI
            if (documentEntitySync.propertyUpdateDate > documentEntity.getDocumentPropertyUpdateDate()) {
                if (documentEntity.getDocumentPropertyEditStatus() != 1 && !isDocumentTreeConflicted) {
                    // No need to introduce conflict as there are no local Changes after conflict from Server
                    updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), true);
                } else {
                    // Need to introduce conflict as there are local Changes after conflict from Server.
                    if (!isInsertedToConflictTable) {
                        // Reached only when the document-level step above did not insert the
                        // server copy, so one conflict row serves both checks. The flag holds the
                        // insert's return value, so a false return there leads to a second insert
                        // here.
                        if (documentEntity.getDocumentPropertyEditStatus() == 1) { // Conflict is introduced in Document details
                            uploadResponse.setConflicted(true);
                            uploadResponse.setNeedToRetry(false);

                            //Update UI Document Details
                            document.setDocumentDetailsConflict((byte) 1);
                            document.setDocumentDetailsUpdate((byte) 0);
                        }
                        document.setAction((byte) 1);
                        //Add Document Details from Server to Conflict Table
                        insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
                    }
                    // The property update is applied in both branches. Only the last argument
                    // differs: false once a conflict path was taken.
                    updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
                }
            }

            // Only document type 1 maps to parent type 1; every other type maps to 0.
            int typeOfParentElement = documentEntity.getDocumentType() == 1 ? 1 : 0;

            // Child Level Updates will be done here plus it will update Page Counter details.
            ParseUploadSyncResponse.UploadResponse uploadResponse2 = updateChildLevelChangesFromServer(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), typeOfParentElement, document, isDocumentTreeConflicted);

            // Pages-updated is copied unconditionally, but conflicted and needToRetry are copied
            // only when a child conflicted. In that case the child's needToRetry replaces the
            // false set for a document-level conflict above.
            uploadResponse.setAnyPagesUpdated(uploadResponse2.isAnyPagesUpdated());

            // In that case, if any conflict has occurred at child levels, it should notify UI about it.
            if (uploadResponse2.isConflicted()) { // To Notify UI of Document & Page Level Conflict

                // Always true here.
                uploadResponse.setConflicted(uploadResponse2.isConflicted());
                uploadResponse.setNeedToRetry(uploadResponse2.isNeedToRetry());
            }

            // Updating UI Document Properties based on above code conditions
            ContentValues values = new ContentValues();
            if (documentEntity.getDocumentType() == 1) { // If Document is Notebook
                values.put("page_id", documentEntity.getPageId());
            }
            values.put("version", documentEntitySync.version);
            values.put("last_modified_date", documentEntitySync.updateDate);
            // Version and last modified date go to the conflict copy when the tree is conflicted,
            // otherwise to the base row, matched by server id. For a notebook the local page_id is
            // written back with them.
            syncDbHelper.getDB().update(isDocumentTreeConflicted ? "document_conflict" :
                    "document_base", values, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
        }
        return uploadResponse;
    }


    /**
     * Checks if DOCUMENT and its CHILDREN are conflicted based on Server's response.
     */
    public ParseUploadSyncResponse.UploadResponse checkIsDocumentConflicted(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync,
                                                                            DocumentEntity documentEntity) throws CloudError {

        // Tests the same server-newer and local-edit conditions as
        // updateConflictedDocumentFromServer, but writes nothing to the database itself.
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // Deleted on both sides is not a conflict.
        if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 1) {

        } else if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 0) {
            uploadResponse.setConflicted(true);
        } else {
            if (documentEntitySync.documentUpdateDate > documentEntity.getDocumentUpdateDate() && documentEntity.getEditStatus() == 1) {
                uploadResponse.setConflicted(true);
            }
            if (documentEntitySync.propertyUpdateDate > documentEntity.getDocumentPropertyUpdateDate() && documentEntity.getDocumentPropertyEditStatus() == 1) {
                uploadResponse.setConflicted(true);
            }
            int typeOfParentElement = documentEntity.getDocumentType() == 1 ? 1 : 0;
            ParseUploadSyncResponse.UploadResponse uploadResponse1 = checkChildLevelConflicts(documentEntitySync, documentEntity.getLocalId(), typeOfParentElement);
            if (uploadResponse1.isConflicted()) {
                uploadResponse.setConflicted(uploadResponse1.isConflicted());
            }
        }
        return uploadResponse;

    }

    /**
     * Helps to check CHILDREN conflicts.
     */
    private ParseUploadSyncResponse.UploadResponse checkChildLevelConflicts(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId,
                                                                            int typeOfParentElement) throws CloudError {

        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        // -- For Page Level
        ArrayList<ParseUploadSyncResponse.PageEntitySync> pageEntitySyncArrayList = documentEntitySync.pageEntitySyncList;

        Iterator<ParseUploadSyncResponse.PageEntitySync> pageSyncIterator = pageEntitySyncArrayList.iterator();

        while (pageSyncIterator.hasNext()) {

            ParseUploadSyncResponse.PageEntitySync pageEntitySync = pageSyncIterator.next();
            PageEntity pageDetails = null;
            try {
                pageDetails = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageEntitySync.serverId);
                if (pageDetails.getLastModifiedDate() >= pageEntitySync.updateDate) { // To get latest Sync response from Server.
                    InkLog.i("InkSpace-DocumentDao", "Page details are up to date. Skipping Sync for this Page.");
                    continue; // Skip the Page
                }
            } catch (CloudError e) {
                // 4001: page not found locally
                if (e.getErrorCode() != 4001) {
                    throw e;
                }
            }
            // Pages absent locally (4001) have nothing to conflict with and are passed over. Of
            // the rest, only pages with local edit, child or property changes are checked further.
            if (pageDetails != null) {
                ParseUploadSyncResponse.UploadResponse uploadResponse1 = new ParseUploadSyncResponse.UploadResponse();

                if ((pageDetails.getEditStatus() == 1) || (pageDetails.getPageChildEditStatus() == 1)
                        || (pageDetails.getPagePropertyEditStatus() == 1)) {
                    // Checking further any conflicts at Child Level (Stroke Level)
                    uploadResponse1 = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).checkPageLevelConflicts(pageEntitySync, pageDetails, typeOfParentElement);
                }
                if (uploadResponse1.isConflicted()) {
                    // Conflict is introduced based on Child Strokes Level conflict.
                    uploadResponse.setConflicted(true);
                }
            }
        }
        return uploadResponse;
    }

    /**
     * Set Conflict status to a DOCUMENT and PAGE.
     */
    private void setPageConflictStatus(InkSpaceSyncDBHelper syncDbHelper, int documentId, int pageId) {
        ContentValues values = new ContentValues();
        values.put("conflict_status", (short) 1);

        syncDbHelper.getDB().update("page_base", values, "local_id = ?", new String[]{String.valueOf(pageId)});
        syncDbHelper.getDB().update("document_base", values, "local_id = ?", new String[]{String.valueOf(documentId)});

        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.DOCUMENT, documentId);
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.PAGE, pageId);
    }

    /**
     * Gets a Document for its local id.
     */
    public DocumentEntity getDocument(int localId) throws CloudError {

        DocumentEntity baseDocumentEntity = null;
        // The sync database is opened first, and a failure throws INTERNAL_ERROR before anything
        // is read.
        InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String documentSQL = "select * from document_base where local_id= " + localId;
        Cursor cursor = syncDbHelper.getDB().rawQuery(documentSQL, null);

        // A missing base row is only logged here; an edit row alone is enough.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            baseDocumentEntity = new DocumentEntity(cursor);
            syncDbHelper.closeCursor(cursor);
        } else {
            syncDbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
        }

        DocumentEntity documentEntity = null;

        // The dbHelper field is reassigned on every call.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        documentSQL = "select * from document where local_id= " + localId;
        cursor = dbHelper.getDB().rawQuery(documentSQL, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntity = new DocumentEntity(cursor);
            if (baseDocumentEntity == null) {
                InkSpaceDBHelper.closeCursor(cursor);
                // With no base row, edit statuses come from the edit row's own dates, where -1
                // means never edited locally.
                if (documentEntity.getLocalEditDate() != -1) {
                    documentEntity.setEditStatus(1);
                } else {
                    documentEntity.setEditStatus(0);
                }
                if (documentEntity.getLocalPropertyEditDate() != -1) {
                    documentEntity.setDocumentPropertyEditStatus(1);
                } else {
                    documentEntity.setDocumentPropertyEditStatus(0);
                }
                if (documentEntity.getLocalChildEditDate() != -1) {
                    documentEntity.setDocumentChildEditStatus(1);
                } else {
                    documentEntity.setDocumentChildEditStatus(0);
                }
                baseDocumentEntity = documentEntity;
            } else {
                // Edited values win only when the edit row's local edit date is strictly newer.
                // Example: with base 100 and edit 150, the name, file and delete status come from
                // the edit row with edit status 1. With edit 100, the base values are kept with
                // status 0.
                if (documentEntity.getLocalEditDate() > baseDocumentEntity.getLocalEditDate()) {
                    baseDocumentEntity.setDocumentName(documentEntity.getDocumentName());
                    baseDocumentEntity.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                    baseDocumentEntity.setFilePath(documentEntity.getFilePath());
                    baseDocumentEntity.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                    baseDocumentEntity.setDeleteStatus(documentEntity.getDeleteStatus());
                    baseDocumentEntity.setEditStatus(1);
                    // The preview path is copied only for notebooks, judged by the base row's
                    // type.
                    if (baseDocumentEntity.getDocumentType() == 1) { // Document type is "NOTEBOOK"
                        baseDocumentEntity.setPreviewImagePath(documentEntity.getPreviewImagePath());
                    }
                } else {
                    baseDocumentEntity.setEditStatus(0);
                }
                // Property and child statuses use the same strict comparison, but no property or
                // child values are copied here.
                if (documentEntity.getLocalPropertyEditDate() > baseDocumentEntity.getLocalPropertyEditDate()) {
                    baseDocumentEntity.setDocumentPropertyEditStatus(1);
                } else {
                    baseDocumentEntity.setDocumentPropertyEditStatus(0);
                }
                if (documentEntity.getLocalChildEditDate() > baseDocumentEntity.getLocalChildEditDate()) {
                    baseDocumentEntity.setDocumentChildEditStatus(1);
                } else {
                    baseDocumentEntity.setDocumentChildEditStatus(0);
                }
                // The resolve-conflict value always comes from the edit row.
                baseDocumentEntity.setResolveConflict(documentEntity.getResolveConflict());
                InkSpaceDBHelper.closeCursor(cursor);
            }
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            if (baseDocumentEntity == null) {
                // Thrown only when neither database has the document.
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
        }

        return baseDocumentEntity;
    }

    /**
     * Gets a Document for its server id.
     */
    public DocumentEntity getDocumentWithServerId(long serverId) throws CloudError {

        DocumentEntity baseDocumentEntity = null;
        InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String documentSQL = "select * from document_base where server_id= " + serverId;
        Cursor cursor = syncDbHelper.getDB().rawQuery(documentSQL, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            baseDocumentEntity = new DocumentEntity(cursor);

            syncDbHelper.closeCursor(cursor);

        } else {
            syncDbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");

            // Unlike getDocument, a document without a base row is not found by server id, even if
            // an edit row exists.
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        DocumentEntity documentEntity = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        documentSQL = "select * from document where server_id= " + serverId;
        cursor = dbHelper.getDB().rawQuery(documentSQL, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntity = new DocumentEntity(cursor);
            if (documentEntity.getLocalEditDate() > baseDocumentEntity.getLocalEditDate()) {
                baseDocumentEntity.setDocumentName(documentEntity.getDocumentName());
                baseDocumentEntity.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                baseDocumentEntity.setFilePath(documentEntity.getFilePath());
                baseDocumentEntity.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                baseDocumentEntity.setDeleteStatus(documentEntity.getDeleteStatus());
                if (baseDocumentEntity.getDocumentType() == 1) { // Document type is "NOTEBOOK"
                    baseDocumentEntity.setPreviewImagePath(documentEntity.getPreviewImagePath());
                }
                baseDocumentEntity.setEditStatus(1);
            } else {
                baseDocumentEntity.setEditStatus(0);
            }
            if (documentEntity.getLocalPropertyEditDate() > baseDocumentEntity.getLocalPropertyEditDate()) {
                baseDocumentEntity.setDocumentPropertyEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentPropertyEditStatus(0);
            }
            if (documentEntity.getLocalChildEditDate() > baseDocumentEntity.getLocalChildEditDate()) {
                baseDocumentEntity.setDocumentChildEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentChildEditStatus(0);
            }
            baseDocumentEntity.setResolveConflict(documentEntity.getResolveConflict());
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            // A missing edit row is only logged; the base row is returned with its stored status
            // flags.
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");

            if (baseDocumentEntity == null) {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
        }
        return baseDocumentEntity;
    }

}
