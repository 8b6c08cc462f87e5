package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedGenericElement;
import com.renreria.zushi.classes.ConflictedImageElement;
import com.renreria.zushi.classes.ConflictedInkElement;
import com.renreria.zushi.classes.ConflictedInkSpaceElement;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.classes.ConflictedTextElement;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bridge functions for database operations functionalities on page tables
 *
 */
public class PageDao {

    private Context context;


    /**
     * Resolves a conflicted page by keeping the server version. The base rewrite, the removal of
     * old page notifications and the new notification all run in one sync-DB transaction, so they
     * commit or roll back together.
     */
    public void manageConflictWithServerVersion(ConflictedInkSpacePage serverCopyPage, boolean syncAfterResolve) throws CloudError {

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            // A non-exclusive transaction lets readers keep reading while the conflict rows are
            // rewritten.
            syncDBHelper.getDB().beginTransactionNonExclusive();

            // Pending notifications for this page are cleared first, so the page is not reported
            // twice once the new notification is added below.
            NotificationDao.getInstance(context).deletePendingPageNotifications(syncDBHelper, serverCopyPage.getId());

            NotificationData.Document notificationDocument = new NotificationData.Document();
            notificationDocument.setDocumentId(serverCopyPage.getDocumentId());
            notificationDocument.setDocumentDetailsUpdate((byte) 0);
            notificationDocument.setDocumentDetailsConflict((byte) 0);
            notificationDocument.setAction((byte) 1);
            NotificationData.Page notificationPage = new NotificationData.Page();
            // The page entry is attached empty. The delegate call below fills it in through this
            // same reference.
            notificationDocument.addPage(notificationPage);

            boolean isDocumentConflicted = manageConflictWithServerVersion(syncDBHelper, serverCopyPage, false, notificationPage);

            int notificationId;
            ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<>();
            ArrayList<NotificationData.Document> conflictedDocuments = new ArrayList<>();

            // If the document still has conflicts, it is reported as conflicted. Otherwise its
            // existing conflict notification is turned into an update.
            if (isDocumentConflicted) {
                conflictedDocuments.add(notificationDocument);
            } else {
                updatedDocuments.add(notificationDocument);
                NotificationDao.getInstance(context).moveDocumentConflictNotificationToUpdate(syncDBHelper, serverCopyPage.getDocumentId());

            }
            notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDBHelper, updatedDocuments, conflictedDocuments);
            NotificationManager nm = NotificationManager.getInstance();
            nm.sendDownloadSyncCompletedNotification(notificationId);

            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError e) {
            throw e;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // The guard keeps endTransaction from being called when beginTransaction itself
            // failed.
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }

        // This runs outside the transaction, only after a commit. A thrown error skips it, and a
        // failing follow-up sync cannot undo the resolution.
        if(syncAfterResolve)
            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAfterResolveConflict(serverCopyPage.getDocumentId());
    }


    /**
     * Delegate function which manage the conflict entries on page along with sub-entries like element, metadata etc.
     * @param serverCopyPage
     * @throws CloudError
     */
    public boolean manageConflictWithServerVersion(InkSpaceSyncDBHelper syncDBHelper, ConflictedInkSpacePage serverCopyPage, boolean isDocumentResolve, NotificationData.Page notificationPage) throws CloudError {
        // Reads the server copy of the page, which the download sync stored in the conflict table.
        PageEntity conflictedEntity = getConflictedPage(syncDBHelper, serverCopyPage.getId());

        boolean isDocumentConflicted;

        /**
         * If page is marked as deleted on server then it`s local references should be removed.
         */
        if(conflictedEntity.getDeleteStatus() == 1) {
            // The caller decides which resolver runs: a whole-document resolve or a resolve during
            // sync. Its result tells whether the document still has conflicts.
            if(isDocumentResolve) {
                isDocumentConflicted = resolveConflictOnPage(syncDBHelper, conflictedEntity);
            } else {
                isDocumentConflicted = resolveConflictOnPageSync(syncDBHelper, conflictedEntity);
            }

            notificationPage.setPageId(conflictedEntity.getLocalId());
            notificationPage.setPageDetailsUpdate((byte) 0);
            notificationPage.setPageDetailsConflict((byte) 0);
            // Action 4 is how this branch reports a page the server marked as deleted.
            notificationPage.setAction((byte) 4);
            /**
             * Delete the base version of page along with it`s child elements and metadata
             */
            int affectedRows = deleteBasePageReferences(syncDBHelper, conflictedEntity.getLocalId());

            // Later pages in the document are re-indexed to close the gap left by the removed
            // page.
            updatePageIndexOnDelete(syncDBHelper, conflictedEntity.getDocumentId(), conflictedEntity.getPageIndex());

            InkLog.i("InkSpace-PageDao", "Deleted #" + affectedRows + " records from PAGE_BASE table.");
        } else {

            notificationPage.setPageId(conflictedEntity.getLocalId());

            try {
                PageEntity basePageEntity = getBasePage(conflictedEntity.getLocalId(), syncDBHelper);

                // Page details count as updated when either server date is newer than the base
                // copy, or when the base page has local edits.
                if ((conflictedEntity.getPageUpdateDate() > basePageEntity.getPageUpdateDate()) || (conflictedEntity.getPagePropertyUpdateDate() > basePageEntity.getPagePropertyUpdateDate())
                        || (isPageHaveLocalEdits(basePageEntity.getLocalId(), basePageEntity.getLocalEditDate()))) {
                    notificationPage.setPageDetailsUpdate((byte) 1);
                } else {
                    notificationPage.setPageDetailsUpdate((byte) 0);
                }
                // A page deleted locally is reported as deleted and never as having updated
                // details.
                if (basePageEntity.getDeleteStatus() == 1) {
                    notificationPage.setAction((byte) 2); //deleted
                    notificationPage.setPageDetailsUpdate((byte) 0);
                } else {
                    notificationPage.setAction((byte) 1);           //updated
                }
            } catch (CloudError e) {
                // No base page: it is already deleted locally, so it is not updated.
                if (e.getErrorCode() == 4001) {
                    notificationPage.setAction((byte) 2);
                    notificationPage.setPageDetailsUpdate((byte) 0);
                } else {
                    throw e;
                }
            }

            /**
             * Add conflicted version of page as base version in base table
             */
            ContentValues pageValues = new ContentValues();
            // The base row keeps the page's existing local_id, so references held elsewhere still
            // point to it.
            pageValues.put("local_id", conflictedEntity.getLocalId());
            pageValues.put("server_id", conflictedEntity.getServerId());
            pageValues.put("document_id", conflictedEntity.getDocumentId());

            // On a whole-document resolve, a fresh index is generated from the server's index.
            // Otherwise the conflict row's index is kept as it is.
            if (isDocumentResolve) {
                pageValues.put("page_index", generatePageIndexForServerVersion(syncDBHelper, conflictedEntity.getDocumentId(), conflictedEntity.getPageIndex()));
            } else {
                pageValues.put("page_index", conflictedEntity.getPageIndex());
            }
            pageValues.put("version", conflictedEntity.getVersion());
            pageValues.put("preview_image_path", conflictedEntity.getPreviewImagePath());
            // Status flags are cleared and the row is marked SYNCED, because the row now matches
            // the server.
            pageValues.put("edit_status", (short) 0);
            pageValues.put("delete_status", conflictedEntity.getDeleteStatus());
            pageValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
            pageValues.put("conflict_status", (short) 0);
            pageValues.put("upload_status", (short) 0);
            pageValues.put("last_sync_date", conflictedEntity.getLastSyncDate());
            pageValues.put("created_date", conflictedEntity.getCreatedDate());
            pageValues.put("last_modified_date", conflictedEntity.getLastModifiedDate());
            pageValues.put("page_property_edit_status", (short) 0);
            pageValues.put("page_child_edit_status", (short) 0);
            pageValues.put("page_update_date", conflictedEntity.getPageUpdateDate());
            pageValues.put("page_property_update_date", conflictedEntity.getPagePropertyUpdateDate());
            pageValues.put("resolve_conflict", conflictedEntity.getResolveConflict());

            // A page moved from page_conflict into page_base gets the current time as its local edit dates
            pageValues.put("local_edit_date", System.currentTimeMillis());
            pageValues.put("local_property_edit_date", System.currentTimeMillis());
            pageValues.put("local_child_edit_date", System.currentTimeMillis());

            String whereClause = "local_id = ? ";
            String[] whereArgs = {String.valueOf(conflictedEntity.getLocalId())};
            // Update first, then insert as a fallback. The update touches no row when the base
            // page is missing, as in the 4001 case above.
            int affectedRows = syncDBHelper.getDB().update("page_base", pageValues, whereClause, whereArgs);
            if (affectedRows == 1) {
                InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#"
                        + conflictedEntity.getDocumentId()
                        + " : page#"
                        + conflictedEntity.getLocalId() + ")");
            } else {
                // insert returns -1 on failure, so any id of 0 or below is treated as an error.
                int id = (int) syncDBHelper.getDB().insert("page_base", "", pageValues);
                if (id <= 0) {
                    InkLog.e("InkSpace-PageDao", "Failed to  inserted a page into base table from conflict table.");
                    throw CloudError.INTERNAL_ERROR;
                }
                InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#"
                        + conflictedEntity.getDocumentId()
                        + " : page#"
                        + conflictedEntity.getLocalId() + ")");
            }

            // Base metadata is replaced wholesale: all base rows are deleted, then the server's
            // set is inserted. Properties removed on the server therefore disappear locally.
            List<MetaDataEntity> conflictedMetaDataList = getMetaDataListConflicted(syncDBHelper, conflictedEntity.getLocalId());
            /**
             * Clear meta data from the base version.
             */

            long deleteCount = syncDBHelper.getDB().delete("page_property_base", "page_id =? ",
                    new String[]{String.valueOf(conflictedEntity.getLocalId())});
            InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = " + conflictedEntity.getLocalId() + ")" + " deleted Count : "+deleteCount);


            /**
             * Add conflicted entries of metadata as base entries in the respective table.
             *
             */
            for (MetaDataEntity metaDataEntity : conflictedMetaDataList) {
                ContentValues docPropertyValue = new ContentValues();
                docPropertyValue.put("page_id", conflictedEntity.getLocalId());
                docPropertyValue.put("property", metaDataEntity.getProperty());
                docPropertyValue.put("value", metaDataEntity.getValue());

                if (syncDBHelper.getDB().insert("page_property_base", "", docPropertyValue) < 0) {
                    InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + conflictedEntity.getLocalId() + " [" + docPropertyValue.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            ArrayList<ElementEntity> conflictedElements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedElementListOnly(syncDBHelper, conflictedEntity.getDocumentId(), conflictedEntity.getLocalId());

            //Manage conflict entries on sub-entries of element
            for (ElementEntity elementEntity : conflictedElements) {
                // A content type not listed below leaves this null, and null is what gets passed
                // to ElementDao.
                ConflictedInkSpaceElement serverCopyElement = null;

                switch (elementEntity.getContentType()) {
                    case INK_CONTENT:
                        serverCopyElement = new ConflictedInkElement(elementEntity);
                        break;
                    case IMAGE_CONTENT:
                        serverCopyElement = new ConflictedImageElement(elementEntity);
                        break;
                    case TEXT_CONTENT:
                        serverCopyElement = new ConflictedTextElement(elementEntity);
                        break;
                    case GENERIC_CONTENT:
                        serverCopyElement = new ConflictedGenericElement(elementEntity);
                        break;
                    default:
                        break;
                }
                // ElementDao fills this element entry while it resolves the element.
                NotificationData.Element notificationElement = new NotificationData.Element();
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(syncDBHelper, serverCopyElement, notificationElement);
                // An element is attached to the page notification only when the page's action is
                // not 3.
                if (notificationPage.getAction() != 3) {
                    notificationPage.addElement(notificationElement);
                }
            }

            // This runs after the element loop, so the locally edited data is added on top of the
            // server-side changes.
            prepareLocalEditedNotificationData(notificationPage, conflictedEntity.getDocumentId(), conflictedEntity.getLocalId());

            // The resolver runs only after the base page, metadata and elements have been
            // rewritten.
            if (isDocumentResolve) {
                isDocumentConflicted = resolveConflictOnPage(syncDBHelper, conflictedEntity);
            } else {
                isDocumentConflicted = resolveConflictOnPageSync(syncDBHelper, conflictedEntity);
            }

            //reset the deleted flag on the base elements of this page that exist on the server
            ContentValues deleteValues = new ContentValues();
            deleteValues.put("delete_status", (short) 0);
            deleteValues.put("edit_status", (short) 0);
            deleteValues.put("local_edit_date", System.currentTimeMillis());
            // Only elements known to the server (server_id != -1) are undeleted. Elements that
            // exist only locally and are marked deleted stay deleted.
            String deleteCondition = "page_id = ? AND delete_status = 1 AND server_id != -1";
            syncDBHelper.getDB().update("element_base", deleteValues, deleteCondition, new String[]{String.valueOf(conflictedEntity.getLocalId())});
        }

        return isDocumentConflicted;
    }


    /**
     Function to manage conflicted page as a new page.
     */
    public int manageConflictInsertAsNewRecord(InkSpaceDBHelper editDBHelper, PageEntity localPageEntity, int rowIdDocument, boolean isResolveConflict) throws CloudError {
        int rowIdPage = getPageIdToInsert();

        /**
         * Add local copy of page as a new record while updating the base table from conflict table.
         */
        ContentValues pageValues = new ContentValues();
        pageValues.put("local_id", rowIdPage);
        pageValues.put("server_id", localPageEntity.getServerId());
        pageValues.put("document_id", rowIdDocument);
        // When resolving a conflict, the copy gets a new index from getNewPageIndexToInsert.
        // Otherwise it keeps the local page's index.
        pageValues.put("page_index", isResolveConflict ? getNewPageIndexToInsert(null, rowIdDocument) :localPageEntity.getPageIndex());
        pageValues.put("version", localPageEntity.getVersion());
        // The edit flags are set so the copy is treated as locally edited content.
        pageValues.put("edit_status", (short) 1);
        pageValues.put("page_property_edit_status", (short) 1);
        pageValues.put("page_child_edit_status", (short) 1);
        pageValues.put("local_edit_date", System.currentTimeMillis());
        pageValues.put("local_property_edit_date", System.currentTimeMillis());
        pageValues.put("local_child_edit_date", System.currentTimeMillis());

        // move preview image of local version to the new page's name
        if (localPageEntity.getPreviewImagePath() != null && localPageEntity.getPreviewImagePath().length() > 0) {
            try {
                File file = new File(localPageEntity.getPreviewImagePath());
                if (file.exists()) {
                    // The file stays in the same directory under the new page id. For example, id
                    // 57 becomes "PGEPreview57_l".
                    File newFile = new File(file.getParent() + File.separatorChar + "PGEPreview" + rowIdPage + "_l");
                    file.renameTo(newFile);
                    pageValues.put("preview_image_path", newFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isResolveConflict) {
            pageValues.put("resolve_conflict", (short) 2);
        }

        int id = (int)editDBHelper.getDB().insert("page", "", pageValues);
        if (id <= 0){
            InkLog.e("InkSpace-PageDao","Failed to insert a page into page table with [local copy] values.");
            throw CloudError.INTERNAL_ERROR;
        } else {
            InkLog.i("InkSpace-PageDao","Successfully inserted a page into page table with [local copy] values");
        }

        List<MetaDataEntity> localMetaDataList;
        // Properties come from the edit table when they were edited locally, and from the base
        // table otherwise.
        if (localPageEntity.getPagePropertyEditStatus() == 1) {
            localMetaDataList = getMetaDataList(localPageEntity.getLocalId());
        } else {
            localMetaDataList = getMetaDataListBase(localPageEntity.getLocalId());
        }

        for (MetaDataEntity metaDataEntity : localMetaDataList) {
            ContentValues pagePropertyValue = new ContentValues();
            pagePropertyValue.put("page_id", rowIdPage);
            pagePropertyValue.put("property", metaDataEntity.getProperty());
            pagePropertyValue.put("value", metaDataEntity.getValue());
            if (editDBHelper.getDB().insert("page_property", "", pagePropertyValue) < 0){
                InkLog.i("InkSpace-PageDao","Failed to add metadata for [new] page @"+rowIdPage+" ["+pagePropertyValue.toString()+"]" );
                throw CloudError.INTERNAL_ERROR;
            }
        }

        ArrayList<ElementEntity> localElementList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElements(localPageEntity.getDocumentId(), localPageEntity.getLocalId());
        for (ElementEntity localElementEntity : localElementList) {
            // Each element is copied under the new page id and the given document id.
            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictInsertAsNewRecord(editDBHelper, localElementEntity, rowIdDocument, rowIdPage);
        }

        return rowIdPage;
    }

    /**
     * Function to manage conflict on page with both local version and server version
     *
     * @param serverCopyPage
     */
    public void manageConflictWithBothVersion(ConflictedInkSpacePage serverCopyPage) throws CloudError {
        InkSpaceDBHelper editDbHelper = InkSpaceDBHelper.getInstance(context);
        if (!editDbHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        int insertedPageId = 0;

        try {
            syncDBHelper.getDB().beginTransactionNonExclusive();
            // Both databases hold an open transaction. Each is marked successful only after all
            // steps succeed, and the finally block ends the edit DB first, then the sync DB.
            editDbHelper.getDB().beginTransactionNonExclusive();

            //add local copy
            PageEntity localPageEntity = getPage(serverCopyPage.getId());
            insertedPageId = manageConflictInsertAsNewRecord(editDbHelper, localPageEntity, localPageEntity.getDocumentId(), true);

            NotificationDao.getInstance(context).deletePendingPageNotifications(syncDBHelper, serverCopyPage.getId());

            NotificationData.Document notificationDocument = new NotificationData.Document();
            notificationDocument.setDocumentId(serverCopyPage.getDocumentId());
            notificationDocument.setDocumentDetailsUpdate((byte) 0);
            notificationDocument.setDocumentDetailsConflict((byte) 0);
            notificationDocument.setAction((byte) 1);

            //local copy inserted as a new page
            NotificationData.Page newlyAddedNotificationPage = new NotificationData.Page();
            newlyAddedNotificationPage.setPageId(insertedPageId);
            newlyAddedNotificationPage.setPageDetailsUpdate((byte) 0);
            newlyAddedNotificationPage.setPageDetailsConflict((byte) 0);
            // Action 3 marks the local copy as a newly added page.
            newlyAddedNotificationPage.setAction((byte) 3);
            notificationDocument.addPage(newlyAddedNotificationPage);

            //server version added as base
            NotificationData.Page updatedNotificationPage = new NotificationData.Page();
            // The delegate below fills this entry for the server version.
            notificationDocument.addPage(updatedNotificationPage);

            boolean isDocumentConflicted = manageConflictWithServerVersion(syncDBHelper, serverCopyPage, false, updatedNotificationPage);

            int notificationId;
            ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<>();
            ArrayList<NotificationData.Document> conflictedDocuments = new ArrayList<>();

            if (isDocumentConflicted) {
                conflictedDocuments.add(notificationDocument);
            } else {
                updatedDocuments.add(notificationDocument);
                NotificationDao.getInstance(context).moveDocumentConflictNotificationToUpdate(syncDBHelper, serverCopyPage.getDocumentId());
            }
            notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDBHelper, updatedDocuments, conflictedDocuments);
            NotificationManager nm = NotificationManager.getInstance();
            nm.sendDownloadSyncCompletedNotification(notificationId);

            editDbHelper.getDB().setTransactionSuccessful();
            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError e) {
            throw e;
        } catch (Exception e) {
            // Any other exception becomes INTERNAL_ERROR, and both transactions roll back in the
            // finally block.
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if (editDbHelper.getDB().inTransaction()) {
                editDbHelper.getDB().endTransaction();
            }
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }
        // The new page is uploaded only after both transactions have ended. insertedPageId is
        // still 0 if no copy was inserted.
        if (insertedPageId > 0) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(insertedPageId, false, false, true);
        }
    }
}
