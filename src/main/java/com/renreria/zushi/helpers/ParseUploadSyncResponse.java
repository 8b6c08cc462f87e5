/*
 * Applies the server's answers to document upload and delete requests to the local main and sync
 * databases, then sends notifications and, for some error codes, re-queues the upload through
 * UploadSyncManager. processDocumentUploadResponse parses a successful body into a
 * DocumentEntitySync tree of PageEntitySync and ElementEntitySync objects. It then either copies
 * that tree field by field onto local rows or passes it to ParseDownloadSyncResponse, which hands
 * back an UploadResponse. On failure it restores saved edit flags and picks a recovery step by
 * error code. deleteDocument removes the document after a successful delete, or restores it for
 * one error code. Sync-database writes run inside transactions: they are committed with
 * setTransactionSuccessful before endTransaction, and a finally block rolls them back otherwise.
 */
package com.renreria.zushi.helpers;

import android.content.ContentValues;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.MiscDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.ui.Logout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and nested static types, so it keeps no state between calls. Every
 * database, preference and notification effect goes through singletons fetched on each call with
 * the application context from CloudInkSpace.
 */
public class ParseUploadSyncResponse {

    /**
     * Log tag shared by the outer methods and the nested parse classes, which log under it when
     * content downloads are skipped or fail.
     */
    private static final String TAG = "ParseUploadSyncResponse";

