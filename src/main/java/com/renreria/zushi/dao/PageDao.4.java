package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.List;

/**
 * Reads and writes page rows in the EDIT database through InkSpaceDBHelper, and in the BASE and
 * CONFLICT tables through InkSpaceSyncDBHelper. Each method re-fetches dbHelper before use.
 */
public class PageDao {

    private Context context;
    private InkSpaceDBHelper dbHelper;

    /**
     * Method used to get the count of non-deleted pages for the given document id in editing state
     *
     * @param documentId  the document id @RowId
     * @return the page count
     * @throws CloudError
     */
    public int getPageCount(int documentId) throws CloudError {
        // Initiate DB
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        //# Query to be executed
        String query = "select count(*) from page where document_id = " + documentId + " and delete_status = 0";

        // Execute query
        Cursor syncCursor = dbHelper.getDB().rawQuery(query, null);
        // count(*) always yields one row, so an empty or null cursor here means the query itself
        // failed.
        if (syncCursor == null || syncCursor.getCount() <= 0) {
            InkSpaceDBHelper.closeCursor(syncCursor);
            InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
            throw CloudError.INTERNAL_ERROR;
        }

        // Read the page count
        syncCursor.moveToFirst();
        int pageCount = syncCursor.getInt(0);
        InkSpaceDBHelper.closeCursor(syncCursor);

        return pageCount;
    }

