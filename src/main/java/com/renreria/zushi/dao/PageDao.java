package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;

public class PageDao {
    private static final String TAG = "InkSpace-PageDao";
    private static PageDao pageDao;
    private Context context;
    /**
     * Reassigned by several methods, and the latest assignment is what createPage's finally block
     * reads.
     */
    private InkSpaceDBHelper dbHelper;

    private PageDao(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept for the life of the singleton, and later arguments are
     * ignored.
     */
    public static PageDao getInstance(Context context) {
        if (pageDao == null) {
            pageDao = new PageDao(context);
        }
        return pageDao;
    }

    public PageEntity createPage(int documentId) throws CloudError {

        DocumentDao documentDao = DocumentDao.getInstance(context);
        // The document must be copied into the edit tables before a page referencing it is
        // inserted. A failed copy aborts before anything is written.
        if (!documentDao.copyDocumentFromBaseToMain(documentId)) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            dbHelper = InkSpaceDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                throw CloudError.INTERNAL_ERROR;
            }
            ContentValues values = new ContentValues();
            values.put("local_id", getPageIdToInsert());
            values.put("document_id", documentId);
            values.put("page_index", getNewPageIndexToInsert(null, documentId));
            values.put("edit_status", 1);
            values.put("local_edit_date", System.currentTimeMillis());
            // The transaction opens only after the id and index are read, so those reads are not
            // part of it. It covers the page insert and the document status update, which commit
            // or roll back together.
            dbHelper.getDB().beginTransactionNonExclusive();
            // insert returns -1 on failure, so only a positive row id counts as success. That row
            // id is later looked up as local_id.
            int result = (int) dbHelper.getDB().insert("page", "", values);
            if (result > 0) {

                InkSpaceFileManager.SyncStatus documentSyncStatus = documentDao.getDocumentSyncStatus(documentId);
                // A running sync keeps its SYNCING status. Any other status becomes NOT_SYNCED
                // because the document now has an unsynced child edit.
                if (documentSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING)
                    documentSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                values = new ContentValues();
                values.put("sync_status", documentSyncStatus.ordinal());
                values.put("document_child_edit_status", 1);
                values.put("local_child_edit_date", System.currentTimeMillis());
                int status = documentDao.updateDocumentEditStatusWithValues(dbHelper, documentId, values);
                if (status > 0) {
                    InkLog.i(TAG, "Successfully created a page in document (document_id = " + documentId + ")");
                } else {
                    InkLog.i(TAG, "Failed to create Page");
                    throw CloudError.INTERNAL_ERROR;
                }
                // Marked successful only after both writes succeed. Any throw before this leaves
                // it unmarked, so the finally block rolls it back.
                dbHelper.getDB().setTransactionSuccessful();
                // The page is read back before the finally block ends the transaction.
                return getPageEdited(result);

            } else {
                InkLog.i(TAG, "Failed to create Page");
                throw CloudError.INTERNAL_ERROR;
            }

        } catch (Exception e) {
            InkLog.printStackTrace(e);
            // CloudError passes through unchanged, and any other exception becomes INTERNAL_ERROR.
            if (e instanceof CloudError) throw (CloudError) e;
            else throw CloudError.INTERNAL_ERROR;
        } finally {
            // The failure may come before beginTransaction, for example from initDB, so the
            // transaction is ended only if one is open.
            if (dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    public int getNewPageIndexToInsert(InkSpaceSyncDBHelper dbHelper, int documentId) throws CloudError {
        if (dbHelper == null) {
            dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
                InkLog.i(TAG, "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        // New index is one above the highest of page_base, the temporary download indexes and the
        // page table. Example: maxima 3, 5 and 4 give 6. An empty document with no temporary
        // indexes gets 1.
        int maxPageIndex = Math.max(getMaxPageIndexFromBase(dbHelper, documentId), getMaxPageIndexFromEdit(documentId));
        return (maxPageIndex + 1);
    }

    public int getMaxPageIndexFromBase(InkSpaceSyncDBHelper dbHelper, int documentId) throws CloudError {

        if (dbHelper == null) {
            dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
                InkLog.i(TAG, "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        int maxPageIndex = 0;
        //Get max index from page_base table
        String qryMaxPageIndex = "SELECT  IFNULL(MAX(page_index), 0) AS page_index FROM page_base WHERE document_id = ? AND delete_status != 1";
        Cursor cursorMaxPageIndex = dbHelper.getDB().rawQuery(qryMaxPageIndex, new String[]{String.valueOf(documentId)});
        if (cursorMaxPageIndex.moveToFirst() && !cursorMaxPageIndex.isNull(0)) {
            maxPageIndex = cursorMaxPageIndex.getInt(0);
        }
        dbHelper.closeCursor(cursorMaxPageIndex);
        //Get max index from temporary HashMap
        int maxPageIndexFromMap = ParseDownloadSyncResponse.maxTemporaryIndex();
        // Pages indexed during the current download but not yet in page_base are counted too; on a
        // tie the two values are equal, so the result is the same.
        maxPageIndex = maxPageIndex <= maxPageIndexFromMap?  maxPageIndexFromMap : maxPageIndex;
        return maxPageIndex;
    }

    /**
     * Unlike the base variant, an unopenable database yields 0 instead of an error. The new index
     * then depends on page_base and the temporary indexes only.
     */
    public int getMaxPageIndexFromEdit(int documentId) throws CloudError {
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbHelper.initDB()) {
            return 0;
        }
        int maxPageIndex = 0;
        //Get max index from page table
        String qryMaxPageIndex = "SELECT  IFNULL(MAX(page_index), 0) AS page_index FROM page WHERE document_id = ? AND delete_status != 1";
        Cursor cursorMaxPageIndex = dbHelper.getDB().rawQuery(qryMaxPageIndex, new String[]{String.valueOf(documentId)});
        if (cursorMaxPageIndex.moveToFirst() && !cursorMaxPageIndex.isNull(0)) {
            maxPageIndex = cursorMaxPageIndex.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursorMaxPageIndex);
        return maxPageIndex;
    }

    /**
     * Shifts by +1 or -1 every page_base row of the document whose index is at or above the given
     * one, including rows marked deleted. Example: indexes 1,2,3 with an increment from 2 become
     * 1,3,4.
     */
    public void updatePageIndexOnBaseTable(InkSpaceSyncDBHelper dbHelper, int documentId, int pageIndexFromServer, boolean isIncrement) throws CloudError {

        if (dbHelper == null) {
            dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
                InkLog.i(TAG, "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        int factor = isIncrement ? 1 : -1;
        //Shift page indexes from the given index onwards in page_base table
        String qryUpdatePageIndex = "UPDATE page_base SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";
        dbHelper.getDB().execSQL(qryUpdatePageIndex, new String[] {String.valueOf(factor), String.valueOf(documentId), String.valueOf(pageIndexFromServer)});

    }

    /**
     * If the edit database cannot be opened, this returns silently and only page_base is shifted.
     */
    public void updatePageIndexOnEditTable(int documentId, int pageIndexFromServer, boolean isIncrement) throws CloudError {

        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbHelper.initDB()) {
            return;
        }
        int factor = isIncrement ? 1 : -1;
        //Shift page indexes from the given index onwards in page table
        String qryUpdatePageIndex = "UPDATE page SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";
        dbHelper.getDB().execSQL(qryUpdatePageIndex, new String[] {String.valueOf(factor), String.valueOf(documentId), String.valueOf(pageIndexFromServer)});
    }

    /**
     * Inserts a server page into the local order and returns its index. If the server index is
     * within the known range, rows at or above it in both tables move up one and the server index
     * is used. If the server index is beyond that range or null, the page goes after the highest
     * known index. Example: known max 5 and server index 3 gives 3, with old 3..5 becoming 4..6.
     * Known max 5 and server index 8 or null gives 6.
     */
    public int generatePageIndexForServerVersion(InkSpaceSyncDBHelper dbHelper, int documentId, Integer pageIndexFromServer) throws CloudError {
        int pageIndex;
        //Check for DB instance
        if (dbHelper == null) {
            dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
                InkLog.i(TAG, "Failed to init InkSpaceSyncDBHelper instance. PageDao#generatePageIndexForServerVersion(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        //Max Index from page_base table
        int maxPageIndexFromBase = getMaxPageIndexFromBase(dbHelper, documentId);

        //Insert at the server index if it falls within the existing range
        if (pageIndexFromServer != null && pageIndexFromServer <= maxPageIndexFromBase) {

            //Shift all the existing entries to make room
            updatePageIndexOnBaseTable(dbHelper, documentId, pageIndexFromServer, true);
            updatePageIndexOnEditTable(documentId, pageIndexFromServer, true);
            ParseDownloadSyncResponse.putIndex(pageIndexFromServer);
            pageIndex = pageIndexFromServer;
        } else {
            //Append after the highest known index
            pageIndex = maxPageIndexFromBase + 1;
            // Local pages already sitting at or above the appended index move up one so they do
            // not share it with the server page.
            updatePageIndexOnEditTable(documentId, pageIndex, true);
            // The chosen index is recorded so later calls to getMaxPageIndexFromBase count it even
            // before the page_base row exists.
            ParseDownloadSyncResponse.putIndex(pageIndex);
        }
        return pageIndex;
    }

    /**
     * Rows after the deleted index move down one. Example: deleting 2 from 1..4 leaves 1,2,3. A
     * null dbHelper is resolved inside updatePageIndexOnBaseTable.
     */
    public void updatePageIndexOnDelete(InkSpaceSyncDBHelper dbHelper, int documentId, int pageIndexDeleted) throws CloudError {
        int fromPageIndex = pageIndexDeleted + 1;
        updatePageIndexOnBaseTable(dbHelper, documentId, fromPageIndex, false);
        updatePageIndexOnEditTable(documentId, fromPageIndex, false);
    }

    /**
     * Merges the page_base and page rows for one local id. A missing base row is only logged.
     * PAGE_NOT_FOUND is thrown only when neither table has the row.
     */
    public PageEntity getPage(int localId) throws CloudError {
        PageEntity pageEntityBase = null;
        PageEntity pageEntityEdit;
        //Query to get entry from page_base table
        {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                InkLog.e(TAG, "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
            String objectQuery = "select  *  from page_base where local_id = " + localId;
            Cursor objectCursor = dbHelper.getDB().rawQuery(objectQuery, null);
            if (objectCursor.moveToFirst()) {
                pageEntityBase = new PageEntity(objectCursor);
                dbHelper.closeCursor(objectCursor);
            } else {
                dbHelper.closeCursor(objectCursor);
                InkLog.e(TAG, "Base Page Not found !!!");
            }
        }
        //Query to get entry from page table
        {
            // Overwrites the shared dbHelper field that createPage also uses.
            this.dbHelper = InkSpaceDBHelper.getInstance(context);
            if (!this.dbHelper.initDB()) {
                InkLog.e(TAG, "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
            String documentQuery = "select  *  from page where local_id = " + localId;
            Cursor documentCursor = this.dbHelper.getDB().rawQuery(documentQuery, null);
            if (documentCursor.moveToFirst()) {
                pageEntityEdit = new PageEntity(documentCursor);
                InkSpaceDBHelper.closeCursor(documentCursor);
            } else {
                InkSpaceDBHelper.closeCursor(documentCursor);
                InkLog.e(TAG, "Edit Page Not found !!!");
                if (pageEntityBase == null) {
                    throw CloudError.PAGE_NOT_FOUND;
                } else {
                    return pageEntityBase;
                }
            }

            //merge the entity
            if (pageEntityBase == null) {
                // -1 marks a date that was never set, so an edit-only page is flagged edited for
                // each date that is set.
                if (pageEntityEdit.getLocalEditDate() != -1L)
                    pageEntityEdit.setEditStatus(1);
                else
                    pageEntityEdit.setEditStatus(0);

                if (pageEntityEdit.getLocalPropertyEditDate() != -1L)
                    pageEntityEdit.setPagePropertyEditStatus(1);
                else
                    pageEntityEdit.setPagePropertyEditStatus(0);

                if (pageEntityEdit.getLocalChildEditDate() != -1L)
                    pageEntityEdit.setPageChildEditStatus(1);
                else
                    pageEntityEdit.setPageChildEditStatus(0);

                return pageEntityEdit;

            } else {
                // Strictly newer only, so equal dates count as unedited. The preview path and
                // delete status come from the edit row only when it is newer.
                if (pageEntityEdit.getLocalEditDate() > pageEntityBase.getLocalEditDate()) {
                    pageEntityBase.setPreviewImagePath(pageEntityEdit.getPreviewImagePath());
                    pageEntityBase.setDeleteStatus(pageEntityEdit.getDeleteStatus());
                    pageEntityBase.setEditStatus(1);
                } else {
                    pageEntityBase.setEditStatus(0);
                }

                if (pageEntityEdit.getLocalPropertyEditDate() > pageEntityBase.getLocalPropertyEditDate()) {
                    pageEntityBase.setPagePropertyEditStatus(1);
                } else {
                    pageEntityBase.setPagePropertyEditStatus(0);
                }

                if (pageEntityEdit.getLocalChildEditDate() > pageEntityBase.getLocalChildEditDate()) {
                    pageEntityBase.setPageChildEditStatus(1);
                } else {
                    pageEntityBase.setPageChildEditStatus(0);
                }
                // The conflict resolution choice is always taken from the edit row.
                pageEntityBase.setResolveConflict(pageEntityEdit.getResolveConflict());
                return pageEntityBase;
            }
        }
    }

    /**
     * This method is similar to getPage(int localId) but here we are searching through the server_id.
     *
     * @param serverId of the page which needs to be searched
     * @return PageEntity
     * @throws CloudError
     */
    public PageEntity getPageWithServerId(long serverId) throws CloudError {
        // Unlike getPage, a missing base row throws here, so a page present only in the page table
        // is never returned by server id.
        PageEntity pageEntityBase;
        PageEntity pageEntityEdit;
        //Query to get entry from page_base table
        {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;

            }
            String objectQuery = "select  *  from page_base where server_id = " + serverId;
            Cursor objectCursor = dbHelper.getDB().rawQuery(objectQuery, null);
            if (objectCursor.moveToFirst()) {
                pageEntityBase = new PageEntity(objectCursor);
                dbHelper.closeCursor(objectCursor);
            } else {
                dbHelper.closeCursor(objectCursor);
                InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
                throw CloudError.PAGE_NOT_FOUND;
            }
        }
        //Query to get entry from page table
        {
            this.dbHelper = InkSpaceDBHelper.getInstance(context);
            if (!this.dbHelper.initDB()) {
                InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
            String documentQuery = "select  *  from page where server_id = " + serverId;
            Cursor documentCursor = this.dbHelper.getDB().rawQuery(documentQuery, null);
            if (documentCursor.moveToFirst()) {
                pageEntityEdit = new PageEntity(documentCursor);
                InkSpaceDBHelper.closeCursor(documentCursor);
            } else {
                InkSpaceDBHelper.closeCursor(documentCursor);
                InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");
                if (pageEntityBase == null) {
                    throw CloudError.PAGE_NOT_FOUND;
                } else {
                    return pageEntityBase;
                }
            }

            if (pageEntityEdit.getLocalEditDate() > pageEntityBase.getLocalEditDate()) {
                pageEntityBase.setPreviewImagePath(pageEntityEdit.getPreviewImagePath());
                pageEntityBase.setDeleteStatus(pageEntityEdit.getDeleteStatus());
                pageEntityBase.setEditStatus(1);
            } else {
                pageEntityBase.setEditStatus(0);
            }

            if (pageEntityEdit.getLocalPropertyEditDate() > pageEntityBase.getLocalPropertyEditDate()) {
                pageEntityBase.setPagePropertyEditStatus(1);
            } else {
                pageEntityBase.setPagePropertyEditStatus(0);
            }

            if (pageEntityEdit.getLocalChildEditDate() > pageEntityBase.getLocalChildEditDate()) {
                pageEntityBase.setPageChildEditStatus(1);
            } else {
                pageEntityBase.setPageChildEditStatus(0);
            }
            pageEntityBase.setResolveConflict(pageEntityEdit.getResolveConflict());
            return pageEntityBase;
        }
    }

    /**
     * This method is similar to getPage(int localId) but this will search in the edited database only.
     *
     * @param localId of the page which needs to be located.
     * @return PageEntity from page table
     * @throws CloudError
     */
    public PageEntity getPageEdited(int localId) throws CloudError {
        PageEntity pageEntityEdit;
        this.dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!this.dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String documentQuery = "select  *  from page where local_id = " + localId;
        Cursor documentCursor = this.dbHelper.getDB().rawQuery(documentQuery, null);
        if (documentCursor.moveToFirst()) {
            pageEntityEdit = new PageEntity(documentCursor);
            InkSpaceDBHelper.closeCursor(documentCursor);
        } else {
            InkSpaceDBHelper.closeCursor(documentCursor);
            InkLog.e("InkSpace-PageDao", "Edit Page Not found !!!");
            throw CloudError.PAGE_NOT_FOUND;
        }
        return pageEntityEdit;
    }

    /**
     * This method is similar to getPage(int localId) but this will search in the base database only.
     *
     * @param localPageId to be located
     * @param dbHelper    instance of the InkSpaceSyncDBHelper
     * @return PageEntity from page_base table
     * @throws CloudError
     */
    public PageEntity getBasePage(int localPageId, InkSpaceSyncDBHelper dbHelper) throws CloudError {
        // The caller must pass a non-null helper; it is not resolved here as it is in the index
        // methods.
        PageEntity pageEntity;
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;

        }
        String pageQuery = "select  *  from page_base where local_id = " + localPageId;
        Cursor pageCursor = dbHelper.getDB().rawQuery(pageQuery, null);
        if (pageCursor != null && pageCursor.getCount() > 0) {
            pageCursor.moveToFirst();
            pageEntity = new PageEntity(pageCursor);
            InkSpaceDBHelper.closeCursor(pageCursor);
        } else {
            dbHelper.closeCursor(pageCursor);
            InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
            throw CloudError.PAGE_NOT_FOUND;
        }
        return pageEntity;
    }

    /**
     * This method is similar getPage(int localId) but this will search in the conflict database
     *
     * @param localPageId to be located
     * @return PageEntity from page_conflict table
     * @throws CloudError
     */
    public PageEntity getConflictedPage(int localPageId) throws CloudError {
        // Falls back to the page_base row when the page has no conflict entry, and throws only
        // when neither table has it.
        PageEntity pageEntity;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        Cursor cursor = dbHelper.getDB().query("page_conflict", null, "local_id"
                + " = ?", new String[]{String.valueOf(localPageId)}, null, null, null);
        if (cursor.moveToFirst()) {
            pageEntity = new PageEntity(cursor);
            dbHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
            cursor = dbHelper.getDB().query("page_base", null, "local_id" + " = ?",
                    new String[]{String.valueOf(localPageId)}, null, null, null);
            if (cursor.moveToFirst()) {
                pageEntity = new PageEntity(cursor);
                dbHelper.closeCursor(cursor);
            } else {
                dbHelper.closeCursor(cursor);
                InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
                throw CloudError.PAGE_NOT_FOUND;
            }
        }
        return pageEntity;
    }

    /**
     * This method will query the conflict table to find the conflicted page.
     *
     * @param dbHelper    instance of InkSpaceSyncDBHelper database
     * @param localPageId which needs to be located in conflict database.
     * @return PageEntity if found in conflict table else return null.
     * @throws CloudError
     */
    public PageEntity getConflictedPageOnly(InkSpaceSyncDBHelper dbHelper, int localPageId) throws CloudError {
        // initDB is not called here, so the helper must already be open. Returns null when no
        // conflict row exists.
        PageEntity pageEntity = null;
        Cursor cursor = dbHelper.getDB().query("page_conflict", null, "local_id"
                + " = ?", new String[]{String.valueOf(localPageId)}, null, null, null);
        if (cursor.moveToFirst()) {
            pageEntity = new PageEntity(cursor);
            dbHelper.closeCursor(cursor);
        } else {
            InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
        }
        return pageEntity;
    }

}