    /**
     * Applies the outcome of one upload request. On 200, a page upload made as SAVE_AS_NEW copies
     * server ids, versions and dates onto local rows, and every other type and action hands the
     * parsed tree to ParseDownloadSyncResponse.processDocument. On any other code, the edit flags
     * recorded in jsonArray may be restored and the error code picks a recovery step. An upload
     * error notification follows unless the request was a retry. Any exception ends in the outer
     * catch, which decides whether a generic error notification is sent.
     */
    public static void processDocumentUploadResponse(UploadSyncManager.ProcessedData processedData, int responseCode, String response, String jsonArray, CloudError error) {
        // Fetched once and used for both completion and error notifications, including from the
        // outer catch.
        NotificationManager mNotificationManager = NotificationManager.getInstance();
        try {
            // Read before any update, so its edit flags reflect the local state when the response
            // arrives. The SAVE_AS_NEW path derives the document's new sync status from them, and
            // every notification here uses its local id.
            DocumentEntity docEntity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDocumentEdited(processedData.getDocumentId());
            // Only exactly 200 counts as success; every other code, including other 2xx codes,
            // goes to the failure branch.
            if (responseCode == 200) {
                    InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // A main database that fails to open throws INTERNAL_ERROR, which skips all
                    // local updates and lands in the outer catch.
                    if (!inkSpaceDBHelper.initDB()) {
                        throw CloudError.INTERNAL_ERROR;
                    }
                    JSONObject docResultJson = new JSONObject(response);

                    // Built with the request's document id as local id. The two-argument
                    // constructor passes false for isSyncAllPages, so parsing here never downloads
                    // content. Pages and elements come from the body's "pages" and "elements"
                    // arrays.
                    DocumentEntitySync documentEntitySync = new DocumentEntitySync(docResultJson, processedData.getDocumentId());
                    // Only a page upload made as SAVE_AS_NEW takes this field-by-field copy;
                    // documents, elements and all other actions go through processDocument below.
                    if (processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW && processedData.getType() == UploadSyncManager.SYNC_TYPE.PAGE) {
                        //Copying uploading changes for child elements & page of a document in 'Save As new'
                        if (!documentEntitySync.isDeleted) {
                            ContentValues docContentValues = new ContentValues();
                            // Any one of the three edit flags equal to 1 keeps the document
                            // pending. Example: edit status 0, property status 1 and child status
                            // 0 give NOT_SYNCED; all three at 0 give SYNCED.
                            boolean isDocEdited = docEntity.getEditStatus() == 1 || docEntity.getDocumentPropertyEditStatus() == 1 || docEntity.getDocumentChildEditStatus() == 1;
                            docContentValues.put("sync_status", isDocEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
                            //if the file has not been updated, clear its values and delete the local file
                            if (docEntity.getFileUpdatedStatus() == 0) {
                                // Size and path are reset together so the row no longer points at
                                // the file deleted just below; when the file was updated, both
                                // stay as they are.
                                docContentValues.put("file_size", 0);
                                docContentValues.put("file_path", "");
                                Utilities.deleteFile(docEntity.getFilePath());
                            }
                            // Written through the main database helper outside any transaction, so
                            // this update stays even if a later page or element step throws.
                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(inkSpaceDBHelper, processedData.getDocumentId(), docContentValues);
                            // copying updated page values
                            for (PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {
                                // A missing "temp_id" parses as -1, so only pages that came back
                                // with a positive temp id are written.
                                if (pageEntitySync.localId > 0) {
                                    InkLog.e(TAG, "Updating values of page @localId ::: " + pageEntitySync.localId);
                                    // The page row is read before its update, so the edit flags
                                    // used below describe local edits still pending.
                                    PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageEdited(pageEntitySync.localId);
                                    ContentValues pageContentValues = new ContentValues();
                                    pageContentValues.put("server_id", pageEntitySync.serverId);
                                    pageContentValues.put("page_index", pageEntitySync.pageIndex);
                                    pageContentValues.put("version", pageEntitySync.version);
                                    pageContentValues.put("last_modified_date", pageEntitySync.updateDate);
                                    pageContentValues.put("created_date", pageEntitySync.createDate);
                                    pageContentValues.put("page_update_date", pageEntitySync.pageUpdateDate);
                                    pageContentValues.put("page_property_update_date", pageEntitySync.propertyUpdateDate);

                                    // Same rule as for the document: any of edit, property or
                                    // child edit status at 1 leaves the page NOT_SYNCED.
                                    boolean isPageEdited = pageEntity.getEditStatus() == 1 || pageEntity.getPagePropertyEditStatus() == 1 || pageEntity.getPageChildEditStatus() == 1;
                                    pageContentValues.put("sync_status", isPageEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
                                    // resolve_conflict is cleared on every page written here.
                                    pageContentValues.put("resolve_conflict", 0);

                                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                    // The page_index already put above is replaced in whichever
                                    // branch runs, since a second put on the same key overwrites
                                    // the first.
                                    if (processedData.getType() == UploadSyncManager.SYNC_TYPE.DOCUMENT && processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.CREATE) {
                                        pageContentValues.put("page_index", pageEntitySync.pageIndex);
                                    } else {
                                        //Recomputing the page index against the server version
                                        pageDao.updatePageIndexOnDelete(null, processedData.getDocumentId(), pageEntity.getPageIndex());
                                        // updatePageIndexOnDelete first runs with the page's
                                        // current local index. generatePageIndexForServerVersion
                                        // then computes the stored index from the server's index.
                                        // Both calls are scoped to the request's document.
                                        pageContentValues.put("page_index", pageDao.generatePageIndexForServerVersion(null, processedData.getDocumentId(), pageEntitySync.pageIndex));
                                    }
                                    // All collected page columns go into one update on the main
                                    // database, keyed by the local id of the row read above.
                                    pageDao.updatePage(inkSpaceDBHelper, pageContentValues, pageEntity.getLocalId());

                                    // copying update elements of corresponding page
                                    for (ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                                        // Elements parse "temp_id" with optInt's default of 0 when
                                        // it is absent, so such an element fails this test and its
                                        // local row stays untouched.
                                        if (elementEntitySync.localId > 0) {
                                            ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementEdited(elementEntitySync.localId);
                                            ContentValues elementContentValues = new ContentValues();
                                            elementContentValues.put("server_id", elementEntitySync.serverId);
                                            elementContentValues.put("version", elementEntitySync.version);
                                            elementContentValues.put("last_modified_date", elementEntitySync.updateDate);
                                            elementContentValues.put("created_date", elementEntitySync.createDate);
                                            // Elements track only the single edit status, unlike
                                            // pages and documents, which also track property and
                                            // child edits.
                                            boolean isElementEdited = elementEntity.getEditStatus() == 1;
                                            elementContentValues.put("sync_status", isElementEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
                                            // When the element's file was not updated, its size
                                            // and data path are cleared and the local file
                                            // deleted, the same rule the document follows above.
                                            if (elementEntity.getFileUpdatedStatus() == 0) {
                                                elementContentValues.put("file_size", 0);
                                                elementContentValues.put("data_path", "");
                                                Utilities.deleteFile(elementEntity.getDataPath());
                                            }
                                            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                            elementDao.updateElement(inkSpaceDBHelper, elementContentValues, elementEntity.getLocalId());
                                        }
                                    }

                                    // The base-table copy uses the sync database helper, opened
                                    // again for each page. If it fails to open, INTERNAL_ERROR
                                    // leaves the loop, and the page and element updates already
                                    // written stay in place.
                                    InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                    if (!inkSpaceSyncDBHelper.initDB()) {
                                        throw CloudError.INTERNAL_ERROR;
                                    }
                                    try {
                                        // Each page copy gets its own transaction. An exception
                                        // from the copy is only printed, so the transaction ends
                                        // without being marked successful, that page's base copy
                                        // is rolled back, and the loop goes on.
                                        inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();
                                        //Copying page values to the base table
                                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromMainToBaseTable(pageEntitySync, inkSpaceSyncDBHelper);
                                        inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        inkSpaceSyncDBHelper.getDB().endTransaction();
                                    }
                                }
                            }
                        }
                        //Delete upload id & zip file
                        if (processedData.getUploadId() != null && !processedData.getUploadId().isEmpty()) {
                            // When the request carries an upload id, the three chunk preferences
                            // are removed together with the uploading zip file; otherwise only the
                            // plain zip file is deleted.
                            CloudBasePreference.removePreference("pref_chunk_upload_id");
                            CloudBasePreference.removePreference("pref_chunk_off_set");
                            CloudBasePreference.removePreference("pref_chunk_document_id");
                            if (processedData.getUploadingZipFile() != null) {
                                processedData.getUploadingZipFile().delete();
                            }
                        } else if (processedData.getZipFile() != null) {
                            processedData.getZipFile().delete();
                        }
                        // This path always passes false as the second argument, while the other
                        // success path passes the request's force-upload flag.
                        mNotificationManager.sendDocumentUploadCompletedNotification(docEntity.getLocalId(), false);
                        // Runs after the completion notification in both success paths.
                        MiscDao.getInstance().deletePendingRequests();
                    } else {
                        // The sync database must open before the transaction starts; otherwise
                        // INTERNAL_ERROR is thrown before any of the result is applied.
                        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        if (!inkSpaceSyncDBHelper.initDB()) {
                            throw CloudError.INTERNAL_ERROR;
                        }
                        // Only tested for a positive notification id after cleanup. When
                        // processDocument throws, the method rethrows before that test is reached.
                        UploadResponse uploadResponse = null;
                        try {
                            // The whole server result is applied in one sync-database transaction.
                            // Any exception is printed and turned into INTERNAL_ERROR, which skips
                            // the cleanup, the completion notification and the pending-request
                            // removal below.
                            inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();
                            InkLog.i(TAG, "Upload Response Transaction Started!!!!!!");
                            // The returned UploadResponse is kept for the notification id check
                            // after the completion notification.
                            uploadResponse = ParseDownloadSyncResponse.processDocument(inkSpaceSyncDBHelper, documentEntitySync, processedData, true);
                            inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
                            // Ending the transaction inside the try means the finally's
                            // inTransaction check is false on success. The finally only ends the
                            // transaction after an exception, which rolls the changes back.
                            inkSpaceSyncDBHelper.getDB().endTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw CloudError.INTERNAL_ERROR;
                        } finally {
                            if (inkSpaceSyncDBHelper.getDB().inTransaction()) {
                                inkSpaceSyncDBHelper.getDB().endTransaction();
                            }
                            InkLog.i(TAG, "Upload Response Transaction Ended!!!!!!");
                        }
                        // Same cleanup as in the SAVE_AS_NEW path, run only after the transaction
                        // committed.
                        if (processedData.getUploadId() != null && !processedData.getUploadId().isEmpty()) {
                            CloudBasePreference.removePreference("pref_chunk_upload_id");
                            CloudBasePreference.removePreference("pref_chunk_off_set");
                            CloudBasePreference.removePreference("pref_chunk_document_id");
                            if (processedData.getUploadingZipFile() != null) {
                                processedData.getUploadingZipFile().delete();
                            }
                        } else if (processedData.getZipFile() != null) {
                            processedData.getZipFile().delete();
                        }
                        mNotificationManager.sendDocumentUploadCompletedNotification(docEntity.getLocalId(), processedData.isForceUploadRequest());
                        MiscDao.getInstance().deletePendingRequests();
                        // A notification id above zero from processDocument also triggers a
                        // download-sync-completed notification for that id.
                        if (uploadResponse != null && uploadResponse.getNotificationId() > 0) {
                            NotificationManager.getInstance().sendDownloadSyncCompletedNotification(uploadResponse.getNotificationId());
                            InkLog.i(TAG, "Sending Sync Completed Notification [Document Name Changed]");
                        }
                    }
            } else {
                InkLog.i(TAG, "Server Failure!");
                // When the caller passed no error, one is derived from the status code and body.
                // It may still be null, which both the revert test and the final notification
                // handle.
                if (error == null) {
                    error = Utilities.generateCloudError(responseCode, response);
                }

                // Edit statuses are reverted unless the error is 503, 604 or 601
                if (error == null || (error.getErrorCode() != 503 && error.getErrorCode() != 604 && error.getErrorCode() != 601)) {

                    InkLog.i(TAG, "Reverting Edit Statuses");
                    // Pending requests are cleared before the flags are restored. Example: an
                    // error with code 603 passes the test above and restores flags, while 604
                    // leaves the current flags as they are.
                    MiscDao.getInstance().deletePendingRequests();
                    // jsonArray holds one object per row. Its "table" value selects the DAO: 0 for
                    // documents, 1 for pages, 2 for elements. Entries with any other value are
                    // skipped.
                    JSONArray editStatusDocumentArray = new JSONArray(jsonArray);
                    InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    ContentValues contentValues = new ContentValues();
                    for (int i = 0; i < editStatusDocumentArray.length(); i++) {
                        JSONObject editStatusJson = editStatusDocumentArray.optJSONObject(i);
                        // One ContentValues is reused for all entries, so it is cleared first.
                        // Only flags that are true are put, which sets them back to 1 and leaves
                        // every other column unchanged.
                        contentValues.clear();
                        if (editStatusJson.optInt("table", -1) == 0) {
                            if (editStatusJson.optBoolean("edit_status", false)) {
                                contentValues.put("edit_status", (short) 1);
                            }
                            if (editStatusJson.optBoolean("document_property_edit_status", false)) {
                                contentValues.put("document_property_edit_status", (short) 1);
                            }
                            if (editStatusJson.optBoolean("document_child_edit_status", false)) {
                                contentValues.put("document_child_edit_status", (short) 1);
                            }
                            if (editStatusJson.optBoolean("file_updated_status", false)) {
                                contentValues.put("file_updated_status", (short) 1);
                            }
                            if (contentValues.size() > 0) {
                                // A missing "localId" gives -1, which is passed to the DAO as it
                                // stands.
                                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocument(inkSpaceDBHelper, editStatusJson.optInt("localId", -1), contentValues);
                            }
                        } else if (editStatusJson.optInt("table", -1) == 1) {
                            if (editStatusJson.optBoolean("edit_status", false)) {
                                contentValues.put("edit_status", (short) 1);
                            }
                            // Page entries read the same document-named keys as table 0 and map
                            // them onto page columns. Example:
                            // {"table":1,"edit_status":true,"document_child_edit_status":true}
                            // sets edit_status and page_child_edit_status to 1 on that page.
                            if (editStatusJson.optBoolean("document_property_edit_status", false)) {
                                contentValues.put("page_property_edit_status", (short) 1);
                            }
                            if (editStatusJson.optBoolean("document_child_edit_status", false)) {
                                contentValues.put("page_child_edit_status", (short) 1);
                            }
                            if (contentValues.size() > 0) {
                                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePage(inkSpaceDBHelper, contentValues, editStatusJson.optInt("localId", -1));
                            }
                        } else if (editStatusJson.optInt("table", -1) == 2) {
                            // Element entries carry only the edit and file-updated flags.
                            if (editStatusJson.optBoolean("edit_status", false)) {
                                contentValues.put("edit_status", (short) 1);
                            }
                            if (editStatusJson.optBoolean("file_updated_status", false)) {
                                contentValues.put("file_updated_status", (short) 1);
                            }if (contentValues.size() > 0) {
                                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElement(inkSpaceDBHelper, contentValues, editStatusJson.optInt("localId", -1));
                            }
                        }
                    }
                }

                // With no error at all, none of the recovery steps run and only the notification
                // decision below applies.
                if (error != null) {
                    // Marks the document with a sync error. It re-queues the same upload only when
                    // the user's auto-upload status is 1, passing true as the third argument. The
                    // 604, 503 and 68 branch below re-queues unconditionally and passes false.
                    if (error.getErrorCode() == 603) {
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());

                        boolean reSyncRequestResolveConflict = false;
                        boolean reSyncRequestForceUpload = false;
                        boolean reSyncRequestAsCopy = false;

                        // The re-sync flags come from the request. Example: a force upload that is
                        // not SAVE_AS_NEW gives resolve conflict true, force upload true and as
                        // copy false. A plain SAVE_AS_NEW gives true, false, true. A normal upload
                        // gives all three false.
                        if (processedData.isForceUploadRequest() || processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW) {
                            reSyncRequestResolveConflict = true;
                        }
                        if (processedData.isForceUploadRequest()) {
                            reSyncRequestForceUpload = true;
                        }
                        if (processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW) {
                            reSyncRequestAsCopy = true;
                        }

                        // The auto-upload status is read from the user record at the time the
                        // error is handled.
                        UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        if (userDao.getAutoUploadStatus() == 1) {
                            // The request's type picks which item is re-queued, using the
                            // document, page or element id to match. A type outside these three
                            // cases re-queues nothing.
                            switch (processedData.getType()) {
                                case DOCUMENT:
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(processedData.getUniqueId(), processedData.getDocumentId(), true, false, reSyncRequestResolveConflict, reSyncRequestForceUpload, reSyncRequestAsCopy);
                                    break;
                                case PAGE:
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPage(processedData.getUniqueId(), processedData.getPageId(), true, false, reSyncRequestResolveConflict, reSyncRequestForceUpload, reSyncRequestAsCopy);
                                    break;
                                case ELEMENT:
                                    UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncElement(processedData.getUniqueId(), processedData.getElementId(), true, false, reSyncRequestResolveConflict, reSyncRequestForceUpload, reSyncRequestAsCopy);
                                    break;
                            }
                        }

                    } else if (error.getErrorCode() == 5001 || error.getErrorCode() == 69) {
                        // These codes mark the sync error and then drop the current session
                        // through Logout, before the error notification below.
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());
                        Logout.removeCurrentSession();
                    } else if (error.getErrorCode() == 4110) {
                        // The document is set back to NOT_SYNCED before the merge, so it stays
                        // pending even when the body has no "document" object or the sync database
                        // does not open.
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynStatusNotSynced(processedData.getDocumentId());
                        //Merging the server's document into the local tables
                        JSONObject jsonDocumentResponse = new JSONObject(response);
                        JSONObject jsonDocument = jsonDocumentResponse.optJSONObject("document");
                        if (jsonDocument != null) {
                            InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            if (inkSpaceSyncDBHelper.initDB()) {
                                try {
                                    inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();
                                    DocumentEntitySync documentEntitySync = new DocumentEntitySync(jsonDocument, processedData.getDocumentId());

                                    // processUploadDocument merges the server copy in the same
                                    // transaction. Its result decides whether this call ends here
                                    // or falls through to the upload error notification.
                                    UploadResponse uploadResponse = ParseDownloadSyncResponse.processUploadDocument(inkSpaceSyncDBHelper, documentEntitySync);

                                    inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
                                    inkSpaceSyncDBHelper.getDB().endTransaction();

                                    // A fresh UploadResponse starts with needToRetry true and
                                    // isConflicted false, so unless processUploadDocument changes
                                    // them, the merge leads to a retry. Both early returns skip
                                    // the upload error notification.
                                    if(uploadResponse.isConflicted()) {
                                        InkLog.d(TAG, "Document got conflicted while processing upload response. Sending notification...");
                                        NotificationManager.getInstance().sendDownloadSyncCompletedNotification(uploadResponse.getNotificationId());
                                        return;
                                    } else if(uploadResponse.isNeedToRetry()) {
                                        NotificationManager.getInstance().sendDownloadSyncCompletedNotification(uploadResponse.getNotificationId());
                                        InkLog.d(TAG, "Merged latest values to DB and resending request to upload changes...");
                                        // The shorter syncDocument overload re-queues the document
                                        // once the merged values are committed.
                                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(processedData.getUniqueId(), processedData.getDocumentId(), true);
                                        return;
                                    }

                                } catch (Exception e) {
                                    // An exception here is only printed. The finally rolls back an
                                    // open transaction, and the method goes on to the upload error
                                    // notification.
                                    e.printStackTrace();

                                } finally {
                                    if (inkSpaceSyncDBHelper.getDB().inTransaction()) {
                                        inkSpaceSyncDBHelper.getDB().endTransaction();
                                    }
                                }
                            }
                        }
                    } else if (error.getErrorCode() == 4111) {
                        //Re-inserting the server document and flagging it as conflicted
                        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        // Once the sync database opens, this branch always returns after the
                        // finally, whether or not the document was re-inserted, so no upload error
                        // notification is sent. Exceptions have no catch here and reach the outer
                        // catch.
                        if (inkSpaceSyncDBHelper.initDB()) {
                            try {
                                inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();
                                boolean docUpdatedInTable = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertDocumentFromServerToTable(inkSpaceSyncDBHelper, null, processedData.getDocumentId(), false, true);
                                // When insertDocumentFromServerToTable reports false, nothing is
                                // marked successful, so the finally ends the transaction and rolls
                                // back its changes.
                                if(docUpdatedInTable) {
                                    //set new conflict status to 1
                                    setDocumentConflictStatus(inkSpaceSyncDBHelper, processedData.getDocumentId());
                                    // The conflict is recorded as a notification row with one
                                    // conflicted document and an empty list of updated documents.
                                    // The returned id is sent only after the commit.
                                    ArrayList<NotificationData.Document> arrayListConflictDocument = new ArrayList<NotificationData.Document>();
                                    NotificationData.Document document = new NotificationData.Document();

                                    document.setAction((byte) 4);
                                    document.setDocumentDetailsUpdate((byte) 0);
                                    document.setDocumentDetailsConflict((byte) 1);
                                    document.setDocumentId(processedData.getDocumentId());
                                    arrayListConflictDocument.add(document);
                                    int notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(inkSpaceSyncDBHelper, new ArrayList<NotificationData.Document>(), arrayListConflictDocument);
                                    inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
                                    inkSpaceSyncDBHelper.getDB().endTransaction();
                                    NotificationManager.getInstance().sendDownloadSyncCompletedNotification(notificationId);
                                }

                            } finally {
                                if (inkSpaceSyncDBHelper.getDB().inTransaction()) {
                                    inkSpaceSyncDBHelper.getDB().endTransaction();
                                }
                            }
                            return;
                        }
                    } else if (error.getErrorCode() == 604 || error.getErrorCode() == 503 || error.getErrorCode() == 68) {
                        //setting sync error and re-queueing the request
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());

                        boolean reSyncRequestResolveConflict = false;
                        boolean reSyncRequestForceUpload = false;
                        boolean reSyncRequestAsCopy = false;

                        // Same flag rule as in the 603 branch, so a force upload keeps both its
                        // conflict-resolution and force flags when re-queued.
                        if (processedData.isForceUploadRequest() || processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW) {
                            reSyncRequestResolveConflict = true;
                        }
                        if (processedData.isForceUploadRequest()) {
                            reSyncRequestForceUpload = true;
                        }
                        if (processedData.getAPIAction() == UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW) {
                            reSyncRequestAsCopy = true;
                        }

                        switch (processedData.getType()) {
                            case DOCUMENT:
                                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(processedData.getUniqueId(), processedData.getDocumentId(), false, false, reSyncRequestResolveConflict, reSyncRequestForceUpload, reSyncRequestAsCopy);
                                break;
                            case PAGE:
                                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPage(processedData.getUniqueId(), processedData.getPageId(), false, false, reSyncRequestResolveConflict, reSyncRequestForceUpload, reSyncRequestAsCopy);
                                break;
                            case ELEMENT:
                                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncElement(processedData.getUniqueId(), processedData.getElementId(), false, false, reSyncRequestResolveConflict, reSyncRequestForceUpload, reSyncRequestAsCopy);
                                break;
                        }

                    }else {
                        //setting sync error code
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(processedData.getDocumentId());
                    }

                }

                // Retry requests get no failure notification. Otherwise it is sent with the
                // document's local id and the error, or with INTERNAL_ERROR when no error could be
                // derived.
                if (!processedData.isRetryRequest()) {
                    mNotificationManager.sendDocumentUploadErrorNotification(docEntity.getLocalId(), error == null ? CloudError.INTERNAL_ERROR : error);
                } else {
                    InkLog.d(TAG, "A retry request-Not sending upload failed notification");
                }
            }
        } catch (Exception e) {
            // Every exception is logged. The check below skips the generic notification only for
            // the listed CloudError codes, so any other exception, such as a JSON parse failure,
            // always triggers it.
            InkLog.printStackTrace(e);
            // Error codes 4000, 4001, 4002 and 504 get no generic upload error notification
            if (!(e instanceof CloudError) || (((CloudError) e).getErrorCode() != 4000 && ((CloudError) e).getErrorCode() != 4001
                    && ((CloudError) e).getErrorCode() != 4002 && ((CloudError) e).getErrorCode() != 504)) {
                // Sent with local id 0 because docEntity is declared inside the try block and
                // cannot be reached here.
                mNotificationManager.sendDocumentUploadErrorNotification(0, CloudError.DOCUMENT_UPLOAD_ERROR);
            }
        }
    }

    /**
     * Handles the server's answer to a document delete. Returns true in three cases: after a 200,
     * after a 4110 answer whose revert committed, or when a CloudError with code 4000 reaches the
     * revert's outer catch. Every other outcome, including logged exceptions, returns false.
     */
    public static boolean deleteDocument(long documentServerId, int documentLocalId, int responseCode, String responseString) {
        NotificationManager mNotificationManager = NotificationManager.getInstance();
        try {
            if (responseCode == 200) {
                // On success, the temporary downloaded copy is removed first, then the document
                // rows in the main and base tables. The deleted notification is sent before
                // pending notifications are cleared.
                ParseDownloadSyncResponse.removeTemporaryDownloadedDocument(documentServerId);
                //As document has been successfully deleted from local and server!!!!!
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteDocument(documentLocalId);
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteDocumentBase(documentLocalId);
                mNotificationManager.sendDocumentDeletedNotification(documentLocalId);

                InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                // Pending notifications are cleared only when the sync database opens; true is
                // returned either way.
                if (inkSpaceSyncDBHelper.initDB()) {
                    NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePendingDocumentNotifications(inkSpaceSyncDBHelper, documentLocalId);
                }

                return true;
            } else {
                // A null error from generateCloudError becomes INTERNAL_ERROR, so the branches
                // below always have a code to compare.
                CloudError cloudError = Utilities.generateCloudError(responseCode, responseString);
                if (cloudError == null) {
                    cloudError = CloudError.INTERNAL_ERROR;
                }
                if (cloudError.getErrorCode() == 4110) {
                    //Revert sync status & delete flag
                    try {
                        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        // The transaction runs on the sync database. If the main database fails to
                        // open, the finally ends the transaction without success, and the method
                        // falls through to return false with no notification.
                        if (inkSpaceSyncDBHelper.initDB()) {
                            try {
                                inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();
                                InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                if (inkSpaceDBHelper.initDB()) {
                                    ContentValues contentValues = new ContentValues();
                                    // The three edit checks are read before anything changes. The
                                    // base row's edit_status follows only the document-level
                                    // check.
                                    boolean isDocumentEdited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentLevelEdited(documentLocalId);
                                    boolean isDocumentPropertyEdited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentPropertyEdited(documentLocalId);
                                    boolean isDocumentChildEdited = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isDocumentChildEdited(documentLocalId);
                                    boolean isEdited = isDocumentEdited || isDocumentPropertyEdited || isDocumentChildEdited;
                                    contentValues.put("edit_status", isDocumentEdited ? (short) 1 : (short) 0);
                                    //Revert delete status
                                    contentValues.put("delete_status", (short) 0);
                                    //Revert sync status
                                    contentValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
                                    //Resetting the conflict status to false for base document table
                                    contentValues.put("conflict_status", (short) 0);
                                    //To delete existing references elements & pages of base document
                                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(inkSpaceSyncDBHelper, documentLocalId);
                                    // update base document
                                    int rowsUpdated = inkSpaceSyncDBHelper.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(documentLocalId)});
                                    InkLog.e(TAG, "#" + rowsUpdated + " rows updated with [revert] delete status in DOCUMENT_BASE table.");
                                    //update original document if it has edit changes or else delete record
                                    if (isEdited) {
                                        // Example: with only a property edit pending, isEdited is
                                        // true and isDocumentEdited is false. The main row then
                                        // keeps edit_status 0 and takes its local_edit_date from
                                        // the base document.
                                        if (!isDocumentEdited) {//without document level changes, take the local edit date of the base document
                                            contentValues.put("local_edit_date", DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBaseDocument(documentLocalId, inkSpaceSyncDBHelper).getLocalEditDate());
                                        }
                                        //To be synced as document has pending changes
                                        contentValues.put("sync_status", InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());
                                        // The ContentValues built for the base row is reused, now
                                        // with NOT_SYNCED. The main row therefore also gets
                                        // delete_status 0 and conflict_status 0.
                                        rowsUpdated = inkSpaceDBHelper.getDB().update("document", contentValues, "local_id = ?", new String[]{String.valueOf(documentLocalId)});
                                    } else {
                                        // Without any pending edits, the main-table row is
                                        // deleted, leaving only the restored base row.
                                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteDocument(documentLocalId);
                                    }
                                    InkLog.e(TAG, "#" + rowsUpdated + " rows updated with [revert] delete status in DOCUMENT_BASE table.");

                                    NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                    notificationDao.deletePendingDocumentNotifications(inkSpaceSyncDBHelper, documentLocalId);//deleting pending unread notifications

                                    // One updated-document entry is recorded with document details
                                    // update 0. Its notification id is sent after the commit,
                                    // together with the restored notification.
                                    NotificationData.Document document = new NotificationData.Document();
                                    document.setDocumentId(documentLocalId);
                                    document.setDocumentDetailsUpdate((byte) 0);
                                    document.setAction((byte) 3);
                                    ArrayList<NotificationData.Document> arrayListDocuments = new ArrayList<NotificationData.Document>();
                                    arrayListDocuments.add(document);
                                    int notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(inkSpaceSyncDBHelper, arrayListDocuments, new ArrayList<NotificationData.Document>());

                                    inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
                                    // Ending the transaction here leaves nothing open for the
                                    // finally. Both notifications go out only after the commit.
                                    inkSpaceSyncDBHelper.getDB().endTransaction();
                                    //Sending notification that document has been restored!!
                                    mNotificationManager.sendDocumentRestoredNotification(documentLocalId);
                                    mNotificationManager.sendDownloadSyncCompletedNotification(notificationId);
                                    return true;
                                }

                            } catch (CloudError e) {
                                // A CloudError inside the transaction is only logged; the finally
                                // rolls back, and the method returns false.
                                InkLog.e(TAG, "Revert delete status on conflict");
                            } finally {
                                if (inkSpaceSyncDBHelper.getDB().inTransaction()) {
                                    inkSpaceSyncDBHelper.getDB().endTransaction();
                                }
                            }
                        }

                    } catch (CloudError e) {
                        // A CloudError reaching this catch returns true for code 4000. Any other
                        // is rethrown to the method's outer catch, which logs it and returns
                        // false.
                        if (e.getErrorCode() == 4000) {
                            return true;
                        } else {
                            throw e;
                        }
                    }
                } else if (cloudError.getErrorCode() == 5001 || cloudError.getErrorCode() == 69) {
                    // Same session handling as in the upload path: sync error, logout, then the
                    // delete error notification.
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(documentLocalId);
                    Logout.removeCurrentSession();//logout the current session
                    mNotificationManager.sendDocumentDeleteErrorNotification(documentLocalId, cloudError);
                } else if (cloudError.getErrorCode() == 2000 || cloudError.getErrorCode() == 2003) {
                    // Codes 2000 and 2003 also mark a sync error; every other code only sends the
                    // delete error notification.
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).setSynError(documentLocalId);
                    mNotificationManager.sendDocumentDeleteErrorNotification(documentLocalId, cloudError);
                } else {
                    mNotificationManager.sendDocumentDeleteErrorNotification(documentLocalId, cloudError);
                }
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return false;
    }

