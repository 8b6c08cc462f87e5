package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedCanvasDocument;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.classes.ConflictedPageDocument;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for document records and their conflict resolution.
 */
public class DocumentDao {

    /**
     * Resolves a document conflict by keeping the copy from the conflict table. A conflicted
     * document with delete_status 1 has its conflict resolved and its base references removed. Any
     * other document is copied over its document_base row, along with its metadata and conflicted
     * pages. The caller's notificationPackage is filled in either way.
     */
    public void manageConflictWithServerVersion(InkSpaceSyncDBHelper syncDBHelper,
                                                ConflictedInkSpaceDocument conflictedServerCopy, boolean syncAfterResolve, NotificationData.Document notificationPackage) throws CloudError {
        DocumentEntity conflictedDocument = null;
        String docDeleteWhereClause = null;
        String[] docWhereArguments = null;
        // This call is outside the try block, so its exceptions reach the caller unchanged. A null
        // result fails at the next line and becomes INTERNAL_ERROR.
        conflictedDocument = getConflictedDocument(conflictedServerCopy.getId());
        try {

            if (conflictedDocument.getDeleteStatus() == 1) {
                resolveConflictOnDocument(syncDBHelper, conflictedDocument);
                // delete base document reference
                int deleteStatus = deleteBaseDocumentReferences(syncDBHelper, conflictedDocument.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deleteStatus + " records from DOCUMENT_BASE table.");

                // prepare notfication data
                notificationPackage.setDocumentId(conflictedDocument.getLocalId());
                notificationPackage.setDocumentDetailsUpdate((byte) 0);
                notificationPackage.setDocumentDetailsConflict((byte) 0);
                // Action 4 with both detail flags 0 is how a delete resolution is reported.
                notificationPackage.setAction((byte) 4);
                // This early return skips the page and element revert below. It also skips the
                // sync, even when syncAfterResolve is true.
                return;

            } else {
                // get base document date before updating the document to update
                // status
                DocumentEntity baseDocument = getBaseDocument(conflictedDocument.getLocalId(), syncDBHelper);
                // document base document
                ContentValues values = new ContentValues();
                // update base document
                values.put("local_id", conflictedDocument.getLocalId());
                values.put("server_id", conflictedDocument.getServerId());
                values.put("user_id", conflictedDocument.getUserId());
                values.put("version", conflictedDocument.getVersion());
                values.put("document_type", conflictedDocument.getDocumentType());
                // The name is written only when it is non-empty, so an update keeps the existing
                // base name. An insert leaves the name unset.
                if (conflictedDocument.getDocumentName() != null
                        && conflictedDocument.getDocumentName().length() > 0) {
                    values.put("name", conflictedDocument.getDocumentName());
                }


                //set edit status

                //reset edited status only if nothing is edited and the document is synced
                if (conflictedDocument.getEditStatus() == 0 && conflictedDocument.getDocumentPropertyEditStatus() == 0 && conflictedDocument.getDocumentChildEditStatus() == 0 && conflictedDocument.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
                    // The base row counts as unedited only when all three edit flags are 0 and the
                    // copy is SYNCED. Any other combination stores 1.
                    values.put("edit_status", (short) 0);
                } else {
                    values.put("edit_status", (short) 1);
                }
                values.put("delete_status", conflictedDocument.getDeleteStatus());

                values.put("sync_status", conflictedDocument.getSyncStatus());
                values.put("conflict_status",conflictedDocument.getConflictStatus());
                values.put("upload_status", conflictedDocument.getUploadStatus());
                values.put("preview_image_status", conflictedDocument.getPreviewImageStatus());
                values.put("preview_image_path", conflictedDocument.getPreviewImagePath());
                values.put("file_size", conflictedDocument.getFileSize());
                values.put("file_path", conflictedDocument.getFilePath());
                values.put("last_sync_date", conflictedDocument.getLastSyncDate());
                values.put("created_date", conflictedDocument.getCreatedDate());
                values.put("last_modified_date", conflictedDocument.getModifiedDate());
                values.put("file_updated_status", conflictedDocument.getFileUpdatedStatus());
                values.put("document_property_edit_status", conflictedDocument
                        .getDocumentPropertyEditStatus());
                values.put("page_id", conflictedDocument.getPageId());
                values.put("document_child_edit_status", conflictedDocument.getDocumentChildEditStatus());
                values.put("document_update_date", conflictedDocument.getDocumentUpdateDate());
                values.put("document_property_update_date", conflictedDocument
                        .getDocumentPropertyUpdateDate());
                // All three local edit dates are set to the current time, not copied from the
                // conflict row.
                values.put("local_edit_date", System.currentTimeMillis());
                values.put("local_property_edit_date", System.currentTimeMillis());
                values.put("local_child_edit_date", System.currentTimeMillis());
                docDeleteWhereClause = "local_id = ? ";
                docWhereArguments =
                        new String[]{String.valueOf(conflictedDocument.getLocalId())};
                // The row is updated first, and inserted only when the update did not report
                // exactly one row.
                int result =
                        syncDBHelper.getDB().update("document_base", values,
                                docDeleteWhereClause, docWhereArguments);
                if (result == 1) {
                    InkLog.i(
                            "InkSpace-DocumentDao",
                            "Successfully updated a base document with values from a conflict table, document of type = "
                                    + conflictedDocument.getDocumentType() + " (doc#"
                                    + conflictedDocument.getLocalId() + " : page#"
                                    + conflictedDocument.getPageId() + ")");
                } else {
                    // insert returns the new row id, or -1 on failure. Anything not above 0 raises
                    // INTERNAL_ERROR.
                    int returnValue =
                            (int) syncDBHelper.getDB().insert(
                                    "document_base", "", values);
                    if (returnValue > 0) {
                        InkLog.i(
                                "InkSpace-DocumentDao",
                                "Successfully inserted a document into base table from conflict table with values, document of type = "
                                        + conflictedDocument.getDocumentType() + " (doc#"
                                        + conflictedDocument.getLocalId() + " : page#"
                                        + conflictedDocument.getPageId() + ")");
                    } else {
                        InkLog.e("InkSpace-DocumentDao",
                                "Failed to  inserted a document into base table from conflict table.");

                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // save metadata into base table
                List<MetaDataEntity> metadataList =
                        getMetaDataListConflicted(syncDBHelper, conflictedDocument.getLocalId());
                // The conflict metadata list is read before this delete. Every base property of
                // the document is then replaced by that list. An empty list leaves the document
                // with no base metadata.
                docDeleteWhereClause = "document_id =? ";
                docWhereArguments =
                        new String[]{String.valueOf(conflictedDocument.getLocalId())};
                long baseMetadataDeleted =
                        syncDBHelper.getDB().delete("document_property_base",
                                docDeleteWhereClause, docWhereArguments);
                InkLog.i(
                        "InkSpace-DocumentDao",
                        "Successfully deleted metadata from base document (document_id = "
                                + conflictedDocument.getLocalId() + ") deleted Count : "
                                + baseMetadataDeleted);

                for (MetaDataEntity metaData : metadataList) {
                    ContentValues metaDataValues = new ContentValues();
                    metaDataValues.put("document_id", conflictedDocument.getLocalId());
                    metaDataValues.put("property", metaData.getProperty());
                    metaDataValues.put("value", metaData.getValue());
                    long returnValue =
                            syncDBHelper.getDB().insert(
                                    "document_property_base", "",
                                    metaDataValues);
                    // The first failed insert throws. Rows written before it are not undone here.
                    if (returnValue < 0) {
                        InkLog.i(
                                "InkSpace-DocumentDao",
                                "Failed to add metadata for base document @"
                                        + conflictedDocument.getLocalId() + " ["
                                        + metaDataValues.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
                // prepare notfication data
                notificationPackage.setDocumentId(conflictedDocument.getLocalId());
                notificationPackage.setAction((byte) 1);

                // baseDocument was read before the update above, so these comparisons use the old
                // base dates. The details flag is 1 when the conflict copy is newer in content or
                // properties, or when local edits exist.
                if (conflictedDocument.getDocumentUpdateDate() > baseDocument
                        .getDocumentUpdateDate()
                        || conflictedDocument.getDocumentPropertyUpdateDate() > baseDocument
                        .getDocumentPropertyUpdateDate()
                        || isDocumentHaveLocalEdits(baseDocument.getLocalId(), baseDocument
                        .getLocalEditDate())) {
                    notificationPackage
                            .setDocumentDetailsUpdate((byte) 1);
                } else {
                    notificationPackage
                            .setDocumentDetailsUpdate((byte) 0);
                }

                // resolve the conflicted pages of the document as well
                ArrayList<PageEntity> pageEntityList ;
                // A page document resolves every conflicted page it owns. A canvas document
                // resolves only the page named by its page_id. Each nested resolution asks for a
                // sync after it finishes.
                if (conflictedServerCopy instanceof ConflictedPageDocument) {
                    pageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPagesOnly(conflictedDocument.getLocalId(),syncDBHelper);
                    for (PageEntity conflictedPageEntity : pageEntityList){

                        NotificationData.Page notificationPackagePage = new NotificationData.Page();
                        ConflictedInkSpacePage conflictedInkSpacePage= new ConflictedInkSpacePage(conflictedPageEntity);
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(syncDBHelper,conflictedInkSpacePage,true,notificationPackagePage);
                        notificationPackage.addPage(notificationPackagePage);
                    }
                } else if (conflictedServerCopy instanceof ConflictedCanvasDocument) {
                    int pageId = conflictedDocument.getPageId();

                    PageEntity conflictedPageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPageOnly(syncDBHelper,pageId);
                    // A canvas with no conflicted page adds no page to the notification.
                    if (conflictedPageEntity != null) {

                        NotificationData.Page notificationPackagePage = new NotificationData.Page();
                        ConflictedInkSpacePage conflictedInkSpacePage= new ConflictedInkSpacePage(conflictedPageEntity);
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(syncDBHelper,conflictedInkSpacePage,true,notificationPackagePage);
                        notificationPackage.addPage(notificationPackagePage);
                    }

                }

                // Locally edited pages are reported as well. addOrUpdatePage merges them with the
                // page entries already added above.
                pageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPagesEdited(conflictedDocument.getLocalId());
                for (PageEntity pageEntity :pageEntityList){
                    NotificationData.Page notificationPackagePage = new NotificationData.Page();
                    notificationPackagePage.setPageId(pageEntity.getLocalId());
                    // A page deleted after reaching the server gets action 2. A page never sent to
                    // the server (server_id -1) gets action 5. Any other page gets action 1.
                    if(pageEntity.getServerId() != -1L && pageEntity.getDeleteStatus()== 1){
                        //server
                        notificationPackagePage.setAction((byte) 2);
                    }else if(pageEntity.getServerId() == -1L){
                        notificationPackagePage.setAction((byte) 5);
                    }else{
                        //local page
                        notificationPackagePage.setAction((byte) 1);
                        // Page details count as updated when page properties were edited or a
                        // preview image path is set.
                        if(pageEntity.getPagePropertyEditStatus() == 1 || pageEntity.getPreviewImagePath().length() > 0){
                            notificationPackagePage.setPageDetailsUpdate((byte) 1);
                        }

                    }

                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).prepareLocalEditedNotificationData(notificationPackagePage,pageEntity.getDocumentId(),pageEntity.getLocalId());
                    notificationPackage.addOrUpdatePage(notificationPackagePage);
                }
            }

            // mark conflict record as resolved
            resolveConflictOnDocument(syncDBHelper, conflictedDocument);

            // Revert deleted pages and elements
            {

                // undo pages deleted and reset edit statuses
                String pageDeleteWhereClause =
                        "document_id = ? AND delete_status = 1 AND server_id != -1";
                // Only pages already on the server (server_id != -1) are undeleted, and their edit
                // flags are cleared. Local-only pages are left as they are.
                String[] pageWhereArguments =
                        {String.valueOf(conflictedDocument.getLocalId())};
                ContentValues pageValue = new ContentValues();
                pageValue.put("delete_status", (short) 0);
                pageValue.put("edit_status", (short) 0);
                pageValue.put("page_child_edit_status", (short) 0);
                pageValue.put("page_property_edit_status", (short) 0);
                syncDBHelper.getDB().update("page_base", pageValue, pageDeleteWhereClause,pageWhereArguments);


                //element delete status
                String elementDeleteWhereClause =
                        "document_id = ? AND delete_status = 1 AND server_id != -1";

                //reset delete and edit statuses
                ContentValues elementValue = new ContentValues();
                // Elements follow the same rule as pages. Deleted elements known to the server are
                // restored and their edit flags cleared.
                elementValue.put("delete_status", (short) 0);
                elementValue.put("edit_status", (short) 0);
                elementValue.put("element_property_edit_status", (short) 0);
                syncDBHelper.getDB().update("element_base", elementValue, elementDeleteWhereClause,
                        new String[]{String.valueOf(conflictedDocument.getLocalId())});


                //update the page indicies
                int pageIndex = 0;
                String pageIndexWhereClause =
                        "document_id = ?";
                String[] pageIndexWhereArguments =
                        {String.valueOf(conflictedDocument.getLocalId())};
                // Every page of the document, local-only ones included, is renumbered from 1 in
                // server_id order. For example, server ids -1, 10 and 12 get page_index 1, 2 and
                // 3.
                Cursor pageIndexCursor = syncDBHelper.getDB().query("page_base",
                        new String[]{"local_id"},
                        pageIndexWhereClause,
                        pageIndexWhereArguments, null, null, "server_id");
                // A document with no pages skips the renumbering.
                if (pageIndexCursor.moveToFirst()) {
                    int pageUpdateId = 0;
                    // One ContentValues object is reused. Each put overwrites page_index before
                    // the update.
                    ContentValues updateIndexValue = new ContentValues();
                    do {
                        pageUpdateId = pageIndexCursor.getInt(0);
                        pageIndex++;
                        updateIndexValue.put("page_index", pageIndex);
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateBasePage(updateIndexValue,
                                pageUpdateId, syncDBHelper);
                    } while (pageIndexCursor.moveToNext());
                }
                InkSpaceDBHelper.closeCursor(pageIndexCursor);

            }
        } catch (CloudError e) {
            // CloudError is rethrown unchanged. Every other exception is logged and becomes
            // INTERNAL_ERROR.
            throw e;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        // The sync runs only after a non-delete resolution finishes without an error.
        if (syncAfterResolve) {
            syncDocumentAfterResolveConflict(conflictedDocument.getLocalId());
        }
    }

    public void syncDocumentAfterResolveConflict(int localDocumentId) throws CloudError {
        int autoUploadStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus();
        // Syncing happens only when the user's auto-upload status is 1. Any other value does
        // nothing.
        if (autoUploadStatus == 1) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(localDocumentId, false);
        }
    }


    /**
     * Copies a conflicted document into the document table of editDBHelper under a new local id.
     * Its files, metadata and pages move with it. Returns the new local id.
     */
    public int manageConflictInsertAsNewRecord(InkSpaceDBHelper editDBHelper, int conflictedDocumentLocalId) throws CloudError {
        // This call is outside the try block, so its exceptions are not turned into
        // INTERNAL_ERROR.
        DocumentEntity docEntity = getDocument(conflictedDocumentLocalId);
        try {
            ContentValues values = new ContentValues();
            int returnValue;
            // The new id names the renamed files and becomes document_id for the copied metadata
            // and pages.
            int rowIdDocument = getDocumentIdToInsert();
            values.put("local_id", rowIdDocument);
            values.put("server_id", docEntity.getServerId());
            values.put("user_id", docEntity.getUserId());
            values.put("document_type", docEntity.getDocumentType());
            values.put("name", docEntity.getDocumentName());
            values.put("version", docEntity.getVersion());
            // The copy starts with its edit and property-edit flags set to 1.
            values.put("edit_status", (short) 1);
            values.put("preview_image_status", docEntity.getPreviewImageStatus());
            values.put("file_size", docEntity.getFileSize());
            values.put("file_path", docEntity.getFilePath());
            values.put("file_updated_status", docEntity.getFileUpdatedStatus());
            values.put("document_property_edit_status", (short) 1);
            // Type 2 documents start with child edit status 0. All other types start with 1.
            if (docEntity.getDocumentType() == 2) {
                values.put("document_child_edit_status", (short) 0);
            } else {
                values.put("document_child_edit_status", (short) 1);
            }
            values.put("resolve_conflict", (short) 2);
            values.put("local_edit_date", System.currentTimeMillis());
            values.put("local_property_edit_date", System.currentTimeMillis());
            values.put("local_child_edit_date", System.currentTimeMillis());

            // The preview file is moved, not copied, into the same folder. With a new id of 42 it
            // becomes "CVSPreview42_l". If the file does not exist, preview_image_path stays
            // unset.
            if (docEntity.getPreviewImagePath() != null
                    && docEntity.getPreviewImagePath().length() > 0) {
                try {
                    File oldFile = new File(docEntity.getPreviewImagePath());
                    if (oldFile.exists()) {
                        File newFile =
                                new File(oldFile.getParent() + File.separatorChar + "CVSPreview"
                                        + rowIdDocument + "_l");
                        oldFile.renameTo(newFile);
                        values.put("preview_image_path", newFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The document file is moved the same way, for example to "d42_l". If the file is
            // absent, file_path keeps the old path.
            if (docEntity.getFilePath() != null && docEntity.getFilePath().length() > 0) {
                try {
                    File oldFile = new File(docEntity.getFilePath());
                    if (oldFile.exists()) {
                        File newFile =
                                new File(oldFile.getParent() + File.separatorChar + "d"
                                        + rowIdDocument + "_l");
                        oldFile.renameTo(newFile);
                        values.put("file_path", newFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            returnValue =
                    (int) editDBHelper.getDB().insert("document", "", values);
            if (returnValue > 0) {
                InkLog.i(
                        "InkSpace-DocumentDao",
                        "Successfully inserted a document into document table with [local copy] values");
            } else {
                InkLog.e("InkSpace-DocumentDao",
                        "Failed to  inserted a document into document table with [local copy] values.");
                throw CloudError.INTERNAL_ERROR;
            }

            List<MetaDataEntity> metaDataEntityList;
            // Metadata comes from the edited property table when properties were edited. Otherwise
            // it comes from the base table.
            if (docEntity.getDocumentPropertyEditStatus() == 1) {
                metaDataEntityList = getMetaDataList(docEntity.getLocalId());
            } else {
                metaDataEntityList = getMetaDataListBase(docEntity.getLocalId());
            }
            // insert meta data entity list's into database
            for (MetaDataEntity metaData : metaDataEntityList) {
                ContentValues docPropertyValues = new ContentValues();
                docPropertyValues.put("document_id", rowIdDocument);
                docPropertyValues.put("property", metaData.getProperty());
                docPropertyValues.put("value", metaData.getValue());
                long documentPropertyId =
                        editDBHelper.getDB().insert("document_property", "",
                                docPropertyValues);
                if (documentPropertyId < 0) {
                    InkLog.i("InkSpace-DocumentDao",
                            "Failed to add metadata for [new] document @" + rowIdDocument + " ["
                                    + docPropertyValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            ArrayList<PageEntity> locakPageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                    .getPageList(docEntity.getLocalId());
            // pageId stays -1 when the document has no pages.
            int pageId = -1;

            // Each page is copied under the new document id. Only the id returned for the last
            // page is kept.
            for (PageEntity pageEntity : locakPageEntityList) {
                pageId = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .manageConflictInsertAsNewRecord(editDBHelper, pageEntity, rowIdDocument,
                                false);
            }

            //for a document of type 1 store the id of the last inserted page as the page id of the new document
            if (docEntity.getDocumentType() == 1) {

                ContentValues documentValue = new ContentValues();
                // For type 1 this stores -1 when no pages were copied.
                documentValue.put("page_id", pageId);
                editDBHelper.getDB().update("document", documentValue, "local_id=?", new String[]{String.valueOf(rowIdDocument)});
            }
            return rowIdDocument;
        } catch (CloudError e) {
            throw e;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

}