    /**
     * Method used delete page from the EDIT table
     *
     * @param pageId the page row id
     * @return the number of deleted rows
     * @throws CloudError
     */
    public synchronized int deletePage(int pageId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.i("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }

        //Delete page from DB
        int dbResponse = deleteEditedPageReferencesForceFully(dbHelper, pageId);

        InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId) + " is #" + dbResponse);
        // Zero deleted rows means no page had this id, which is reported as PAGE_NOT_FOUND rather
        // than as a database failure.
        if (dbResponse > 0) {
            return dbResponse;
        } else {
            InkLog.i("InkSpace-PageDao", "Failed to delete edit page");
            throw CloudError.PAGE_NOT_FOUND;
        }
    }

    /**
     * Method used delete page from the BASE table
     *
     * @param pageId the page row id
     * @return the number of deleted rows
     * @throws CloudError
     */
    public int deletePageBase(int pageId) throws CloudError {
        // Initiate DB
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.i("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }

        //Delete page from DB
        int dbResponse = deleteBasePageReferences(dbHelper, pageId);

        InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE_BASE" + String.format("local_id=%s", pageId) + " is #" + dbResponse);
        if (dbResponse > 0) {
            return dbResponse;
        } else {
            InkLog.i("InkSpace-PageDao", "Failed to delete base page");
            throw CloudError.PAGE_NOT_FOUND;
        }
    }

    /**
     * Method used to get the count of edited child elements for the given pageId
     *
     * @param pageId the page row id
     * @return the number of edited child elements
     * @throws Exception
     */
    public int getEditedChildCount(int pageId) throws Exception {
        // Initialize DB
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw new Exception("Failed to initiate database connection");
        }

        String[] columns = new String[]{"COUNT(*)"};

        String where = "page_id = ? AND edit_status != 0 ";
        String[] whereArgs = new String[]{String.valueOf(pageId)};
        Cursor checkCursor = dbHelper.getDB().query("element", columns, where, whereArgs, null, null, null);
        int editedCount = 0;

        // Only elements with a non-zero edit_status are counted. If the cursor has no row, the
        // count stays 0.
        if (checkCursor.moveToFirst()) {
            editedCount = checkCursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(checkCursor);

        return editedCount;
    }

    /**
     * Method used to get the row id that can be used to insert a page in EDIT / BASE table
     *
     * @return one more than the highest page sequence of the EDIT, BASE and CONFLICT tables
     * @throws CloudError
     */
    public int getPageIdToInsert() throws CloudError {
        // Initialize DB
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // SQLITE_SEQUENCE only has a row for a table after its first AUTOINCREMENT insert, so a
        // missing row leaves the value at 0.
        String query = "select seq from SQLITE_SEQUENCE where name='page'";
        Cursor syncCursor = dbHelper.getDB().rawQuery(query, null);
        int pageId = 0;

        if (syncCursor.moveToFirst()) {
            pageId = syncCursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(syncCursor);

        // Initialize sync - db
        InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        // The BASE and CONFLICT sequences live in the sync database, not the EDIT database, so
        // they are read through syncDbHelper.
        query = "select seq from SQLITE_SEQUENCE where name='page_base'";
        syncCursor = syncDbHelper.getDB().rawQuery(query, null);
        int pageBaseId = 0;

        if (syncCursor.moveToFirst()) {
            pageBaseId = syncCursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(syncCursor);

        query = "select seq from SQLITE_SEQUENCE where name='page_conflict'";
        syncCursor = syncDbHelper.getDB().rawQuery(query, null);
        int pageConflictId = 0;

        if (syncCursor.moveToFirst()) {
            pageConflictId = syncCursor.getInt(0);
        }
        syncDbHelper.closeCursor(syncCursor);

        int rowIdToInsert = 0;

        // Picks the largest of the three sequences and adds one, so the new id is above every id
        // used in the EDIT, BASE and CONFLICT tables. For example, page=12, page_base=10 and
        // page_conflict=15 give 16. Ties resolve to the same value, and three empty sequences give
        // 1.
        if (pageBaseId < pageId) {
            if (pageId < pageConflictId) {
                rowIdToInsert = pageConflictId + 1;
            } else {
                rowIdToInsert = pageId + 1;
            }
        } else if (pageBaseId < pageConflictId) {
            rowIdToInsert = pageConflictId + 1;
        } else {
            rowIdToInsert = pageBaseId + 1;
        }
        return rowIdToInsert;
    }

    /**
     * Method used to copy a page from base table to page table
     *
     * @param documentId the parent document row id
     * @param pageId     the page row id
     * @return true if the page is present in or copied to the page table
     * @throws CloudError
     */
    public synchronized boolean copyPageFromBaseToMain(int documentId, int pageId) throws CloudError {
        // Copy document to main
        DocumentDao documentDao = DocumentDao.getInstance(context);
        if (!documentDao.copyDocumentFromBaseToMain(documentId)) {
            throw CloudError.INTERNAL_ERROR;
        }

        // Initialize EDIT db
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Is page present in local EDIT table?
        String[] columns = new String[]{"COUNT (*)"};
        String selection = "local_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(pageId)};

        // Query
        Cursor existingPageCursor = dbHelper.getDB().query("page", columns, selection, selectionArgs, null, null, null);
        try {
            boolean isPagePresent = false;
            // If moveToFirst fails, the page is treated as absent and the copy goes ahead.
            if (existingPageCursor.moveToFirst() && existingPageCursor.getInt(0) != 0) {
                isPagePresent = true;
            }

            InkLog.i("InkSpace-PageDao", "Is Page Present In Edit Table : " + isPagePresent);
            if (isPagePresent) {
                return true;
            }

            // Initialize SYNC db
            InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!syncDbHelper.initDB()) {
                InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
                throw CloudError.INTERNAL_ERROR;
            }

            // Get the page details from BASE table
            PageEntity pageEntity;
            try {
                pageEntity = getBasePage(pageId, syncDbHelper);
            } catch (CloudError e) {
                // Error code 4001 is treated as nothing to copy
                if (e.getErrorCode() == 4001) {
                    return true;
                }
                throw e;
            }

            try {
                // The transaction covers only the EDIT database. The BASE update below goes
                // through the sync database and is outside it.
                dbHelper.getDB().beginTransactionNonExclusive();
                ContentValues insertValues = new ContentValues();
                insertValues.put("local_id", pageEntity.getLocalId());
                insertValues.put("server_id", pageEntity.getServerId());
                insertValues.put("document_id", pageEntity.getDocumentId());
                insertValues.put("page_index", pageEntity.getPageIndex());
                insertValues.put("version", pageEntity.getVersion());
                insertValues.put("preview_image_path", pageEntity.getPreviewImagePath());
                insertValues.put("edit_status", pageEntity.getEditStatus());
                insertValues.put("delete_status", pageEntity.getDeleteStatus());
                insertValues.put("sync_status", pageEntity.getSyncStatus());
                insertValues.put("conflict_status", pageEntity.getConflictStatus());
                insertValues.put("upload_status", pageEntity.getUploadStatus());
                insertValues.put("last_sync_date", pageEntity.getLastSyncDate());
                insertValues.put("created_date", pageEntity.getCreatedDate());
                insertValues.put("last_modified_date", pageEntity.getLastModifiedDate());
                insertValues.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());
                insertValues.put("page_child_edit_status", pageEntity.getPageChildEditStatus());
                insertValues.put("page_update_date", pageEntity.getPageUpdateDate());
                insertValues.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());
                insertValues.put("resolve_conflict", pageEntity.getResolveConflict());
                insertValues.put("local_edit_date", pageEntity.getLocalEditDate());
                insertValues.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
                insertValues.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
                // insert returns -1 on failure, and a valid rowid is positive, so anything at or
                // below 0 aborts the copy.
                int rowId = (int) dbHelper.getDB().insert("page", "", insertValues);

                if (rowId <= 0) {
                    InkLog.i("InkSpace-PageDao", "Failed to copy a page from base table to main table");
                    throw CloudError.INTERNAL_ERROR;
                }

                InkLog.i("InkSpace-PageDao", "Successfully copied a page from base table to main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");

                // Get the meta-data details of the page
                List<MetaDataEntity> metaDataEntities = getMetaDataListBase(pageId, syncDbHelper);
                for (MetaDataEntity metaDataEntity : metaDataEntities) {
                    ContentValues metaDataInsertValues = new ContentValues();
                    // pageId is the same id the BASE page was read with, so the copied properties
                    // attach to the copied page.
                    metaDataInsertValues.put("page_id", pageId);
                    metaDataInsertValues.put("property", metaDataEntity.getProperty());
                    metaDataInsertValues.put("value", metaDataEntity.getValue());

                    long metaRowId = dbHelper.getDB().insert("page_property", "", metaDataInsertValues);

                    // Check if result is valid?
                    if (metaRowId < 0) {
                        InkLog.i("InkSpace-PageDao", "Failed to copy metadata for page @" + pageId + " [" + metaDataInsertValues.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // Mark the BASE page as edited
                ContentValues updateValues = new ContentValues();
                updateValues.put("edit_status", 1);
                int updatePageId = updateBasePage(updateValues, pageId, syncDbHelper);

                // The commit happens only when exactly one BASE row was marked. Otherwise the
                // finally block ends the transaction without success, which rolls back the page
                // and property inserts, and false is returned.
                if (updatePageId == 1) {
                    dbHelper.getDB().setTransactionSuccessful();
                    return true;
                }
                return false;
            } catch (CloudError e) {
                throw e;
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            } finally {
                // beginTransactionNonExclusive may have thrown before a transaction started.
                // endTransaction is called only when one is open.
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        } catch (CloudError e) {
            throw e;
        } finally {
            // This runs on every exit, including the early returns for an existing page and for
            // error 4001, so the count cursor is always closed.
            InkSpaceDBHelper.closeCursor(existingPageCursor);
        }
    }



    /**
     * Method used to insert a page from PageEntitySync object into page / conflict table
     *
     * @param rowIdDocument     the parent document row id
     * @param syncDbHelper      sync db instance
     * @param pageEntitySync    page entity object
     * @param parentType        the parent type; 1 also links the page to the parent document
     * @param insertToBaseTable insert to base table or conflict table
     * @param notificationPage  the notification page object
     * @throws CloudError
     */
    public void insertPageFromServer(int rowIdDocument, InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync, int parentType, boolean insertToBaseTable, NotificationData.Page notificationPage) throws CloudError {
        // Validate
        if(pageEntitySync.isDeleted) {
            // Pages the server reports as deleted are skipped entirely. No row is written and the
            // notification is left untouched.
            return;
        }

        // Generate internal id
        //# First check if we have the same id we already received
        int rowId = getUniquePageId(syncDbHelper, pageEntitySync.serverId);
        if(rowId == -1) {
            // A new id must not collide with any of the three page tables, so it comes from
            // getPageIdToInsert. It is recorded against the server id before the page row is
            // written.
            rowId = getPageIdToInsert();

            ContentValues idValues = new ContentValues();
            idValues.put("id", rowId);
            idValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
            idValues.put("server_id", pageEntitySync.serverId);

            insertUniquePageId(syncDbHelper, idValues);
        }

        // Whether the insert is successful or not?
        boolean isInsertSuccess = insertPageFromServerToTable(syncDbHelper, pageEntitySync, rowIdDocument, rowId, insertToBaseTable);
        if (isInsertSuccess) {
            //Notifications
            notificationPage.setPageId(rowId);
            // The notification action and page id are set only when the row was actually written.
            notificationPage.setAction((byte) 2);

            // Link the page to the parent document
            if(parentType == 1) {
                ContentValues docValues = new ContentValues();
                docValues.put("page_id", rowId);
                // Links the document row with the same local id in the matching base or conflict
                // document table.
                syncDbHelper.getDB().update((insertToBaseTable) ? "document_base" : "document_conflict", docValues, "local_id = ?", new String[] { String.valueOf(rowIdDocument) });
            }

            // Insert page properties
            if(pageEntitySync.properties != null) {
                // One ContentValues is reused for all properties. page_id stays fixed while
                // property and value are overwritten each round. Null values are skipped, and
                // insert results are not checked.
                ContentValues insertValues = new ContentValues();
                insertValues.put("page_id", rowId);
                for(String key : pageEntitySync.properties.keySet()) {
                    String value = pageEntitySync.properties.get(key);
                    if(value != null) {
                        insertValues.put("property", key);
                        insertValues.put("value", value);

                        syncDbHelper.getDB().insert((insertToBaseTable) ? "page_property_base" : "page_property_conflict", "", insertValues);
                    }
                }
            }

            // We are inserting child elements from here
            for(ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                // Each element gets its own notification object, attached to the page before the
                // element is inserted.
                NotificationData.Element elementNotification = new NotificationData.Element();
                notificationPage.addElement(elementNotification);

                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServer(rowIdDocument, rowId, syncDbHelper, elementEntitySync, parentType, elementNotification, insertToBaseTable);
            }
        }
    }

    /**
     * Method used to insert or update a page from PageEntitySync object in the base / conflict table
     *
     * @param syncDbHelper      sync db instance
     * @param pageEntitySync    page entity object
     * @param rowIdDocument     the parent document row id
     * @param rowIdPage         the row id of the page
     * @param insertToBaseTable insert to base table or conflict table
     * @return true if a row was inserted or updated
     * @throws CloudError
     */
    public boolean insertPageFromServerToTable(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync, int rowIdDocument, int rowIdPage, boolean insertToBaseTable) throws CloudError {
        // Insert parent (Document) - first
        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertDocumentFromServerToTable(syncDbHelper, null, rowIdDocument, insertToBaseTable);

        ContentValues insertValues = new ContentValues();
        insertValues.put("local_id", rowIdPage);
        insertValues.put("document_id", rowIdDocument);

        // With a null pageEntitySync, only local_id and document_id are written, and no sync
        // status or delete status is set.
        if (pageEntitySync != null) {
            insertValues.put("server_id", pageEntitySync.serverId);

            insertValues.put("page_index", pageEntitySync.pageIndex);
            insertValues.put("version", pageEntitySync.version);
            insertValues.put("last_modified_date", pageEntitySync.updateDate);
            insertValues.put("created_date", pageEntitySync.createDate);
            insertValues.put("page_update_date", pageEntitySync.pageUpdateDate);
            insertValues.put("page_property_update_date", pageEntitySync.propertyUpdateDate);
            insertValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());

            insertValues.put("delete_status", (pageEntitySync.isDeleted) ? 1 : 0);
        }

        //Check if we already have the record or not
        String[] columns = new String[]{"COUNT(*)"};
        String where = "local_id = ?";
        String[] whereArgs = new String[]{String.valueOf(rowIdPage)};
        Cursor checkCursor = syncDbHelper.getDB().query((insertToBaseTable) ? "page_base" : "page_conflict", columns, where, whereArgs, null, null, null);
        boolean isUpdate = false;

        if (checkCursor.moveToFirst()) {
            isUpdate = (checkCursor.getInt(0) > 0);
        }

        InkSpaceDBHelper.closeCursor(checkCursor);

        int dbResponse;
        if (isUpdate) {
            // Remove page index (if updating, no need to update page-index)
            insertValues.remove("page_index");

            // If it is already present we are going to UPDATE
            dbResponse = syncDbHelper.getDB().update((insertToBaseTable) ? "page_base" : "page_conflict", insertValues, where, whereArgs);
        } else {
            // Generate new page index for the base table
            if(insertToBaseTable) {
                // On a new BASE insert, the server index is passed in and replaced by the
                // generated one. If no index was put, getAsInteger yields null. CONFLICT inserts
                // keep the server index.
                insertValues.put("page_index", generatePageIndexForServerVersion(syncDbHelper, rowIdDocument, insertValues.getAsInteger("page_index")));
            }

            // New insert
            dbResponse = (int) syncDbHelper.getDB().insert((insertToBaseTable) ? "page_base" : "page_conflict", "", insertValues);
        }

        // Property changes are applied here only for the CONFLICT table. updatePageFromServer
        // applies them to BASE itself, passing true.
        if (!insertToBaseTable && pageEntitySync != null) {
            updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySync, rowIdPage, false);
        }

        // update returns the affected row count and insert returns the rowid or -1, so both read
        // as success when positive.
        return (dbResponse > 0);
    }


    /**
     * Method used to update the page with the details received from the server
     *
     * @param syncDbHelper
     * @param pageEntitySync        -- server response
     * @param pageEntity            -- existing local entity
     * @param parentTypeForElement  -- the parent type passed on to the child elements
     * @param notificationPage      -- the notification page object
     * @return the upload response with the conflict and retry state
     */
    public ParseUploadSyncResponse.UploadResponse updatePageFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync, PageEntity pageEntity, int parentTypeForElement, NotificationData.Page notificationPage) throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        if(pageEntitySync.isDeleted) {
            // The page's references are removed first, then the remaining pages are reindexed from
            // the deleted page's index. Both use the local entity's values rather than the
            // server's.
            deleteBasePageReferences(syncDbHelper, pageEntity.getLocalId());
            updatePageIndexOnDelete(syncDbHelper, pageEntity.getDocumentId(), pageEntity.getPageIndex());
            notificationPage.setAction((byte) 4);
            notificationPage.setPageDetailsUpdate((byte) 0);
        } else {
            try {
                notificationPage.setAction((byte) 1);
                // Page level change
                updatePageLevelChangesFromServer(syncDbHelper, pageEntitySync);

                // Property level change
                updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySync, pageEntity.getLocalId(), true);

                // Child level change
                ParseUploadSyncResponse.UploadResponse uploadResponseChild = new ParseUploadSyncResponse.UploadResponse();
                // The freshly created response is discarded, and only the child-level result is
                // used.
                uploadResponseChild = updateChildLevelChangesFromServer(syncDbHelper, pageEntitySync, pageEntity, parentTypeForElement, notificationPage, false);

                // Copy the page to the CONFLICT table
                if(uploadResponseChild.isConflicted()) {
                    // A conflict copies the server page into the CONFLICT table under the same
                    // local page and document ids. The conflict and retry flags are passed up only
                    // in this case.
                    insertPageFromServerToTable(syncDbHelper, pageEntitySync, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);
                    uploadResponse.setConflicted(uploadResponseChild.isConflicted());
                    uploadResponse.setNeedToRetry(uploadResponseChild.isNeedToRetry());
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }

            //# Update the rest of the information
            ContentValues updateValues = new ContentValues();
            updateValues.put("version", pageEntitySync.version);
            updateValues.put("last_modified_date", pageEntitySync.updateDate);

            syncDbHelper.getDB().update("page_base", updateValues, "server_id = ?", new String[]{String.valueOf(pageEntitySync.serverId)});
        }

        return uploadResponse;
    }

    /**
     * Method used to update the page update date of the BASE page with the value received from the server
     *
     * @param syncDbHelper   sync db instance
     * @param pageEntitySync server response
     */
    private void updatePageLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySync) {
        // Only page_update_date changes here. Rows are matched by server_id, so an unknown server
        // id updates nothing.
        ContentValues updateValues = new ContentValues();
        updateValues.put("page_update_date", pageEntitySync.pageUpdateDate);

        syncDbHelper.getDB().update("page_base", updateValues, "server_id = ?", new String[]{String.valueOf(pageEntitySync.serverId)});
    }
}