    /**
     * Sets conflict_status to 1 for the same local id in two places: in document_base through the
     * given sync helper, and in document through the main helper. The main update is skipped when
     * that database fails to open. Update counts are ignored. Called only inside the transaction
     * of the 4111 branch.
     */
    private static void setDocumentConflictStatus(InkSpaceSyncDBHelper inkSpaceDBHelper, int localDocumentId) throws CloudError {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conflict_status", (short) 1);
        inkSpaceDBHelper.getDB().update("document_base", contentValues, "local_id = ?", new String[]{String.valueOf(localDocumentId)});
        InkSpaceDBHelper inkSpaceDBHelper1 = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (inkSpaceDBHelper1.initDB()) {
            inkSpaceDBHelper1.getDB().update("document", contentValues, "local_id = ?", new String[]{String.valueOf(localDocumentId)});
        }
    }

    /**
     * Parsed form of one page object from a server response. Missing numeric fields default to -1,
     * so a page without "temp_id" has localId -1. Its elements are parsed in array order from
     * "elements".
     */
    public static class PageEntitySync {

        public long serverId;
        public int localId;
        public int pageIndex;
        public int version;
        public long createDate;
        public long updateDate;
        /**
         * True only when "action" reads as the text 3. optString turns a numeric action into its
         * text, so 3 and "3" both match.
         */
        public boolean isDeleted;
        public String contentUrl;
        public String s3Url;
        public long pageUpdateDate;
        public long propertyUpdateDate;
        /**
         * The same "action" field read as a number, -1 when absent.
         */
        public int action;
        public int childAction;
        public ArrayList<ElementEntitySync> elementEntitySyncList = new ArrayList<>();
        public HashMap<String, String> properties;

        /**
         * Parses without downloading element content.
         */
        public PageEntitySync(JSONObject jsonDocument) throws Exception {
            this(jsonDocument, false);
        }

        public PageEntitySync(JSONObject jsonDocument, boolean isSyncElementUnderPage) throws Exception {
            // A null object fails the whole parse with an exception, including a null from
            // optJSONObject for a non-object array entry.
            if (jsonDocument == null) {
                throw new Exception("Json object for Page can not be null");
            }
            this.serverId = jsonDocument.optLong("page_id", -1L);
            this.localId = jsonDocument.optInt("temp_id", -1);
            this.pageIndex = jsonDocument.optInt("page_index", -1);
            this.version = jsonDocument.optInt("version", -1);
            this.createDate = jsonDocument.optLong("create_date", -1L);
            this.updateDate = jsonDocument.optLong("update_date", -1L);
            this.isDeleted = jsonDocument.optString("action", "0").equalsIgnoreCase("3");
            this.contentUrl = jsonDocument.optString("content_url", "");
            this.s3Url = jsonDocument.optString("s3_url", "");
            this.pageUpdateDate = jsonDocument.optLong("page_update_date", -1L);
            this.propertyUpdateDate = jsonDocument.optLong("property_update_date", -1L);
            this.action = jsonDocument.optInt("action", -1);
            this.childAction = jsonDocument.optInt("child_action", -1);
            this.properties = MetaDataEntity.convertAsMap(jsonDocument.optJSONObject("properties"));
            JSONArray elementJsonArray = jsonDocument.optJSONArray("elements");
            if (elementJsonArray != null) {
                for (int i = 0; i < elementJsonArray.length(); i++) {
                    // Each element receives isSyncElementUnderPage, so a page parsed for sync may
                    // download content for every element it lists.
                    elementEntitySyncList.add(new ElementEntitySync(elementJsonArray.optJSONObject(i), isSyncElementUnderPage));
                }
            }
        }
    }

    /**
     * Parsed form of one element object. Unlike pages, its numeric fields use optLong and optInt
     * without defaults, so a missing element_id, temp_id, type, version or date reads as 0; only
     * action falls back to -1.
     */
    public static class ElementEntitySync {

        public long serverId;
        public int localId;
        public int type;
        public int version;
        public long createDate;
        public long updateDate;
        public boolean isDeleted;
        public String contentUrl;
        public int action;
        public HashMap<String, String> properties;
        public String s3Url;
        /**
         * Size of the locally saved content file; it stays 0 unless the download below succeeds.
         */
        public long contentFileSize;

        public ElementEntitySync(JSONObject jsonDocument) throws Exception {
            this(jsonDocument, false);
        }

        public ElementEntitySync(JSONObject jsonDocument, boolean isSyncElement) throws Exception {
            if (jsonDocument == null) {
                throw new Exception("Json object for Page can not be null");
            }
            this.serverId = jsonDocument.optLong("element_id");
            this.localId = jsonDocument.optInt("temp_id");
            this.type = jsonDocument.optInt("type");
            this.version = jsonDocument.optInt("version");
            this.createDate = jsonDocument.optLong("create_date");
            this.updateDate = jsonDocument.optLong("update_date");
            this.isDeleted = jsonDocument.optString("action", "0").equalsIgnoreCase("3");
            this.contentUrl = jsonDocument.optString("content_url", "");
            this.action = jsonDocument.optInt("action", -1);

            // Content is fetched only during sync parsing of a live element with a content URL. If
            // caching is disabled or the cache is full, the server URL stays in contentUrl. A
            // failed request, empty data or a failed write clears it. A successful save replaces
            // it with the local file path and sets contentFileSize.
            if(isSyncElement && contentUrl.length() > 0 && !isDeleted) {
                if(!CacheFile.isCacheLimitExceeded() && CacheFile.isCachingEnabled()) {
                    boolean isUserAuthenticated = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated();
                    if(!isUserAuthenticated) {
                        // Downloading requires an authenticated user. Otherwise USER_LOGGED_OUT is
                        // thrown from the constructor, which aborts the parse of the enclosing
                        // page or document.
                        throw CloudError.USER_LOGGED_OUT;
                    }
                    // The element is re-requested by server id and version, and the content URL is
                    // taken from that response's "result" object rather than from the sync body.
                    AsyncResult asyncResult = RequestManager.getElement(serverId, version);
                    if(asyncResult.getResponseCode() == 200) {
                        JSONObject jsonPageResponse = new JSONObject(asyncResult.getData());
                        // Parsed with the one-argument constructor, so this nested parse never
                        // downloads. A response without a "result" object makes it throw.
                        ElementEntitySync elementEntitySync = new ElementEntitySync(jsonPageResponse.optJSONObject("result"));
                        contentUrl = elementEntitySync.contentUrl;
                        byte[] contentData = RequestManager.getData(contentUrl);
                        if (contentData != null && contentData.length > 0) {
                            try {
                                CacheFile contentFile = Utilities.saveDataToStorageSpace(contentData, true, this.serverId, false);
                                this.contentUrl = contentFile.getFilePath();
                                this.contentFileSize = contentFile.getFileSize();
                            } catch (CloudError e) {
                                InkLog.e(TAG, "Failed to write content data for element. Skipping saving content !!!");
                                this.contentUrl = "";
                            }
                        } else {
                            InkLog.e(TAG, "Element's content data length is null or 0. Skipping saving content !!!");
                            this.contentUrl = "";
                        }
                    } else {
                        InkLog.e(TAG, "Get Element Request Failed !!!");
                        this.contentUrl = "";
                    }
                } else {
                    InkLog.e(TAG, "Skipping download content as caching is disabled or current cached size exceeds cache limit.");
                }
            } else if(isSyncElement) {
                InkLog.e(TAG, "Content Data for element is not available !!!");
                this.contentUrl = "";
            }

            // s3_url and properties are read after the download step, whatever its outcome.
            this.s3Url = jsonDocument.optString("s3_url", "");
            this.properties = MetaDataEntity.convertAsMap(jsonDocument.optJSONObject("properties"));
        }
    }

    /**
     * Root of the parsed tree: the document's own fields, its raw JSON kept in documentJson, and
     * one PageEntitySync per entry of "pages". The isSyncAllPages flag enables the document's own
     * content download and is also passed to each page, and from there to each element. One flag
     * therefore turns on downloads for the whole tree.
     */
    public static class DocumentEntitySync {

        public String name;
        public JSONObject documentJson;
        public int type;
        public long serverId;
        /**
         * Not read from JSON: it comes from the caller, and is -1 when a constructor without it is
         * used.
         */
        public int localId;
        public int version;
        public ArrayList<PageEntitySync> pageEntitySyncList = new ArrayList<>();
        public long updateDate;
        public long createDate;
        public boolean isDeleted;
        public String contentUrl;
        public String s3Url;
        public String previewImageStatus;
        public long documentUpdateDate;
        public long propertyUpdateDate;
        public HashMap<String, String> properties;
        public long contentFileSize;

        /**
         * The shorter constructors fill in localId -1 and isSyncAllPages false as needed, then
         * delegate to the three-argument constructor.
         */
        public DocumentEntitySync(JSONObject jsonDocument) throws Exception {

            this(jsonDocument, -1);
        }

        public DocumentEntitySync(JSONObject jsonDocument, int localId) throws Exception {
            this(jsonDocument, localId, false);
        }

        public DocumentEntitySync(JSONObject jsonDocument, boolean isSyncAllPages) throws Exception {
            this(jsonDocument, -1, isSyncAllPages);
        }

        public DocumentEntitySync(JSONObject jsonDocument, int localId, boolean isSyncAllPages) throws Exception {
            if (jsonDocument == null) {
                throw new Exception("Json object for Document can not be null");
            }
            this.documentJson = jsonDocument;
            this.localId = localId;
            // Without defaults, a missing document_id, version or date reads as 0; type falls back
            // to -1.
            this.serverId = jsonDocument.optLong("document_id");
            this.name = jsonDocument.optString("name");
            this.version = jsonDocument.optInt("version");
            this.updateDate = jsonDocument.optLong("update_date");
            this.createDate = jsonDocument.optLong("create_date");
            this.isDeleted = jsonDocument.optString("action", "0").equalsIgnoreCase("3");
            this.type = jsonDocument.optInt("type", -1);
            this.contentUrl = jsonDocument.optString("content_url", "");

            // Same download rule as for elements, but the content is fetched through getDocument
            // by server id and version. The handling of cache limits, empty data and failed writes
            // matches the element case.
            if(isSyncAllPages && contentUrl.length() > 0 && !isDeleted) {
                if(!CacheFile.isCacheLimitExceeded() && CacheFile.isCachingEnabled()) {
                    UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    boolean isUserAuthenticated = userDao.isUserAuthenticated();
                    if(!isUserAuthenticated) {
                        throw CloudError.USER_LOGGED_OUT;
                    }
                    AsyncResult asyncResult = RequestManager.getDocument(this.serverId, this.version);
                    if(asyncResult.getResponseCode() == 200) {
                        JSONObject jsonResponse = new JSONObject(asyncResult.getData());
                        // The nested parse uses the one-argument constructor, so it neither
                        // downloads nor passes the flag to its pages.
                        DocumentEntitySync documentEntitySync = new DocumentEntitySync(jsonResponse.optJSONObject("result"));
                        contentUrl = documentEntitySync.contentUrl;
                        byte[] contentData = RequestManager.getData(contentUrl);
                        if (contentData != null && contentData.length > 0) {
                            try {
                                CacheFile documentContentFile = Utilities.saveDataToStorageSpace(contentData, false, this.serverId, false);
                                this.contentUrl = documentContentFile.getFilePath();
                                this.contentFileSize = documentContentFile.getFileSize();
                            } catch (CloudError e) {
                                InkLog.e(TAG, "Failed to write data for the document. Skipping saving content !!!");
                                this.contentUrl = "";
                            }
                        } else {
                            InkLog.e(TAG, "Document's content data length is null or 0. Skipping saving content !!!");
                            this.contentUrl = "";
                        }
                    } else {
                        InkLog.e(TAG, "Get Document Request Failed !!!");
                        this.contentUrl = "";
                    }
                } else {
                    InkLog.e(TAG, "Skipping download content as caching is disabled or current cached size exceeds cache limit.");
                }
            } else if(isSyncAllPages){
                InkLog.e(TAG, "Content Data for document is not available !!!");
                this.contentUrl = "";
            }

            this.s3Url = jsonDocument.optString("s3_url", "");
            this.previewImageStatus = jsonDocument.optString("preview_image_status","");
            // These two dates default to -1 when absent, unlike update_date and create_date above,
            // which read as 0.
            this.documentUpdateDate = jsonDocument.optLong("document_update_date", -1L);
            this.propertyUpdateDate = jsonDocument.optLong("property_update_date", -1L);
            this.properties = MetaDataEntity.convertAsMap(jsonDocument.optJSONObject("properties"));
            JSONArray pagesJsonArray = jsonDocument.optJSONArray("pages");
            if (pagesJsonArray != null) {
                for (int i = 0; i < pagesJsonArray.length(); i++) {
                    // Each page receives isSyncAllPages. A download-enabled parse therefore issues
                    // two requests, getElement and getData, for each live element with content
                    // while caching is allowed.
                    pageEntitySyncList.add(new PageEntitySync(pagesJsonArray.optJSONObject(i), isSyncAllPages));
                }
            }
        }
    }

    /**
     * Result holder returned by ParseDownloadSyncResponse's processing methods. The upload path
     * here reads notificationId, isConflicted and isNeedToRetry; the other three flags are not
     * read in this class.
     */
    public static class UploadResponse {
        /**
         * Zero until set; the success path sends its extra notification only when the id is above
         * zero.
         */
        private int notificationId;
        private boolean isConflicted = false;
        /**
         * Starts true, so a result that never sets it makes the merge path for code 4110 re-queue
         * the document.
         */
        private boolean needToRetry = true;
        private boolean isDocumentLevelConflict = false;
        /**
         * Starts false, like isDocumentDeleted; neither is set anywhere in this class.
         */
        private boolean isAnyPagesUpdated;
        private boolean isDocumentDeleted;

        public int getNotificationId() {
            return notificationId;
        }

        public void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }

        public boolean isConflicted() {
            return isConflicted;
        }

        public void setConflicted(boolean isConflicted) {
            this.isConflicted = isConflicted;
        }

        public boolean isNeedToRetry() {
            return needToRetry;
        }

        public void setNeedToRetry(boolean needToRetry) {
            this.needToRetry = needToRetry;
        }

        public boolean isDocumentLevelConflict() {
            return isDocumentLevelConflict;
        }

        public void setDocumentLevelConflicted(boolean docLevelConflict) {
            this.isDocumentLevelConflict = docLevelConflict;
        }

        public boolean isAnyPagesUpdated() {
            return isAnyPagesUpdated;
        }

        public void setAnyPagesUpdated(boolean pagesUpdated) {
            this.isAnyPagesUpdated = pagesUpdated;
        }

        public boolean isDocumentDeleted() {
            return isDocumentDeleted;
        }

        public void setDocumentDeleted(boolean documentUpdated) {
            isDocumentDeleted = documentUpdated;
        }
    }


}
