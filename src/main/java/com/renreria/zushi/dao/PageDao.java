/*
 * Reads and writes pages across two SQLite databases. The edit database (page, page_property,
 * element, document) holds local changes. The sync database (page_base, page_conflict, their
 * property tables, page_ids) holds the server copy, the conflicting server copy and the
 * server-to-local id map. Before a local change, copyPageFromBaseToMain copies the base row into
 * the edit tables and flags the base row, and readers such as getPage then lay edit rows over base
 * rows by comparing local edit dates. Server data enters through the insert and update from-server
 * methods, the manageConflict methods settle conflicts, and page indexes stay unique per document
 * through row shifting.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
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
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * One shared instance serves the whole process. Most methods look up the database helpers on each
 * call, but many also store the edit helper in the dbHelper field, and a later call in the same
 * flow may read that field without assigning it.
 */
public class PageDao {
    private static final String TAG = "InkSpace-PageDao";
    /**
     * Created lazily by getInstance; copyPageFromMainToBaseTable also calls through this static
     * field directly for the page_ids lookups.
     */
    private static PageDao pageDao;
    /**
     * Context captured by the first getInstance call; a context passed to later calls is ignored.
     */
    private Context context;
    /**
     * Edit-database helper shared between calls and reassigned by most edit-table methods.
     * savePreviewImage and updateConflictedPageFromServer read it without assigning it, so an
     * earlier call on this instance, such as copyPageFromBaseToMain, must already have set it.
     */
    private InkSpaceDBHelper dbHelper;

    private PageDao(Context context) {
        this.context = context;
    }

    /**
     * Builds the instance on the first call only; every later call returns that same object
     * whatever context it passes.
     */
    public static PageDao getInstance(Context context) {
        if (pageDao == null) {
            pageDao = new PageDao(context);
        }
        return pageDao;
    }

    /**
     * Adds an empty page at the end of a document and returns it as read back from the edit table.
     * The document is first copied into the edit database so the child-edit update below has a row
     * to change. The page id comes from getPageIdToInsert and the index from
     * getNewPageIndexToInsert, both computed before the transaction opens. The page insert and the
     * document update share one edit-database transaction, so a failed document update rolls the
     * page insert back.
     */
    public PageEntity createPage(int documentId) throws CloudError {

        DocumentDao documentDao = DocumentDao.getInstance(context);
        if (!documentDao.copyDocumentFromBaseToMain(documentId)) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            // The field is assigned before the transaction because the finally block reads it to
            // end the transaction.
            dbHelper = InkSpaceDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                throw CloudError.INTERNAL_ERROR;
            }
            ContentValues values = new ContentValues();
            values.put("local_id", getPageIdToInsert());
            values.put("document_id", documentId);
            // Passing null makes getNewPageIndexToInsert open the sync database itself. The result
            // is one past the highest index found in page_base, in the temporary download map and
            // in the edit table.
            values.put("page_index", getNewPageIndexToInsert(null, documentId));
            values.put("edit_status", 1);
            values.put("local_edit_date", System.currentTimeMillis());
            // Non-exclusive mode lets other connections keep reading while this write transaction
            // is open.
            dbHelper.getDB().beginTransactionNonExclusive();
            // insert returns -1 on failure, which fails the result > 0 test and leads to
            // INTERNAL_ERROR.
            int result = (int) dbHelper.getDB().insert("page", "", values);
            if (result > 0) {

                // A document already in SYNCING keeps that status, and every other status is
                // replaced by NOT_SYNCED, so the document is flagged as having local changes.
                InkSpaceFileManager.SyncStatus documentSyncStatus = documentDao.getDocumentSyncStatus(documentId);
                if (documentSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING)
                    documentSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                values = new ContentValues();
                values.put("sync_status", documentSyncStatus.ordinal());
                values.put("document_child_edit_status", 1);
                values.put("local_child_edit_date", System.currentTimeMillis());
                // A result of zero or less is treated as failure: the throw skips
                // setTransactionSuccessful, so the page insert is rolled back in finally.
                int status = documentDao.updateDocumentEditStatusWithValues(dbHelper, documentId, values);
                if (status > 0) {
                    InkLog.i(TAG, "Successfully created a page in document (document_id = " + documentId + ")");
                } else {
                    InkLog.i(TAG, "Failed to create Page");
                    throw CloudError.INTERNAL_ERROR;
                }
                dbHelper.getDB().setTransactionSuccessful();
                // Read back while the transaction is still open, so this connection sees the
                // uncommitted row. The insert's row id is what gets passed in as the local id.
                return getPageEdited(result);

            } else {
                InkLog.i(TAG, "Failed to create Page");
                throw CloudError.INTERNAL_ERROR;
            }

        } catch (Exception e) {
            InkLog.printStackTrace(e);
            // A CloudError passes through unchanged, and any other exception is reported as
            // INTERNAL_ERROR.
            if (e instanceof CloudError) throw (CloudError) e;
            else throw CloudError.INTERNAL_ERROR;
        } finally {
            // Ends the transaction on every path. Without setTransactionSuccessful having run,
            // this rolls back the page insert and the document update together.
            if (dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Returns one past the largest index known for the document. Example: page_base max 3,
     * temporary map max 5 and edit max 4 give max(5, 4) + 1 = 6. When a helper is passed it must
     * belong to the sync database; null makes the method open the shared one.
     */
    public int getNewPageIndexToInsert(InkSpaceSyncDBHelper dbHelper, int documentId) throws CloudError {
        if (dbHelper == null) {
            dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
                InkLog.i(TAG, "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        int maxPageIndex = Math.max(getMaxPageIndexFromBase(dbHelper, documentId), getMaxPageIndexFromEdit(documentId));
        return (maxPageIndex + 1);
    }

    /**
     * Largest index among non-deleted page_base rows of the document, raised to the temporary
     * map's maximum when that value is at least as large. With no matching rows, IFNULL yields 0,
     * so an empty document starts at index 1 in getNewPageIndexToInsert.
     */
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
        // delete_status != 1 drops rows marked deleted. In SQL a NULL delete_status also fails
        // this comparison, so such rows are left out as well.
        Cursor cursorMaxPageIndex = dbHelper.getDB().rawQuery(qryMaxPageIndex, new String[]{String.valueOf(documentId)});
        if (cursorMaxPageIndex.moveToFirst() && !cursorMaxPageIndex.isNull(0)) {
            maxPageIndex = cursorMaxPageIndex.getInt(0);
        }
        dbHelper.closeCursor(cursorMaxPageIndex);
        //Get max index from temporary HashMap
        int maxPageIndexFromMap = ParseDownloadSyncResponse.maxTemporaryIndex();
        // Example: base max 3 with temporary max 5 gives 5; base max 6 with temporary max 5 gives
        // 6.
        maxPageIndex = maxPageIndex <= maxPageIndexFromMap?  maxPageIndexFromMap : maxPageIndex;
        return maxPageIndex;
    }

    /**
     * Largest index among non-deleted edit-table pages of the document. When the edit database
     * cannot be opened it returns 0 instead of throwing, so callers then rely on the base value
     * alone.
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
     * Moves every page_base row of the document whose index is at or above the given index by +1
     * or -1. Example: indexes 1, 2, 3 with index 2 and isIncrement true become 1, 3, 4. Rows
     * marked deleted are shifted too, because the WHERE clause does not look at delete_status.
     */
    public void updatePageIndexOnBaseTable(InkSpaceSyncDBHelper dbHelper, int documentId, int pageIndexFromServer, boolean isIncrement) throws CloudError {

        if (dbHelper == null) {
            dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (!dbHelper.initDB()) {
                InkLog.i(TAG, "Failed to init InkSpaceSyncDBHelper instance. PageDao#getNewPageIndexToInsert(...)");
                throw CloudError.INTERNAL_ERROR;
            }
        }
        // The sign is bound as the first argument so one UPDATE statement serves both directions.
        int factor = isIncrement ? 1 : -1;
        //Shift page indexes from the given index onwards in page_base table
        String qryUpdatePageIndex = "UPDATE page_base SET page_index = page_index + ? WHERE document_id = ? AND page_index >= ?";
        dbHelper.getDB().execSQL(qryUpdatePageIndex, new String[] {String.valueOf(factor), String.valueOf(documentId), String.valueOf(pageIndexFromServer)});

    }

    /**
     * Same shift as updatePageIndexOnBaseTable, applied to the edit table of the same document.
     * When the edit database cannot be opened it returns without shifting and without an error.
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
     * Chooses the page_base index for a page arriving from the server and makes room for it. When
     * the server index is not above the current maximum (temporary map included), rows from that
     * index up are shifted by one in both tables and the server index is used. Otherwise, or when
     * no index was sent, the page is appended at max + 1. Example: base max 4 and server index 2
     * shift indexes 2..4 to 3..5 and return 2; server index 9 returns 5.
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
            // The edit table is shifted at the same threshold, so locally edited copies keep their
            // order relative to the base rows.
            updatePageIndexOnEditTable(documentId, pageIndexFromServer, true);
            // Recording the chosen index makes later calls during the same download see it through
            // maxTemporaryIndex.
            ParseDownloadSyncResponse.putIndex(pageIndexFromServer);
            pageIndex = pageIndexFromServer;
        } else {
            //Append after the highest known index
            pageIndex = maxPageIndexFromBase + 1;
            // Edit-table pages already at or beyond the appended index move up by one, so none of
            // them shares the index given to the server page.
            updatePageIndexOnEditTable(documentId, pageIndex, true);
            ParseDownloadSyncResponse.putIndex(pageIndex);
        }
        return pageIndex;
    }

    /**
     * Closes the gap left by a removed page: every row after it, in both tables, moves down by
     * one. Example: removing index 2 from 1, 2, 3, 4 uses threshold 3, so 3 and 4 become 2 and 3;
     * the row at index 2 itself is not shifted.
     */
    public void updatePageIndexOnDelete(InkSpaceSyncDBHelper dbHelper, int documentId, int pageIndexDeleted) throws CloudError {
        int fromPageIndex = pageIndexDeleted + 1;
        updatePageIndexOnBaseTable(dbHelper, documentId, fromPageIndex, false);
        updatePageIndexOnEditTable(documentId, fromPageIndex, false);
    }

    /**
     * Returns the page as the app should see it by laying the edit-table row over the page_base
     * row with the same local id. If the page is missing in both tables, it throws PAGE_NOT_FOUND.
     * If only the edit row is missing, the base row is returned unchanged. If only the base row is
     * missing (a page created locally), the edit row is returned with flags derived from its own
     * dates. If both exist, the base row is returned with each flag computed from date
     * comparisons.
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
            // Reassigns the shared field, so later methods that read dbHelper get the edit helper.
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
                // A local date of -1 is treated as no edit, so each flag is 1 exactly when its
                // matching local date is set.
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
                // Example: base local_edit_date 100 and edit 250 give edit status 1 and take the
                // edit row's preview path and delete status. Equal dates give 0, which is the
                // state copyPageFromBaseToMain leaves, since it copies the dates unchanged.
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
                // The resolve-conflict flag is set from the edit row whatever the dates are.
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
        // Unlike getPage, a missing base row throws PAGE_NOT_FOUND before the edit table is read,
        // so a page that exists only in the edit table is not found here. Once both rows are
        // found, the merge rules match getPage.
        PageEntity pageEntityBase;
        PageEntity pageEntityEdit;
        //Query to get entry from page_base table
        {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;

            }
            // Both tables are searched by server_id, so the edit copy must carry the same server
            // id for its overlay to apply.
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
        // The helper must be non-null; initDB is still called on it before the query.
        PageEntity pageEntity;
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;

        }
        String pageQuery = "select  *  from page_base where local_id = " + localPageId;
        Cursor pageCursor = dbHelper.getDB().rawQuery(pageQuery, null);
        // The row count is checked instead of moveToFirst, and a null cursor takes the not-found
        // branch.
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
        // Uses the shared sync helper. A page_conflict row wins; without one, the page_base row is
        // returned. A page found in neither table throws PAGE_NOT_FOUND.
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
            dbHelper.closeCursor(cursor);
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
        // Does not call initDB, so the helper must already be open. Returns null instead of
        // throwing when the page has no conflict row.
        PageEntity pageEntity = null;
        Cursor cursor = dbHelper.getDB().query("page_conflict", null, "local_id"
                + " = ?", new String[]{String.valueOf(localPageId)}, null, null, null);
        if (cursor.moveToFirst()) {
            pageEntity = new PageEntity(cursor);
            dbHelper.closeCursor(cursor);
        } else {
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
        }
        return pageEntity;
    }


	/**
	 * Same lookup order as getConflictedPage(int), but on a helper passed by the caller, which
	 * must already be open. The first query over the whole conflict table only supplies the row
	 * count for the log line.
	 */
	public PageEntity getConflictedPage(InkSpaceSyncDBHelper syncDBHelper, int localPageId)
			throws CloudError {
		Cursor cursor = syncDBHelper.getDB().query("page_conflict", null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			InkLog.e("InkSpace-PageDao", "No of conflicted pages : " + cursor.getCount());
		}
		InkSpaceDBHelper.closeCursor(cursor);
		cursor = syncDBHelper.getDB().query("page_conflict", null,
				"local_id = ?", new String[] { String.valueOf(localPageId) },
				null, null, null);
		if (cursor.moveToFirst()) {
			PageEntity pageEntity = new PageEntity(cursor);
			InkSpaceDBHelper.closeCursor(cursor);
			return pageEntity;
		} else {
			InkLog.e("InkSpace-PageDao", "Conflict Page Not found !!!");
			InkSpaceDBHelper.closeCursor(cursor);
			cursor = syncDBHelper.getDB().query("page_base",
					null, "local_id = ?",
					new String[] { String.valueOf(localPageId) }, null,
					null, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity = new PageEntity(cursor);
				InkSpaceDBHelper.closeCursor(cursor);
				return pageEntity;
			}
		}
		InkSpaceDBHelper.closeCursor(cursor);
		InkLog.e("InkSpace-PageDao", "Base Page Not found !!!");
		throw CloudError.PAGE_NOT_FOUND;
	}

	/**
	 * Retrieves the list of pages for a given document id.
	 *
	 * @param documentId documentId
	 * @return list of pages associated with the document id
	 */
	public ArrayList<PageEntity> getPageList(int documentId) throws CloudError {
		return getPageList(documentId, -1, -1);
	}

	/**
	 * Builds the visible, non-deleted page list of a document. page_base rows come first in
	 * page_index order; edit-table rows are then merged in with the same rules as getPage, and
	 * pages that exist only in the edit table are appended after all base pages. count becomes the
	 * SQL LIMIT and is applied to each table separately; -1 means no limit in SQLite. Example:
	 * getPageList(7) reads every non-deleted page of document 7.
	 */
	public ArrayList<PageEntity> getPageList(int documentId, int lastLoadedId, int count) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();
		// Fixed to ascending, so the DESC and < branches of the expressions below are not taken.
		final boolean isAsc = true;
		boolean isPaginate = lastLoadedId > 0;
		final String whereClauseDocId = " where document_id = " + documentId;
		final String whereClauseDeleteStatus = " and delete_status = 0";
		// Paging filters on local_id even though rows are ordered by page_index, so lastLoadedId
		// must be a local id. Values of 0 or less turn paging off.
		final String whereClausePag = isPaginate ? (" and local_id" + (isAsc ? " > " : " < ") + lastLoadedId) : "";
		final String orderBy = " order by page_index" + (isAsc ? " ASC " : " DESC ");
		final String limit = " limit " + count;

		Cursor cursor;

		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			final String query = "select * from page_base" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					// Only reached when page_base holds the same local_id twice. Both continue
					// branches and the fall-through leave the map unchanged, so the first row is
					// kept.
					if(pageEntityMap.containsKey(pageEntity.getLocalId())){
						PageEntity pageEntity2 = pageEntityMap.get(pageEntity.getLocalId());
						if(pageEntity2.getEditStatus() == 1 || pageEntity2.getPagePropertyEditStatus() == 1){
							continue;
						}else{
							if(pageEntity2.getPageChildEditStatus() == 1){
								continue;
							}
						}
					}else{
						pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
					}
				} while (cursor.moveToNext());
			}
			syncDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}

		// Local edits in the main database decide the edit flags of the pages read from the base table
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			// The same delete_status = 0 filter applies here. updateDeleteStatus writes
			// delete_status 1 to both the edit row and the page_base row, so a locally deleted
			// page drops out of both queries.
			final String query = "select * from page" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = dbHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					if(pageEntityMap.containsKey(pageEntity.getLocalId())){
						PageEntity pageEntity2 = pageEntityMap.get(pageEntity.getLocalId());
						if(pageEntity.getLocalEditDate()>pageEntity2.getLocalEditDate()){
							pageEntity2.setPreviewImagePath(pageEntity.getPreviewImagePath());
							pageEntity2.setDeleteStatus(pageEntity.getDeleteStatus());
							pageEntity2.setEditStatus(1);
						}else{
							pageEntity2.setEditStatus(0);
						}
						if(pageEntity.getLocalPropertyEditDate()>pageEntity2.getLocalPropertyEditDate()){
							pageEntity2.setPagePropertyEditStatus(1);
						}else{
							pageEntity2.setPagePropertyEditStatus(0);
						}
						if(pageEntity.getLocalChildEditDate()>pageEntity2.getLocalChildEditDate()){
							pageEntity2.setPageChildEditStatus(1);
						}else{
							pageEntity2.setPageChildEditStatus(0);
						}
						pageEntity2.setResolveConflict(pageEntity.getResolveConflict());
					}else{
						// Edit-only pages are appended after all base pages, so the list is in
						// page_index order only within each group.
						pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
					}
				} while (cursor.moveToNext());
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		// LinkedHashMap keeps insertion order, so the list follows the order in which each local
		// id was first seen.
		return new ArrayList<>(pageEntityMap.values());
	}

	/**
	 * Returns every page of the document from both tables, deleted pages included. When a local id
	 * is in both, the edit row replaces the base row whole, with no flag merge. Java's put on an
	 * existing key keeps the key's original position, so that page stays where its base row was
	 * read.
	 */
	public ArrayList<PageEntity> getAllPageList(int documentId) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();
		final String whereClauseDocId = " where document_id = " + documentId;

		Cursor cursor;

		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			final String query = "select * from page_base" + whereClauseDocId;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			syncDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}

		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			final String query = "select * from page" + whereClauseDocId;
			cursor = dbHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		return new ArrayList<>(pageEntityMap.values());
	}

	public ArrayList<PageEntity> getConflictedPageList(int documentId) throws CloudError {
		return getConflictedPageList(documentId, -1, -1);
	}

	/**
	 * Returns the non-deleted page_base rows of the document, each replaced by the page_conflict
	 * row with the same local id when one exists. Conflict rows are also added when they have no
	 * base row. Paging and count behave as in getPageList.
	 */
	public ArrayList<PageEntity> getConflictedPageList(int documentId, int lastLoadedId, int count) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();

		final boolean isAsc = true;
		boolean isPaginate = lastLoadedId > 0;
		final String whereClauseDocId = " where document_id = " + documentId;
		final String whereClauseDeleteStatus = " and delete_status = 0";
		final String whereClausePag = isPaginate ? (" and local_id" + (isAsc ? " > " : " < ") + lastLoadedId) : "";
		final String orderBy = " order by page_index" + (isAsc ? " ASC " : " DESC ");
		final String limit = " limit " + count;

		Cursor cursor;

		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			String query = "select * from page_base" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			syncDBHelper.closeCursor(cursor);
			// Unlike the base query, this one has no delete_status filter, so a conflict copy
			// marked deleted still replaces or joins the list.
			query = "select * from page_conflict" + whereClauseDocId + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		syncDBHelper.closeCursor(cursor);
		return new ArrayList<>(pageEntityMap.values());
	}

	/**
	 * Opens the shared sync helper and delegates; an unopenable database throws INTERNAL_ERROR.
	 */
	public ArrayList<PageEntity> getConflictedPagesOnly(int documentId) throws CloudError {
		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper
				.getInstance(context);
		if (!syncDBHelper.initDB()) {
			throw CloudError.INTERNAL_ERROR;
		}
		return getConflictedPagesOnly(documentId, syncDBHelper);
	}

	/**
	 * Lists only page_conflict rows of the document, ordered by server_id. Any failure, including
	 * a helper that is not open, is reported as INTERNAL_ERROR.
	 */
	public ArrayList<PageEntity> getConflictedPagesOnly(int documentId,
			InkSpaceSyncDBHelper syncDBHelper) throws CloudError {

        try {
            ArrayList<PageEntity> pageList = new ArrayList<>();
            Cursor cursor = syncDBHelper.getDB().query("page_conflict", null,
                    "document_id = ?", new String[]{String.valueOf(documentId)}, null, null, "server_id");
            if (cursor.moveToFirst()) {
                PageEntity pageEntity;
                do {
                    pageEntity = new PageEntity(cursor);
                    pageList.add(pageEntity);
                } while (cursor.moveToNext());
            }

            syncDBHelper.closeCursor(cursor);
            return pageList;
        }catch (Exception e){
            throw CloudError.INTERNAL_ERROR;
        }
	}

	public ArrayList<PageEntity> getBasePageList(int documentId) throws CloudError {
		return getBasePageList(documentId, -1, -1);
	}

	/**
	 * page_base rows only, non-deleted and ordered by page_index. Paging and count behave as in
	 * getPageList, so the default overload with -1 returns them all.
	 */
	public ArrayList<PageEntity> getBasePageList(int documentId, int lastLoadedId, int count) throws CloudError {
		ArrayList<PageEntity> pageList = new ArrayList<PageEntity>();
		final boolean isAsc = true;
		boolean isPaginate = lastLoadedId > 0;
        final String whereClauseDocId = " where document_id = " + documentId;
        final String whereClauseDeleteStatus = " and delete_status = 0";
        final String whereClausePag = isPaginate ? (" and local_id" + (isAsc ? " > " : " < ") + lastLoadedId) : "";
        final String orderBy = " order by page_index" + (isAsc ? " ASC " : " DESC ");
        final String limit = " limit " + count;

        Cursor cursor;
		InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
		if (syncDBHelper.initDB()) {
			final String query = "select * from page_base" + whereClauseDocId + whereClauseDeleteStatus + whereClausePag + orderBy + limit;
			cursor = syncDBHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageList.add(pageEntity);
				} while (cursor.moveToNext());
			}
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		syncDBHelper.closeCursor(cursor);
		return pageList;
	}

	/**
	 * Edit-table pages of the document with any of the three edit flags set, ordered by
	 * page_index. Deleted pages are included, because a local delete also sets edit_status to 1.
	 */
	public ArrayList<PageEntity> getPagesEdited(int documentId) throws CloudError {
		LinkedHashMap<Integer, PageEntity> pageEntityMap = new LinkedHashMap<Integer, PageEntity>();
		final String whereClauseDocId = " where document_id = " + documentId;
		final String whereClauseStatus = " and (edit_status=1 or page_property_edit_status=1 or page_child_edit_status=1)";
		final String orderBy = " order by page_index ASC ";

		Cursor cursor;

		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			final String query = "select * from page" + whereClauseDocId + whereClauseStatus + orderBy;
			cursor = dbHelper.getDB().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				PageEntity pageEntity;
				do {
					pageEntity = new PageEntity(cursor);
					pageEntityMap.put(pageEntity.getLocalId(), pageEntity);
				} while (cursor.moveToNext());
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} else {
			InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		return new ArrayList<>(pageEntityMap.values());
	}

    /**
     * Update local database status as deleted (delete status)
     *
     * @param localPageId   local id of the page whose status need to be updated as deleted
     */
    public int updateDeleteStatus(int localPageId, int documentId) throws Exception {
        // Soft-deletes a page. The base copy is first brought into the edit table so there is a
        // row to flag, and its document is copied the same way.
        boolean copyState = copyPageFromBaseToMain(documentId, localPageId);
        if (!copyState) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                InkSpaceFileManager.SyncStatus syncStatus = getPageSyncStatus(localPageId);
                // The page and its document each keep SYNCING when already in that state; any
                // other status becomes NOT_SYNCED.
                syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.SYNCING : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                InkSpaceFileManager.SyncStatus documentSyncStatus = DocumentDao.getInstance(context).getDocumentSyncStatus(documentId);

                documentSyncStatus = (documentSyncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.SYNCING : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                // The page update and the document update share one edit-database transaction and
                // roll back together if either reports no affected rows.
                dbHelper.getDB().beginTransactionNonExclusive();

                ContentValues pageContentValues = new ContentValues();
                pageContentValues.put("delete_status", 1);
                pageContentValues.put("edit_status", 1);
                pageContentValues.put("sync_status", syncStatus.ordinal());
                pageContentValues.put("local_edit_date", System.currentTimeMillis());
                // Sets delete_status and edit_status to 1 with a new local_edit_date. The edit
                // row's date is now newer than the base row's, so getPage returns the delete.
                int affectedRowCount = updatePage(dbHelper, pageContentValues, localPageId);
                if(affectedRowCount <= 0){
                	InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                	throw new Exception("Error - Failed to delete page");
                }
                ContentValues docContentValues = new ContentValues();
                docContentValues.put("sync_status", documentSyncStatus.ordinal());
                docContentValues.put("document_child_edit_status", 1);
                docContentValues.put("local_child_edit_date", System.currentTimeMillis());

                int docAffectedRowCount = DocumentDao.getInstance(context).updateDocumentEditStatusWithValues(dbHelper, documentId, docContentValues);
                if(docAffectedRowCount <= 0){
                	InkLog.e("InkSpace-PageDao", "Failed to delete page.");
                	throw new Exception("Error - Failed to delete page");
                }

                // page_base is updated on the sync database, outside the edit transaction. If the
                // sync database cannot be opened, this step is skipped without failing the call.
                InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if(syncDBHelper.initDB()){
                	ContentValues contentValues = new ContentValues();
                	contentValues.put("delete_status", 1);
                	int affectedRows = syncDBHelper.getDB().update("page_base", contentValues, "local_id = ?", new String[] { String.valueOf(localPageId)});
                    InkLog.i("InkSpace-PageDao", "Delete Page - No of rows affected @ page-base #" + affectedRows);
                }
                dbHelper.getDB().setTransactionSuccessful();
                return affectedRowCount;
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                if(e instanceof CloudError) {
                    throw (CloudError) e;
                }else {
                    throw e;
                }
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        }
        // Reached only when the edit database could not be opened.
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw new Exception("Failed to initiate database connection");
    }

    /**
     * Updates the edit-table row of a page by local id and returns the affected row count, which
     * is 0 when the page is not in the edit table. The method is synchronized on the DAO instance,
     * as deletePage and copyPageFromBaseToMain are.
     */
    public synchronized int updatePage(InkSpaceDBHelper dbHelper, ContentValues pageContentValues, int localPageId) throws CloudError {
        int affectedRows = dbHelper.getDB().update("page",
                pageContentValues, "local_id = ?",
                new String[] { String.valueOf(localPageId) });
        InkLog.i("InkSpace-PageDao", "No.of rows affected with update query @ page#" + localPageId + "= " + affectedRows + " Values : [" + pageContentValues.toString() + "]");
        return affectedRows;
    }

    /**
     * Updates the page_base row by local id on the given helper, opening it first. Returns the
     * affected row count, which is 0 when there is no base row.
     */
    public int updateBasePage(ContentValues pageContentValues,int localPageId,InkSpaceSyncDBHelper syncDBHelper) throws CloudError{
		int affectedRows = 0;
		if (syncDBHelper.initDB()) {
			affectedRows = syncDBHelper
					.getDB().update("page_base", pageContentValues,
					"local_id = ?",
					new String[] { String.valueOf(localPageId) });
			InkLog.i("InkSpace-PageDao", "No.of rows affected with update query @ page#"
					+ localPageId + "= " + affectedRows + " Values : ["
					+ pageContentValues.toString() + "]");

		} else {
			throw CloudError.INTERNAL_ERROR;
		}
		return affectedRows;
	}

    /**
     * Opens the shared sync helper and delegates; the delegate calls initDB again before querying.
     */
    public List<MetaDataEntity> getMetaDataListBase(int pageId) throws CloudError{
        if(!InkSpaceSyncDBHelper.getInstance(context).initDB()){
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListBase(pageId, InkSpaceSyncDBHelper.getInstance(context));
    }

    /**
     * Reads every base property row of the page. A page with no properties gives an empty list,
     * never null.
     */
    public List<MetaDataEntity> getMetaDataListBase(int pageId, InkSpaceSyncDBHelper dbHelper) throws CloudError{
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectQuery = "SELECT * FROM page_property_base WHERE page_id = ?";
        String[] selectionArgs = {String.valueOf(pageId)};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        List<MetaDataEntity> metaDataList = new ArrayList<MetaDataEntity>();
        if (listCursor.moveToFirst()) {
            do {
                MetaDataEntity metadata = new MetaDataEntity(listCursor);
                metaDataList.add(metadata);
            } while (listCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(listCursor);
        return metaDataList;
    }

    /**
     * Edit-table properties only. A page never copied into the edit table gives an empty list.
     */
    public List<MetaDataEntity> getMetaDataList(int pageId) throws CloudError{
        dbHelper= InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectQuery = "SELECT * FROM page_property WHERE page_id = ?";
        String[] selectionArgs = {String.valueOf(pageId)};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        List<MetaDataEntity> metaDataList = new ArrayList<MetaDataEntity>();
        if (listCursor.moveToFirst()) {
            do {
                MetaDataEntity metadata = new MetaDataEntity(listCursor);
                metaDataList.add(metadata);
            } while (listCursor.moveToNext());
        }
        dbHelper.closeCursor(listCursor);
        return metaDataList;
    }

    public List<MetaDataEntity> getMetaDataListConflicted(int pageId) throws CloudError{
        if(!InkSpaceSyncDBHelper.getInstance(context).initDB()){
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListConflicted(InkSpaceSyncDBHelper.getInstance(context), pageId);
    }

    /**
     * Conflict-table properties. Unlike getMetaDataListBase, this method does not open the helper,
     * so callers must pass one that is already open.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(InkSpaceSyncDBHelper dbHelper, int pageId) throws CloudError{
        String selectQuery = "SELECT * FROM page_property_conflict WHERE page_id = ?";
        String[] selectionArgs = {String.valueOf(pageId)};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        List<MetaDataEntity> metaDataList = new ArrayList<MetaDataEntity>();
        if (listCursor.moveToFirst()) {
            do {
                MetaDataEntity metadata = new MetaDataEntity(listCursor);
                metaDataList.add(metadata);
            } while (listCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(listCursor);
        return metaDataList;
    }

    /**
     * Returns the edit-table properties and falls back to the base properties only when the edit
     * table has none, so the two sets are not mixed.
     */
    public List<MetaDataEntity> getAllMetaDataList(int pageId) throws CloudError{
        List<MetaDataEntity> metaDataList = new ArrayList<MetaDataEntity>();
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectQuery = "SELECT * FROM page_property WHERE page_id = ?";
        String[] selectionArgs = {String.valueOf(pageId)};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        if (listCursor.moveToFirst()) {
            do {
                MetaDataEntity metadata = new MetaDataEntity(listCursor);
                metaDataList.add(metadata);
            } while (listCursor.moveToNext());
        }
        dbHelper.closeCursor(listCursor);
        if (metaDataList == null || metaDataList.size() <= 0) {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                InkLog.e("InkSpace-PageDao", "Failed to initiate sync-database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
            selectQuery = "SELECT * FROM page_property_base WHERE page_id = ?";
            String[] selectionArgs1 = {String.valueOf(pageId)};
            Cursor listSyncCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs1);
            if (listSyncCursor.moveToFirst()) {
                do {
                    MetaDataEntity metadata = new MetaDataEntity(listSyncCursor);
                    metaDataList.add(metadata);
                } while (listSyncCursor.moveToNext());
            }
            dbHelper.closeCursor(listSyncCursor);
        }
        return metaDataList;
    }

    /**
     * Sets one property of a page as an upsert. An UPDATE on (page_id, property) runs first, and a
     * new row is inserted only when it changes nothing. Either path then marks the page
     * property-edited and its document child-edited through updatePageEditStatusWithValues. All of
     * this runs in one edit-database transaction, committed only when that call reaches the
     * document row.
     */
    public void addMetaData(int docId,int pageId,String key,String value) throws CloudError{
        // Copies the page and its document into the edit tables first, so the UPDATE below can
        // find properties that came from base.
        if(!copyPageFromBaseToMain(docId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            if(pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING){
                pageSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }
            dbHelper.getDB().beginTransactionNonExclusive();
            ContentValues metaDataValues =  new ContentValues();
            metaDataValues.put("page_id",pageId);
            metaDataValues.put("property",key);
            metaDataValues.put("value",value);
            //Check if value already exists.
            String whereCondition = "page_id = ? AND property = ? ";
            String[] whereArgs = {String.valueOf(pageId), key};
            // Every row already holding this key for the page is overwritten, and the count of
            // changed rows decides between update and insert.
            int updatedRows =dbHelper.getDB().update("page_property", metaDataValues, whereCondition, whereArgs);
            if(updatedRows > 0){
                //Update Edit Status to Page Table.
                ContentValues pageValues = new ContentValues();
                pageValues.put("sync_status",pageSyncStatus.ordinal());
                pageValues.put("page_property_edit_status",1);
                pageValues.put("local_property_edit_date",System.currentTimeMillis());
                int updatedPageRows = updatePageEditStatusWithValues(dbHelper, docId, pageId, pageValues);
                if ( updatedPageRows <= 0) {
                    InkLog.i("InkSpace-PageDao", "Failed to add metadata for page @" + pageId + " [" + metaDataValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }else {
                    InkLog.i("InkSpace-PageDao", "Successfully updated metadata for page @" + pageId + " [" + metaDataValues.toString() + "]");
                    dbHelper.getDB().setTransactionSuccessful();
                    return;
                }

            }

            // insert returns -1 on failure; the test also treats 0 as failure.
            long id = dbHelper.getDB().insert("page_property", "", metaDataValues);
            if (id <= 0) {
                InkLog.i("InkSpace-PageDao", "Failed to add metadata for page @" + pageId + " [" + metaDataValues.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
            //Update Edit Status to Page Table.

            ContentValues pageValues = new ContentValues();
            pageValues.put("sync_status",pageSyncStatus.ordinal());
            pageValues.put("page_property_edit_status",1);
            pageValues.put("local_property_edit_date",System.currentTimeMillis());
            int updatedRows2 = updatePageEditStatusWithValues(dbHelper, docId, pageId, pageValues);
            if ( updatedRows2 <= 0) {
                throw CloudError.INTERNAL_ERROR;
            }else {
                InkLog.i("InkSpace-PageDao", "Successfully added metadata for page @" + pageId + " [" + metaDataValues.toString() + "]");
                dbHelper.getDB().setTransactionSuccessful();
            }
        }catch (Exception e){
            if(e instanceof CloudError){
                throw (CloudError)e;
            }else{
                throw CloudError.INTERNAL_ERROR;
            }
        }finally {
            if(dbHelper.getDB().inTransaction()){
                dbHelper.getDB().endTransaction();
            }
        }

    }

    /**
     * Removes one property from the edit table and marks the page property-edited. When no row
     * matches, or the page and document update reports no rows, execution falls through to the
     * final throw. A missing key is therefore reported as INTERNAL_ERROR, and the open transaction
     * is rolled back in finally.
     */
    public void deleteMetaData(int docId,int pageId,String key) throws CloudError{
        if(!copyPageFromBaseToMain(docId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            if(pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING){
                pageSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }
            dbHelper.getDB().beginTransactionNonExclusive();
            String whereCondition = "page_id = ? AND property = ? ";
            String[] whereArgs = {String.valueOf(pageId), key};
            int deletedRows = dbHelper.getDB().delete("page_property", whereCondition, whereArgs);
            if (deletedRows <= 0) {
                InkLog.i("InkSpace-PageDao", "Failed to delete metadata from page (page_id = " + pageId + ") name : " + key);
            } else {
                //Update Edit Status to Page Table.
                ContentValues pageValues = new ContentValues();
                pageValues.put("sync_status",pageSyncStatus.ordinal());
                pageValues.put("page_property_edit_status",1);
                pageValues.put("local_property_edit_date",System.currentTimeMillis());
                int editUpdatedRows = updatePageEditStatusWithValues(dbHelper, docId, pageId, pageValues);
                if (editUpdatedRows > 0) {
                    InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from page (page_id = " + pageId + ") name : " + key);
                    dbHelper.getDB().setTransactionSuccessful();
                    return;
                }
            }
        }catch (Exception e){
            if(e instanceof CloudError){
                throw (CloudError)e;
            }else{
                throw CloudError.INTERNAL_ERROR;
            }
        }finally {
            if(dbHelper.getDB().inTransaction()){
                dbHelper.getDB().endTransaction();
            }
        }
        // Reached on every path that did not return above.
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Returns the base value of one property, or null when the base table has none.
     */
    public MetaDataEntity getBaseMetadata(int pageId, String name) throws CloudError{
        InkSpaceSyncDBHelper dbHelper= InkSpaceSyncDBHelper.getInstance(context);
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        MetaDataEntity metaData= null;
        String selectQuery = "SELECT * FROM page_property_base WHERE page_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(pageId), name};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        if (listCursor.moveToFirst()) {
            metaData= new MetaDataEntity(listCursor);
        }
        dbHelper.closeCursor(listCursor);
        return metaData;
    }

    /**
     * Returns the edit-table value of one property, or null when it is absent.
     */
    public MetaDataEntity getMetadata(int pageId, String name) throws CloudError{
        dbHelper= InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        MetaDataEntity metaData= null;
        String selectQuery = "SELECT * FROM page_property WHERE page_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(pageId), name};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        if (listCursor.moveToFirst()) {
            metaData= new MetaDataEntity(listCursor);
            dbHelper.closeCursor(listCursor);
        }
        dbHelper.closeCursor(listCursor);
        return metaData;
    }

    /**
     * Looks for the conflict value first, then the base value. With neither present it throws
     * INTERNAL_ERROR rather than returning null, unlike getMetadata and getBaseMetadata.
     */
    public MetaDataEntity getConflictedMetadata(int pageId, String name) throws CloudError{
        InkSpaceSyncDBHelper dbHelper= InkSpaceSyncDBHelper.getInstance(context);
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        MetaDataEntity metaData= null;
        String selectQuery = "SELECT * FROM page_property_conflict WHERE page_id = ? AND property = ?";
        String[] selectionArgs = {String.valueOf(pageId), name};
        Cursor listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs);
        if (listCursor.moveToFirst()) {
            metaData= new MetaDataEntity(listCursor);
            dbHelper.closeCursor(listCursor);
            return metaData;
        }
        InkLog.d("InkSpace-PageDao", "Conflicted Page - No MetaData Found !!!");
        selectQuery = "SELECT * FROM page_property_base WHERE page_id = ? AND property = ?";
        String[] selectionArgs1 = {String.valueOf(pageId), name};
        listCursor = dbHelper.getDB().rawQuery(selectQuery, selectionArgs1);
        if (listCursor.moveToFirst()) {
            metaData = new MetaDataEntity(listCursor);
            dbHelper.closeCursor(listCursor);
        } else {
            dbHelper.closeCursor(listCursor);
            InkLog.d("InkSpace-PageDao", "Base Page - No MetaData Found !!!");
            throw CloudError.INTERNAL_ERROR;
        }
        return metaData;
    }

    /**
     * Reads sync_status from the edit row, falling back to page_base, and throws INTERNAL_ERROR
     * when neither table has the page. The stored integer is turned back into a SyncStatus by its
     * ordinal.
     */
    public InkSpaceFileManager.SyncStatus getPageSyncStatus(int pageId) throws Exception{
        dbHelper= InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()){
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        String query = "select sync_status from page where local_id = " + pageId;
        Cursor cursor = dbHelper.getDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            // values() is indexed by the stored number, so the column must hold a valid ordinal;
            // any other value throws ArrayIndexOutOfBoundsException.
            InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cursor.getInt(0)];
            dbHelper.closeCursor(cursor);
            return syncStatus;
        }else {
            InkLog.d("InkSpace-PageDao", "Edit Page not found !!!");
            dbHelper.closeCursor(cursor);
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!dbHelper.initDB()) {
                InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }
            query = "select sync_status from page_base where local_id = " + pageId;
            cursor = dbHelper.getDB().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[cursor.getInt(0)];
                dbHelper.closeCursor(cursor);
                return syncStatus;
            } else {
                dbHelper.closeCursor(cursor);
                InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Writes the preview bytes to a cache file, then stores that path on the edit row with
     * edit_status 1 and a new local_edit_date, which makes getPage take the edit row's preview
     * path. It relies on copyPageFromBaseToMain having just assigned the dbHelper field. Returns
     * the stored path.
     */
    public String savePreviewImage(byte[] imageData, boolean isCanvasDocument,int docId,int pageId) throws CloudError {
        if(!copyPageFromBaseToMain(docId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }
        if(!dbHelper.initDB()){
            InkLog.e("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            CacheFile cacheFile = Utilities.savePreviewImage(imageData, isCanvasDocument, pageId);
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            if(pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING){
                pageSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }
            dbHelper.getDB().beginTransactionNonExclusive();
            //Update Edit Status to Page Table.
            ContentValues pageValues = new ContentValues();
            pageValues.put("preview_image_path",cacheFile.getFilePath());
            pageValues.put("edit_status",1);
            pageValues.put("sync_status",pageSyncStatus.ordinal());
            pageValues.put("local_edit_date",System.currentTimeMillis());
            // The transaction is committed whatever row counts this call returns.
            updatePageEditStatusWithValues(dbHelper, docId, pageId, pageValues);
            dbHelper.getDB().setTransactionSuccessful();
            return cacheFile.getFilePath();
        }catch (Exception e){
            if(e instanceof CloudError){
                throw (CloudError)e;
            }else{
                throw CloudError.INTERNAL_ERROR;
            }
        }finally {
            if(dbHelper.getDB().inTransaction()){
                dbHelper.getDB().endTransaction();
            }
        }
    }

    /**
     * Writes the values to the edit page row, then marks the parent document child-edited with the
     * same flag value. It returns the document update's row count; the page update's count is not
     * returned. The flag comes from the first key present among edit_status,
     * page_property_edit_status and page_child_edit_status, and with none present it throws
     * INTERNAL_ERROR. Example: values holding page_property_edit_status 1 give
     * document_child_edit_status 1.
     */
    public int updatePageEditStatusWithValues(InkSpaceDBHelper dbHelper, int docId, int pageId, ContentValues values) throws Exception{
        //The edit status is propagated to the parent document.
        int editStatus;
        if(values.containsKey("edit_status")){
            editStatus = values.getAsInteger("edit_status");
        }else if(values.containsKey("page_property_edit_status")){
            editStatus = values.getAsInteger("page_property_edit_status");
        }else if(values.containsKey("page_child_edit_status")){
            editStatus = values.getAsInteger("page_child_edit_status");
        }else{
            InkLog.e("InkSpace-PageDao", "Edit Status Not Found");
            throw CloudError.INTERNAL_ERROR;
        }
        InkSpaceFileManager.SyncStatus docSyncStatus = DocumentDao.getInstance(context).getDocumentSyncStatus(docId);
        if(docSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING){
            docSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
        }
        updatePage(dbHelper, values, pageId);
        ContentValues docValues = new ContentValues();
        docValues.put("sync_status",docSyncStatus.ordinal());
        docValues.put("document_child_edit_status",editStatus);
        docValues.put("local_child_edit_date",System.currentTimeMillis());
        return DocumentDao.getInstance(context).updateDocumentEditStatusWithValues(dbHelper, docId, docValues);
    }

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
        // COUNT(*) returns one row even when no page matches, so this branch is hit only for a
        // null or empty cursor.
        if (syncCursor == null || syncCursor.getCount() <= 0) {
            InkSpaceDBHelper.closeCursor(syncCursor);
            InkLog.d("InkSpace-PageDao", "InkSpace - A database error occured");
            throw CloudError.INTERNAL_ERROR;
        }

        // Read the page count
        syncCursor.moveToFirst();
        // Counts only non-deleted rows of the edit table; pages present only in page_base are not
        // included.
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
        // Removes the edit copy whatever its flags, through deleteEditedPageReferencesForceFully,
        // which also resets edit_status on the page_base row. Throws PAGE_NOT_FOUND when no edit
        // row was deleted.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.i("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }

        //Delete page from DB
        int dbResponse = deleteEditedPageReferencesForceFully(dbHelper, pageId);

        InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId) + " is #" + dbResponse);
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
        if (!InkSpaceSyncDBHelper.getInstance(context).initDB()) {
            InkLog.i("InkSpace-PageDao", "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }

        //Delete page from DB
        int dbResponse = deleteBasePageReferences(InkSpaceSyncDBHelper.getInstance(context), pageId);

        // The base row, its base properties, its base elements and its preview file are removed.
        // Zero deleted page rows throws PAGE_NOT_FOUND.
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

        // Counts edit-table elements of the page whose edit_status is anything other than 0, so
        // every non-zero state counts as edited.
        String where = "page_id = ? AND edit_status != 0 ";
        String[] whereArgs = new String[]{String.valueOf(pageId)};
        Cursor checkCursor = dbHelper.getDB().query("element", columns, where, whereArgs, null, null, null);
        int editedCount = 0;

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

        // SQLITE_SEQUENCE holds the last AUTOINCREMENT value of each table. A table with no row
        // there yet counts as 0.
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

        // page, page_base and page_conflict rows are keyed by the same local ids, so the new id is
        // one above the largest of the three sequences. Example: page 10, page_base 7,
        // page_conflict 12 gives 7 < 10 and 10 < 12, so 13. With page 5, page_base 5 and conflict
        // 3, neither comparison holds, so 5 + 1 = 6.
        int rowIdToInsert = 0;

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
        if (!DocumentDao.getInstance(context).copyDocumentFromBaseToMain(documentId)) {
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
            // COUNT(*) returns one row, so the count alone decides presence. An existing edit row
            // means the page was copied before, and it is left untouched.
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
                // Errors from getBasePage are checked below: one error code counts as success, and
                // every other error propagates.
                pageEntity = getBasePage(pageId, syncDbHelper);
            } catch (CloudError e) {
                // Error code 4001 is treated as nothing to copy
                if (e.getErrorCode() == 4001) {
                    return true;
                }
                throw e;
            }

            try {
                // The page row and its properties are inserted in one edit-database transaction.
                dbHelper.getDB().beginTransactionNonExclusive();
                ContentValues insertValues = new ContentValues();
                // The local id, every flag and every local date are copied unchanged, so getPage
                // sees equal dates and reports no edits until a change is written.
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
                // Sets edit_status 1 on the page_base row, on the sync database and outside the
                // edit transaction. The edit inserts are committed only when exactly one base row
                // changed; otherwise false is returned and finally rolls them back.
                int updatePageId = updateBasePage(updateValues, pageId, syncDbHelper);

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
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        } catch (CloudError e) {
            throw e;
        } finally {
            // The count cursor is closed on every exit, including the early returns.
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
            // Server pages flagged deleted are not inserted, and no notification or child element
            // is written for them.
            return;
        }

        // Generate internal id
        //# First check if we have the same id we already received
        int rowId = getUniquePageId(syncDbHelper, pageEntitySync.serverId);
        // page_ids maps server ids to local ids. Reusing an existing mapping gives a server page
        // the same local id each time it arrives; only an unknown server id reserves a new id.
        if(rowId == -1) {
            rowId = getPageIdToInsert();

            ContentValues idValues = new ContentValues();
            idValues.put("id", rowId);
            idValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
            idValues.put("server_id", pageEntitySync.serverId);

            // The mapping is stored before the page row is written, so it remains even when the
            // insert below returns false.
            insertUniquePageId(syncDbHelper, idValues);
        }

        // Whether the insert is successful or not?
        boolean isInsertSuccess = insertPageFromServerToTable(syncDbHelper, pageEntitySync, rowIdDocument, rowId, insertToBaseTable);
        // The notification, document link, properties and child elements are written only after
        // the page row was inserted or updated.
        if (isInsertSuccess) {
            //Notifications
            notificationPage.setPageId(rowId);
            notificationPage.setAction((byte) 2);

            // Link the page to the parent document
            if(parentType == 1) {
                // With parentType 1 the page's local id is also written into the document row's
                // page_id column, in the base or conflict document table matching the page's
                // target.
                ContentValues docValues = new ContentValues();
                docValues.put("page_id", rowId);
                syncDbHelper.getDB().update((insertToBaseTable) ? "document_base" : "document_conflict", docValues, "local_id = ?", new String[] { String.valueOf(rowIdDocument) });
            }

            // Insert page properties
            if(pageEntitySync.properties != null) {
                // One ContentValues is reused: page_id is set once, and property and value are
                // overwritten for each key. Null values are skipped.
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
                // Each element gets its own notification entry, attached to the page before
                // ElementDao fills it in.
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

        // Writes one server page into page_base or page_conflict under the given local id, after
        // DocumentDao is asked, with a null entity, to make sure the parent document row exists.
        // With a null pageEntitySync only local_id and document_id are written. Returns true when
        // a row was inserted or updated; a failed insert returns -1 and so gives false.
        ContentValues insertValues = new ContentValues();
        insertValues.put("local_id", rowIdPage);
        insertValues.put("document_id", rowIdDocument);

        if (pageEntitySync != null) {
            insertValues.put("server_id", pageEntitySync.serverId);

            insertValues.put("page_index", pageEntitySync.pageIndex);
            insertValues.put("version", pageEntitySync.version);
            insertValues.put("last_modified_date", pageEntitySync.updateDate);
            insertValues.put("created_date", pageEntitySync.createDate);
            insertValues.put("page_update_date", pageEntitySync.pageUpdateDate);
            insertValues.put("page_property_update_date", pageEntitySync.propertyUpdateDate);
            // Rows written from server data are stored as SYNCED.
            insertValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());

            // Deleted server pages that reach this method, as from updateConflictedPageFromServer,
            // are stored with delete_status 1.
            insertValues.put("delete_status", (pageEntitySync.isDeleted) ? 1 : 0);
        }

        //Check if we already have the record or not
        String[] columns = new String[]{"COUNT(*)"};
        String where = "local_id = ?";
        String[] whereArgs = new String[]{String.valueOf(rowIdPage)};
        Cursor checkCursor = syncDbHelper.getDB().query((insertToBaseTable) ? "page_base" : "page_conflict", columns, where, whereArgs, null, null, null);
        boolean isUpdate = false;

        // COUNT(*) gives one row, and a positive count switches to an update of the existing row.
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
                // getAsInteger reads the server index put above, or null when pageEntitySync was
                // null, which makes generatePageIndexForServerVersion append at the end. Inserts
                // into page_conflict keep the server index as sent.
                insertValues.put("page_index", generatePageIndexForServerVersion(syncDbHelper, rowIdDocument, insertValues.getAsInteger("page_index")));
            }

            // New insert
            dbResponse = (int) syncDbHelper.getDB().insert((insertToBaseTable) ? "page_base" : "page_conflict", "", insertValues);
        }

        // Conflict copies get their properties rewritten from the server data, or copied from base
        // when the server sent none.
        if (!insertToBaseTable && pageEntitySync != null) {
            updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySync, rowIdPage, false);
        }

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
        // Applies a server page to a page that already has a base row. A server delete removes the
        // base page with its children and closes the index gap. Otherwise the page date, the
        // properties (written into base) and the children are applied, and on a child conflict the
        // server page is also kept in page_conflict. version and last_modified_date are written
        // last, matched by server id.
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        if(pageEntitySync.isDeleted) {
            deleteBasePageReferences(syncDbHelper, pageEntity.getLocalId());
            updatePageIndexOnDelete(syncDbHelper, pageEntity.getDocumentId(), pageEntity.getPageIndex());
            notificationPage.setAction((byte) 4);
            notificationPage.setPageDetailsUpdate((byte) 0);
        } else {
            // Any failure inside this block, CloudError included, is rethrown as INTERNAL_ERROR.
            try {
                notificationPage.setAction((byte) 1);
                // Page level change
                updatePageLevelChangesFromServer(syncDbHelper, pageEntitySync);

                // Property level change
                updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySync, pageEntity.getLocalId(), true);

                // Child level change
                ParseUploadSyncResponse.UploadResponse uploadResponseChild = new ParseUploadSyncResponse.UploadResponse();
                uploadResponseChild = updateChildLevelChangesFromServer(syncDbHelper, pageEntitySync, pageEntity, parentTypeForElement, notificationPage, false);

                // Copy the page to the CONFLICT table
                if(uploadResponseChild.isConflicted()) {
                    // updateChildLevelChangesFromServer has already stored the page in
                    // page_conflict in this case, so this call finds the row and updates it
                    // instead of inserting again.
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
        // Only page_update_date is written, matched by server id; other base fields are updated by
        // the callers.
        ContentValues updateValues = new ContentValues();
        updateValues.put("page_update_date", pageEntitySync.pageUpdateDate);

        syncDbHelper.getDB().update("page_base", updateValues, "server_id = ?", new String[]{String.valueOf(pageEntitySync.serverId)});
    }

    /**
     * Replaces a page's properties in the base or conflict property table with the server's set:
     * old rows are deleted, then each non-null value is inserted. When the server sent no property
     * map and the target is the conflict table, the base properties are copied there instead,
     * without deleting old conflict rows first. For the base target, the page_base property date
     * is updated from the server even when no properties were sent.
     */
    private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer, int pageId, boolean insertToBaseTable)
            throws CloudError {

        if (pageEntitySyncFromServer.properties != null) {

            //Delete previous values if any in the property table for this page before inserting new values
            if (insertToBaseTable) {
                syncDbHelper.getDB().delete("page_property_base", "page_id = ?", new String[]{String.valueOf(pageId)});
            } else {
                syncDbHelper.getDB().delete("page_property_conflict", "page_id = ?", new String[]{String.valueOf(pageId)});
            }

            ContentValues propertyCV = new ContentValues();
            propertyCV.put("page_id", pageId);

            final Set<String> keySet = pageEntitySyncFromServer.properties.keySet();
            for (String key : keySet) {
                String value = pageEntitySyncFromServer.properties.get(key);
                if (value != null) {
                    propertyCV.put("property", key);
                    propertyCV.put("value", value);
                    syncDbHelper.getDB().insert(insertToBaseTable ? "page_property_base" : "page_property_conflict", "", propertyCV);
                }
            }
        } else if(!insertToBaseTable) {
            //Server sent no properties, so copy the base properties of the page to the conflict table
            List<MetaDataEntity> metaList = this.getMetaDataListBase(pageId, syncDbHelper);
            ContentValues propertyCV = new ContentValues();
            propertyCV.put("page_id", pageId);
            for (MetaDataEntity entity : metaList) {
                propertyCV.put("property", entity.getProperty());
                propertyCV.put("value", entity.getValue());
                syncDbHelper.getDB().insert("page_property_conflict", "", propertyCV);
            }
        }

        if (insertToBaseTable) {
            ContentValues pageCV = new ContentValues();
            pageCV.put("page_property_update_date", pageEntitySyncFromServer.propertyUpdateDate);
            syncDbHelper.getDB().update("page_base", pageCV, "server_id = ?", new String[]{String.valueOf(pageEntitySyncFromServer.serverId)});
        }

    }

    /**
     * Applies the server's element list to a page. If the page has local child edits and the
     * server sent elements, or updatePageTree is set, the server page is stored in page_conflict;
     * only the first case marks the response conflicted. Each server element is matched to a local
     * id by server id: unknown ones are inserted, and known ones are rewritten in the conflict
     * tables or updated in place, depending on updatePageTree. With updatePageTree, locally
     * created and locally deleted elements are then added to the notification.
     */
    private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer,
                                                                                     PageEntity pageEntity, int elementEditType, NotificationData.Page pageNotification, boolean updatePageTree)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        if ((pageEntity.getPageChildEditStatus() == 1 && pageEntitySyncFromServer.elementEntitySyncList.size() > 0) || updatePageTree) {
            insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

            if (pageEntity.getPageChildEditStatus() == 1 && pageEntitySyncFromServer.elementEntitySyncList.size() > 0) {
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(false);
            }
        }

        for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySyncFromServer.elementEntitySyncList) {
            // Stays -1 when the lookup throws the tolerated error code, which selects the insert
            // path below.
            int elementId = -1;

            try {
                //Find the local element id for the server id
                elementId = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementLocalIdWithServerId(syncDbHelper, elementEntitySync.serverId);
            } catch (CloudError cloudError) {
                if (cloudError.getErrorCode() == 4002) {
                    // local id not found, so insert from server will happen
                } else {
                    // rethrow exception
                    throw cloudError;
                }
            }

            NotificationData.Element elementNotification = new NotificationData.Element();
            pageNotification.addElement(elementNotification);

            if (elementId == -1) {

                if (updatePageTree) {
                    //check if there is a server id in UniqueElementId
                    int uniqueLocalId = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUniqueElementId(syncDbHelper, elementEntitySync.serverId);

                    // Reuses a local id already mapped to this server id; otherwise a new element
                    // id is reserved and its mapping recorded before the element is written.
                    if (uniqueLocalId == -1) {
                        uniqueLocalId = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementIdToInsert();
                        ContentValues cv = new ContentValues();
                        cv.put("id", uniqueLocalId);
                        cv.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                        cv.put("server_id", elementEntitySync.serverId);
                        ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertUniqueElementId(syncDbHelper, cv);
                    }

                    elementId = uniqueLocalId;
                    elementNotification.setElementId(elementId);
                    elementNotification.setAction((byte) 2);
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServerToTable(syncDbHelper, elementEntitySync, elementId, pageEntity.getDocumentId(), pageEntity.getLocalId(), elementEditType, false);
                } else {
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServer(pageEntity.getDocumentId(), pageEntity.getLocalId(), syncDbHelper, elementEntitySync, elementEditType, elementNotification, true);
                }
            } else {
                elementNotification.setElementId(elementId);
                elementNotification.setAction((byte) 1);

                if (updatePageTree) {

                    if(elementEntitySync.isDeleted){
                        elementNotification.setAction((byte) 4);
                    }

                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertElementFromServerToTable(syncDbHelper, elementEntitySync, elementId, pageEntity.getDocumentId(), pageEntity.getLocalId(), elementEditType, false);
                } else {
                    ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateElementFromServer(syncDbHelper, elementEntitySync, elementId, elementNotification);
                }
            }
        }


        // Edited elements without a server id, and edited elements marked deleted, get their own
        // notification entries. The delete entry uses addOrUpdateElement, so it can replace an
        // entry added for the same element in the loop above.
        if (updatePageTree) {
            List<ElementEntity> editedElementList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllElementsList(pageEntity.getDocumentId(), pageEntity.getLocalId());

            for (ElementEntity element : editedElementList) {
                if (element.getEditStatus() == 1 && element.getServerId() == -1) {
                    //new element with no server id
                    NotificationData.Element elementNotification = new NotificationData.Element();
                    elementNotification.setElementId(element.getLocalId());
                    elementNotification.setAction((byte) 3);
                    pageNotification.addElement(elementNotification);
                } else if (element.getEditStatus() == 1 && element.getDeleteStatus() == 1) {
                    //set this element to delete
                    NotificationData.Element elementNotification = new NotificationData.Element();
                    elementNotification.setElementId(element.getLocalId());
                    elementNotification.setAction((byte) 5);
                    pageNotification.addOrUpdateElement(elementNotification);
                }
            }
        }

        return uploadResponse;
    }

    /**
     * Reconciles a server page with a local page in four cases: deleted on both sides, deleted
     * only on the server, deleted only locally, or present on both. Where local work could be
     * lost, the server data is written to page_conflict. The response is marked conflicted,
     * without retry, only when the local side has matching edits. In the last case, page fields,
     * properties and children are compared separately by their update dates, and updatePageTree
     * sends the final version write to page_conflict instead of page_base.
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedPageFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer,
                                                                                 PageEntity pageEntity, int elementEditType, NotificationData.Page pageNotification, boolean updatePageTree)
            throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // If page is deleted on both server and local no need to update any property, element or page changes || delete all from local
        if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 1) {
            //Need to delete all page references
            this.deleteBasePageReferences(syncDbHelper, pageEntity.getLocalId());
            // Uses the edit helper held in the dbHelper field, which an earlier call on this
            // instance must have set. If that database does not open, the edit copy is left in
            // place.
            if (dbHelper.initDB()) {
                this.deleteEditedPageReferencesForceFully(dbHelper, pageEntity.getLocalId());
            }
            uploadResponse.setConflicted(false);
            uploadResponse.setNeedToRetry(false);

            pageNotification.setAction((byte) 4);
            pageNotification.setPageDetailsUpdate((byte) 0);

        } else if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 0) {
            //Page is deleted from server and local page is not deleted so store the server page and mark conflict if there are local changes
            insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

            if (pageEntity.getEditStatus() == 1
                    || pageEntity.getPagePropertyEditStatus() == 1
                    || pageEntity.getPageChildEditStatus() == 1) {
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(false);
            }

            pageNotification.setAction((byte) 4);
            pageNotification.setPageDetailsUpdate((byte) 0);

        } else if (pageEntity.getDeleteStatus() == 1) {
            //Server page is not deleted but local page is deleted so insert page from server
            insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

            // Children are still applied, but their conflict result is ignored here; only a local
            // edit_status of 1 marks the page conflicted.
            this.updateChildLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity, elementEditType, pageNotification, updatePageTree);

            pageNotification.setAction((byte) 5);
            pageNotification.setPageDetailsUpdate((byte) 0);

            if(pageEntity.getEditStatus() == 1) {
                uploadResponse.setConflicted(true);
                uploadResponse.setNeedToRetry(false);
            }

        } else {

            // page is not deleted on server nor on local end
            // so need to update all properties of page along with property and element changes

            boolean isConflictOnPreviousProperty = false;

            //Check page level changes
            if (pageEntitySyncFromServer.pageUpdateDate > pageEntity.getPageUpdateDate()) {
                if (pageEntity.getEditStatus() == 1 || updatePageTree) {
                    // The insert result is kept so the property step below does not store the page
                    // a second time. Any true result counts as already stored, even when no local
                    // edit caused it.
                    isConflictOnPreviousProperty = insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);
                    if (pageEntity.getEditStatus() == 1) {
                        uploadResponse.setConflicted(true);
                        uploadResponse.setNeedToRetry(false);
                        pageNotification.setPageDetailsConflict((byte) 1);
                        pageNotification.setPageDetailsUpdate((byte) 0);
                    }
                    pageNotification.setAction((byte) 1);
                } else {
                    // With no local page edits, the server page date is written straight to
                    // page_base.
                    this.updatePageLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer);
                }
            }

            //Check page property level changes
            if (pageEntitySyncFromServer.propertyUpdateDate > pageEntity.getPagePropertyUpdateDate()) {

                // With local property edits or updatePageTree set, the server properties go to the
                // conflict table; otherwise they replace the base properties and the base property
                // date.
                if (pageEntity.getPagePropertyEditStatus() == 1 || updatePageTree) {

                    if(!isConflictOnPreviousProperty) {
                        insertPageFromServerToTable(syncDbHelper, pageEntitySyncFromServer, pageEntity.getDocumentId(), pageEntity.getLocalId(), false);

                        if (pageEntity.getPagePropertyEditStatus() == 1) {
                            uploadResponse.setConflicted(true);
                            uploadResponse.setNeedToRetry(false);

                            pageNotification.setPageDetailsConflict((byte) 1);
                            pageNotification.setPageDetailsUpdate((byte) 0);
                        }

                        pageNotification.setAction((byte) 1);
                    }

                    updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity.getLocalId(), false);
                } else {
                    updatePropertyLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity.getLocalId(), true);
                }

            }

            //Check Element and Pdf level changes
            ParseUploadSyncResponse.UploadResponse uploadResponse1 = this.updateChildLevelChangesFromServer(syncDbHelper, pageEntitySyncFromServer, pageEntity, elementEditType, pageNotification, updatePageTree);
            if (uploadResponse1.isConflicted()) {
                uploadResponse.setConflicted(uploadResponse1.isConflicted());
                uploadResponse.setNeedToRetry(uploadResponse1.isNeedToRetry());
            }

            ContentValues cv = new ContentValues();

            //set version and sync update time into base or conflict table
            cv.put("version", pageEntitySyncFromServer.version);
            cv.put("last_modified_date", pageEntitySyncFromServer.updateDate);
            // updatePageTree targets the conflict row; otherwise the base row gets the server
            // version and date.
            syncDbHelper.getDB().update(updatePageTree ? "page_conflict" : "page_base", cv, "server_id = ?", new String[]{String.valueOf(pageEntitySyncFromServer.serverId)});
        }

        return uploadResponse;
    }

    /**
     * Runs the same case analysis as updateConflictedPageFromServer without writing anything and
     * returns only the conflicted flag; needToRetry is left at its default.
     */
    public ParseUploadSyncResponse.UploadResponse checkPageLevelConflicts(ParseUploadSyncResponse.PageEntitySync pageEntitySyncFromServer, PageEntity pageEntity, int elementEditType) throws CloudError {
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // If page is deleted on both server and local no need to check any property, element or page changes
        if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 1) {
            //Needed not to do changes in local
        } else if (pageEntitySyncFromServer.isDeleted && pageEntity.getDeleteStatus() == 0) {
            //Page is deleted from server and local page is not deleted so there is conflict
            uploadResponse.setConflicted(true);
        } else if (pageEntity.getDeleteStatus() == 1) {
            //Server page is not deleted but local page is deleted so there is a conflict
            uploadResponse.setConflicted(true);

        } else {

            //Check page level changes
            if (pageEntitySyncFromServer.pageUpdateDate > pageEntity.getPageUpdateDate()) {
                if (pageEntity.getEditStatus() == 1) {
                    uploadResponse.setConflicted(true);
                }
            }

            //Check page property level changes
            if (pageEntitySyncFromServer.propertyUpdateDate > pageEntity.getPagePropertyUpdateDate()) {
                if (pageEntity.getPagePropertyEditStatus() == 1) {
                    uploadResponse.setConflicted(true);
                }
            }

            // A child conflict needs both local child edits and a non-empty server element list.
            if (pageEntity.getPageChildEditStatus() == 1 && pageEntitySyncFromServer.elementEntitySyncList.size() > 0) {
                uploadResponse.setConflicted(true);
            }

        }

        return uploadResponse;
    }

    /**
     * Reads conflict_status from page_base. A missing row, or any value other than 1, gives false.
     */
    public boolean isPageConflicted(int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        boolean isConflicted = false;

        String selectQuery = "select conflict_status from page_base where local_id = " + pageId;
        Cursor resultCursor = syncDBHelper.getDB().rawQuery(selectQuery, null);
        if (resultCursor.moveToFirst()) {
            if (resultCursor.getInt(0) == 1) {
                isConflicted = true;
            } else {
                isConflicted = false;
            }
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        syncDBHelper.closeCursor(resultCursor);

        return isConflicted;
    }

    /**
     * True for any non-zero resolve_conflict on the edit row; false when the page has no edit row.
     */
    public boolean isPageConflictResolvingInProgress(int pageId) throws CloudError {
        boolean isPageConflictResolvingInProgress = false;

        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(context);
        if (!dBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor resolveCursor = dBHelper.getDB().query("page",
                new String[] { "resolve_conflict" },
                "local_id = ?",
                new String[] { String.valueOf(pageId) },
                null, null, null);

        boolean hasRecords = resolveCursor.moveToFirst();
        if(hasRecords) {
            int resolveConflictStatus = resolveCursor.getInt(0);
            if(resolveConflictStatus != 0) {
                isPageConflictResolvingInProgress = true;
            } else {
                isPageConflictResolvingInProgress = false;
            }
        }

        InkSpaceDBHelper.closeCursor(resolveCursor);

        return isPageConflictResolvingInProgress;
    }

    /**
     * Only a flag of exactly 1 is cleared. Other non-zero values, such as the 2 set by
     * manageConflictInsertAsNewRecord, are left as they are.
     */
    public void resetResolveConflictFlag(int pageId) throws CloudError {

        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (!editDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        ContentValues cv = new ContentValues();
        cv.put("resolve_conflict", (short) 0);

        int rowCnt = editDBHelper.getDB().update("page", cv, "local_id = ? AND resolve_conflict = ?", new String[]{String.valueOf(pageId), String.valueOf(1)});

        if(rowCnt > 0) {
            InkLog.i("InkSpace-PageDao", "Reset page conflict flag from KEEP_LOCAL to NOT_SET @PAGE[" + pageId + "]");
        }
    }

    /**
     * Returns the raw resolve_conflict value, or 0 when the page has no edit row.
     */
    public int getResolveConflictFlag(int pageId) throws CloudError {
        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        int resolveConflictFlag = 0;
        Cursor resolveConflictFlagCursor = dBHelper.getDB().query("page",
                new String[] { "resolve_conflict" },
                "local_id = ?",
                new String[] { String.valueOf(pageId) },
                null, null, null);

        boolean hasRecords = resolveConflictFlagCursor.moveToFirst();
        if(hasRecords) {
            resolveConflictFlag = resolveConflictFlagCursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(resolveConflictFlagCursor);

        return resolveConflictFlag;
    }

    /**
     * Returns the page_base last_modified_date, or -1 when page_base has no row for the page.
     */
    public long getLastSyncDateOfPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        long lastUpdatedDate = -1;

        String selectQuery = "select last_modified_date from page_base where local_id = " + pageId;
        Cursor resultCursor = syncDBHelper.getDB().rawQuery(selectQuery, null);
        if (resultCursor.moveToFirst()) {
            lastUpdatedDate = resultCursor.getLong(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        syncDBHelper.closeCursor(resultCursor);

        return lastUpdatedDate;
    }

    /**
     * Looks in page_base first. A result of -1, from a missing base row or a stored -1, falls back
     * to the edit table, and -1 is returned if that lookup also finds nothing.
     */
    public int getBaseVersionOfPage(int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        int version = -1;

        String selectQuery = "select version from page_base where local_id = " + pageId;
        Cursor resultCursor = syncDBHelper.getDB().rawQuery(selectQuery, null);
        if (resultCursor.moveToFirst()) {
            version = resultCursor.getInt(0);
        } else {
            InkLog.d("InkSpace-PageDao", "Base Page Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(resultCursor);


        if(version == -1) {
            InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(context);
            if (!inkSpaceDBHelper.initDB()) {
                InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }

            selectQuery = "select version from page where local_id = " + pageId;
            resultCursor = inkSpaceDBHelper.getDB().rawQuery(selectQuery, null);
            if (resultCursor.moveToFirst()) {
                version = resultCursor.getInt(0);
            } else {
                InkLog.d("InkSpace-PageDao", "Edit Page Not Found !!!");
            }
            InkSpaceDBHelper.closeCursor(resultCursor);
        }

        return version;
    }

    /**
    * Data Access Object (DAO) for performing CRUD operations for Pages.
    *
    */
	/**
	 * To resolve the conflict on a page and mark both the page and its parent document as non-conflict.
	 *
	 * @param syncDBHelper
	 *            an instance of {@link InkSpaceSyncDBHelper}
	 * @param page
	 *            an instance of {@link PageEntity} for which the conflict is marked as resolved.
	 * @return false if the parent document's conflict was resolved as well, otherwise true
	 *
	 * @throws CloudError
	 */
	public boolean resolveConflictOnPage(InkSpaceSyncDBHelper syncDBHelper, PageEntity page) throws CloudError {
		// Starts true and becomes false only when the whole document turns out free of conflicts.
		boolean conflict = true;
		ContentValues values = new ContentValues();
		values.put("conflict_status", 0);
		// Clears conflict_status on the base page and on every base element of the page with one
		// shared ContentValues.
		int result = syncDBHelper.getDB().update("page_base", values, "local_id = ?",
				new String[] { String.valueOf(page.getLocalId()) });
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_BASE table.");

		result = syncDBHelper.getDB().update("element_base", values,
				"page_id = ?", new String[] { String.valueOf(page.getLocalId()) });
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from ELEMENT_BASE table.");

		// Removes the page_conflict row together with its conflict properties, conflict elements
		// and preview file.
		result = deleteConflictedPageReferences(syncDBHelper, page.getLocalId());
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_CONFLICT table.");

		// This variant counts the page_conflict rows still left in the document. The
		// resolveConflictOnPageSync variants instead count page_base rows still flagged
		// conflict_status 1.
		Cursor cursor = syncDBHelper.getDB().query("page_conflict", new String[] { "COUNT(*)" },
				"document_id = ?", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + count);
		}
		// COUNT(*) returns one row, so this reduces to count == 0; the non-short-circuit &
		// evaluates both sides.
		boolean noPageConflictLeft = cursor.moveToFirst() & count == 0;
		InkSpaceDBHelper.closeCursor(cursor);

		if (noPageConflictLeft) {
			cursor = syncDBHelper.getDB().query("document_base", new String[] { "COUNT(*)" }, "local_id = ? AND "
					+ "document_conflict_status = 1", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			int documentLevelConflict = 0;
			if (cursor.moveToFirst()) {
				documentLevelConflict = cursor.getInt(0);
				InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentLevelConflict == 0) + "] #" + count);
			}
			boolean noDocumentConflictLeft = cursor.moveToFirst() & documentLevelConflict == 0;
			InkSpaceDBHelper.closeCursor(cursor);

			if (noDocumentConflictLeft) {
				conflict = false;
				// values still holds conflict_status 0 from above, so the document_base update
				// also clears that column while copying version and dates from the conflicted
				// document.
				DocumentEntity parentDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
				values.put("version", parentDocument.getVersion());
				values.put("last_sync_date", parentDocument.getLastSyncDate());
				values.put("last_modified_date", parentDocument.getModifiedDate());
				values.put("document_update_date", parentDocument.getDocumentUpdateDate());
				values.put("document_property_update_date", parentDocument.getDocumentPropertyUpdateDate());
				values.put("document_conflict_status", (short) 0);

				syncDBHelper.getDB().update("document_base", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });

				/* Remove the document from document conflict edit table */
				result = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(syncDBHelper, page.getDocumentId());
				InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from DOCUMENT_CONFLICT edit table.");
			}
		}
		// noPageConflictLeft is passed on as isDocumentConflict. When it is true, the edit table's
		// document row also gets conflict_status reset.
		deleteEditTableValuesOfPage(syncDBHelper, page, noPageConflictLeft);
		return conflict;
	}

	/**
	 * Marks the page with the given local id and, if possible, its parent document's conflict as resolved during sync,
	 * and clears the related pending notifications.
	 *
	 * @param syncDBHelper
	 *            an instance of {@link InkSpaceSyncDBHelper}
	 * @param pageLocalId
	 *            local id of the page for which the conflict is marked as resolved.
	 *
	 * @throws CloudError
	 */
	public void resolveConflictOnPageSync(InkSpaceSyncDBHelper syncDBHelper, int pageLocalId) throws CloudError {
		try {
			// The merged base and edit view is read first, so its flags and delete status follow
			// getPage's overlay rules.
			PageEntity page = getPage(pageLocalId);
			boolean conflict = true;
			ContentValues values = new ContentValues();
			values.put("conflict_status", 0);
			syncDBHelper.getDB().update("page_base", values, "local_id = ?",
					new String[] { String.valueOf(page.getLocalId()) });

			syncDBHelper.getDB().update("element_base", values,
					"page_id = ?", new String[] { String.valueOf(page.getLocalId()) });

			int result = deleteConflictedPageReferences(syncDBHelper, page.getLocalId());
			InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_CONFLICT table.");

			// Remaining conflicts are counted on page_base after this page's own flag was cleared
			// above, so only other pages count.
			Cursor cursor = syncDBHelper.getDB().query("page_base", new String[] { "COUNT(*)" },
					"document_id = ? AND conflict_status = 1",
					new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			int count = 0;
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
				InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + count);
			}
			boolean noPageConflictLeft = cursor.moveToFirst() & count == 0;
			InkSpaceDBHelper.closeCursor(cursor);

			if (noPageConflictLeft) {
				cursor = syncDBHelper.getDB().query("document_base", new String[] { "COUNT(*)" }, "local_id = ? AND "
						+ "document_conflict_status = 1", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
				int documentLevelConflict = 0;
				if (cursor.moveToFirst()) {
					documentLevelConflict = cursor.getInt(0);
					InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentLevelConflict == 0) + "] #" + count);
				}
				boolean noDocumentConflictLeft = cursor.moveToFirst() & documentLevelConflict == 0;
				InkSpaceDBHelper.closeCursor(cursor);

				if (noDocumentConflictLeft) {
					conflict = false;
					cursor = syncDBHelper.getDB().query("page_conflict", new String[] { "COUNT(*)" },
							"document_id = ?", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
					int pageConflictRowCount = 0;
					if (cursor.moveToFirst()) {
						pageConflictRowCount = cursor.getInt(0);
					}
					InkSpaceDBHelper.closeCursor(cursor);
					// When other page_conflict rows of the document remain, DocumentDao moves the
					// document's conflict copy into the base table. Otherwise the document's dates
					// are copied into document_base here.
					if (pageConflictRowCount > 0) {
						DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(syncDBHelper, page.getDocumentId());
					} else {
						DocumentEntity parentDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
						values.put("version", parentDocument.getVersion());
						values.put("last_sync_date", parentDocument.getLastSyncDate());
						values.put("last_modified_date", parentDocument.getModifiedDate());
						values.put("document_update_date", parentDocument.getDocumentUpdateDate());
						values.put("document_property_update_date", parentDocument.getDocumentPropertyUpdateDate());
						values.put("document_conflict_status", (short) 0);

						syncDBHelper.getDB().update("document_base", values, "local_id = ?",
								new String[] { String.valueOf(page.getDocumentId()) });

						/* Remove the document from document conflict edit table */
						result = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(syncDBHelper, page.getDocumentId());
						InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from DOCUMENT_CONFLICT edit table.");
					}
				}
			}
			// Non-forceful variant: the edit row is removed only when it has no edit flags left,
			// so local edits on the page survive.
			deleteEditTableValuesOfPage(syncDBHelper, page, noPageConflictLeft, false);

			/* Clean up the notifications of the resolved page */
			NotificationDao notificationDao = NotificationDao.getInstance(context);
			// Pending notifications of the page are removed. Once the document is no longer
			// conflicted, its conflict notification is turned into an update.
			notificationDao.deletePendingPageNotifications(syncDBHelper, page.getLocalId());
			if (!conflict) {
				notificationDao.moveDocumentConflictNotificationToUpdate(syncDBHelper, page.getDocumentId());
			}
		} catch (CloudError e) {
			throw e;
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Marks the page and its parent document's conflict as resolved during sync.
	 *
	 * @param syncDBHelper
	 *            an instance of {@link InkSpaceSyncDBHelper}
	 * @param page
	 *            an instance of {@link PageEntity} for which the conflict is marked as resolved.
	 *
	 * @return false if the parent document's conflict was resolved as well, otherwise true
	 *
	 * @throws CloudError
	 */
	public boolean resolveConflictOnPageSync(InkSpaceSyncDBHelper syncDBHelper, PageEntity page) throws CloudError {
		// Same steps as resolveConflictOnPageSync with a page id, but on an entity passed in,
		// without notification cleanup, and with the page's edit row deleted forcefully at the
		// end.
		boolean conflict = true;
		ContentValues values = new ContentValues();
		values.put("conflict_status", 0);
		syncDBHelper.getDB().update("page_base", values, "local_id = ?",
				new String[] { String.valueOf(page.getLocalId()) });

		syncDBHelper.getDB().update("element_base", values,
				"page_id = ?", new String[] { String.valueOf(page.getLocalId()) });

		int result = deleteConflictedPageReferences(syncDBHelper, page.getLocalId());
		InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE_CONFLICT table.");

		Cursor cursor = syncDBHelper.getDB().query("page_base", new String[] { "COUNT(*)" },
				"document_id = ? AND conflict_status = 1",
				new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
			InkLog.i("InkSpace-PageDao", "Remaining Conflicted Pages : #" + count);
		}
		boolean noPageConflictLeft = cursor.moveToFirst() & count == 0;
		InkSpaceDBHelper.closeCursor(cursor);

		if (noPageConflictLeft) {
			cursor = syncDBHelper.getDB().query("document_base", new String[] { "COUNT(*)" }, "local_id = ? AND "
					+ "document_conflict_status = 1", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			int documentLevelConflict = 0;
			if (cursor.moveToFirst()) {
				documentLevelConflict = cursor.getInt(0);
				InkLog.i("InkSpace-PageDao", "Document Level Conflicts : [" + (documentLevelConflict == 0) + "] #" + count);
			}
			boolean noDocumentConflictLeft = cursor.moveToFirst() & documentLevelConflict == 0;
			InkSpaceDBHelper.closeCursor(cursor);

			if (noDocumentConflictLeft) {
				conflict = false;
				cursor = syncDBHelper.getDB().query("page_conflict", new String[] { "COUNT(*)" },
						"document_id = ?", new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
				int pageConflictRowCount = 0;
				if (cursor.moveToFirst()) {
					pageConflictRowCount = cursor.getInt(0);
				}
				InkSpaceDBHelper.closeCursor(cursor);
				if (pageConflictRowCount > 0) {
					DocumentDao.getInstance(context).copyDocumentFromConflictToBaseTable(syncDBHelper, page.getDocumentId());
				} else {
					DocumentEntity parentDocument = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(page.getDocumentId());
					values.put("version", parentDocument.getVersion());
					values.put("last_sync_date", parentDocument.getLastSyncDate());
					values.put("last_modified_date", parentDocument.getModifiedDate());
					values.put("document_update_date", parentDocument.getDocumentUpdateDate());
					values.put("document_property_update_date", parentDocument.getDocumentPropertyUpdateDate());
					values.put("document_conflict_status", (short) 0);

					syncDBHelper.getDB().update("document_base", values, "local_id = ?",
							new String[] { String.valueOf(page.getDocumentId()) });

					/* Remove the document from document conflict edit table */
					result = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedDocumentReferences(syncDBHelper, page.getDocumentId());
					InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from DOCUMENT_CONFLICT edit table.");
				}
			}
		}
		deleteEditTableValuesOfPage(syncDBHelper, page, noPageConflictLeft);
		return conflict;
	}

	/**
	 * Forceful by default: the page's edit row is deleted whatever its flags.
	 */
	public void deleteEditTableValuesOfPage(InkSpaceSyncDBHelper syncDBHelper, PageEntity page, boolean isDocumentConflict) throws CloudError {
		deleteEditTableValuesOfPage(syncDBHelper, page, isDocumentConflict, true);
	}

	/**
	 * Cleans up the edit database after a page's conflict is settled, then updates the parent
	 * document in document_base. With no edit pages left, the document's child edit status is
	 * reset. If the edit document row has neither edit_status 1 nor document_property_edit_status
	 * 1, the document is marked SYNCED, and also removed from the edit tables when it has no
	 * pages. isDocumentConflict resets conflict_status on the edit document row. Nothing happens
	 * when the edit database cannot be opened.
	 */
	public void deleteEditTableValuesOfPage(InkSpaceSyncDBHelper syncDBHelper, PageEntity page, boolean isDocumentConflict, boolean forcefully) throws CloudError {
		ContentValues values = new ContentValues();
		InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if (dbHelper.initDB()) {
			int result;
			if (forcefully) {
				result = deleteEditedPageReferencesForceFully(dbHelper, page.getLocalId());
			} else {
				result = deleteEditedPageReferences(dbHelper, page.getLocalId());
			}
			InkLog.i("InkSpace-PageDao", "Deleted #" + result + " records from PAGE edit table.");

			/*
			 * Check and reset the 'document_child_edit_status' to 0 if there are no pending updates on pages of the parent document of deleted Page.
			 */
			Cursor cursor = dbHelper.getDB().query("page", new String[] { "COUNT(*)" }, "document_id = ?",
					new String[] { String.valueOf(page.getDocumentId()) }, null, null, null);
			// COUNT(*) gives one row, so this is true exactly when no edit page of the document
			// remains, deleted ones included.
			boolean isDocumentStateEditable = cursor.moveToFirst() && cursor.getInt(0) == 0;

			InkSpaceDBHelper.closeCursor(cursor);

			if (isDocumentStateEditable) {
				values.clear();
				values.put("document_child_edit_status", (short) 0);
				values.put("local_child_edit_date", System.currentTimeMillis());

				syncDBHelper.getDB().update("document_base", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });
			}

			/*
			 * If there are no pending updates on the parent document of the deleted Page, mark it as synced.
			 */
			cursor = dbHelper.getDB().query("document", new String[] { "edit_status",
					"document_property_edit_status" }, "local_id = ?", new String[] { String.valueOf(page.getDocumentId()) },
					null, null, null);
			// Requires the edit document row to exist; a missing row leaves document_base
			// unchanged.
			boolean isDocumentEditable = cursor.moveToFirst() && cursor.getInt(0) != 1 && cursor.getInt(1) != 1;
			InkSpaceDBHelper.closeCursor(cursor);

			if (isDocumentEditable) {
				values.clear();
				values.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
				values.put("edit_status", (short) 0);
				values.put("local_edit_date", System.currentTimeMillis());

				/*
				 * Mark parent document as synced.
				 */
				syncDBHelper.getDB().update("document_base", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });

				/* Remove the document from edit table if there are no more edited pages in the document. */
				if (isDocumentStateEditable) {
					DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedDocumentReferencesForceFully(dbHelper, page.getDocumentId());
				}
			}

			if (isDocumentConflict) {
				values.clear();
				values.put("conflict_status", 0);
				dbHelper.getDB().update("document", values, "local_id = ?",
						new String[] { String.valueOf(page.getDocumentId()) });
			}
		}
	}

	/**
	 * Sets resolve_conflict 1 on the page's edit row. When a row was updated, it starts a
	 * conflict-resolution sync for the page through UploadSyncManager; a page without an edit row
	 * is left unchanged and no sync starts.
	 */
	public void manageConflictWithLocalVersion(int pageLocalId) throws CloudError {
		InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if (editDBHelper.initDB()) {
			ContentValues values = new ContentValues();
			values.put("resolve_conflict", (short) 1);

			int result = editDBHelper.getDB().update("page", values, "local_id = ?", new String[] { String.valueOf(pageLocalId) });
			/* Initiate sync */
			if (result > 0) {
				UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(pageLocalId, false, true, false);
			}
		} else {
			InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
	}

    /**
    * Bridge functions for database operations functionalities on page tables
    *
    */
    public void manageConflictWithServerVersion(ConflictedInkSpacePage serverCopyPage, boolean syncAfterResolve) throws CloudError {

        // Accepts the server copy of a conflicted page. The database writes and the notification
        // row all happen in one sync-database transaction. The optional document sync starts only
        // after that transaction has ended.
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            syncDBHelper.getDB().beginTransactionNonExclusive();

            NotificationDao.getInstance(context).deletePendingPageNotifications(syncDBHelper, serverCopyPage.getId());

            // Builds a notification with one document and one page, which the delegate fills in.
            NotificationData.Document notificationDocument = new NotificationData.Document();
            notificationDocument.setDocumentId(serverCopyPage.getDocumentId());
            notificationDocument.setDocumentDetailsUpdate((byte) 0);
            notificationDocument.setDocumentDetailsConflict((byte) 0);
            notificationDocument.setAction((byte) 1);
            NotificationData.Page notificationPage = new NotificationData.Page();
            notificationDocument.addPage(notificationPage);

            boolean isDocumentConflicted = manageConflictWithServerVersion(syncDBHelper, serverCopyPage, false, notificationPage);

            int notificationId;
            ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<>();
            ArrayList<NotificationData.Document> conflictedDocuments = new ArrayList<>();

            // The delegate reports whether the document still has conflicts, which decides the
            // notification list the document goes into.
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
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }

        // Runs after endTransaction, so the sync sees committed data; any exception thrown earlier
        // skips it.
        if(syncAfterResolve)
            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAfterResolveConflict(serverCopyPage.getDocumentId());
    }


    /**
     * Delegate function which manage the conflict entries on page along with sub-entries like element, metadata etc.
     * @param serverCopyPage
     * @throws CloudError
     */
    public boolean manageConflictWithServerVersion(InkSpaceSyncDBHelper syncDBHelper, ConflictedInkSpacePage serverCopyPage, boolean isDocumentResolve, NotificationData.Page notificationPage) throws CloudError {
        // Replaces the base page with its conflict copy (or with the base row itself when no
        // conflict row exists) and then settles the conflict. A copy marked deleted removes the
        // page from the base, conflict and edit tables and closes the index gap. Otherwise the
        // base row is overwritten or inserted, conflict properties and elements are moved into
        // base, and locally edited elements are added to the notification. resolveConflictOnPage
        // or resolveConflictOnPageSync, chosen by isDocumentResolve, finishes. Returns whether the
        // document is still conflicted.
        PageEntity conflictedEntity = getConflictedPage(syncDBHelper, serverCopyPage.getId());

        boolean isDocumentConflicted;

        /**
         * If page is marked as deleted on server then it`s local references should be removed.
         */
        if(conflictedEntity.getDeleteStatus() == 1) {
            if(isDocumentResolve) {
                // The resolve step runs before the base delete below.
                isDocumentConflicted = resolveConflictOnPage(syncDBHelper, conflictedEntity);
            } else {
                isDocumentConflicted = resolveConflictOnPageSync(syncDBHelper, conflictedEntity);
            }

            notificationPage.setPageId(conflictedEntity.getLocalId());
            notificationPage.setPageDetailsUpdate((byte) 0);
            notificationPage.setPageDetailsConflict((byte) 0);
            notificationPage.setAction((byte) 4);
            /**
             * Delete the base version of page along with it`s child elements and metadata
             */
            int affectedRows = deleteBasePageReferences(syncDBHelper, conflictedEntity.getLocalId());

            // Closes the gap left by the removed page's index in both tables.
            updatePageIndexOnDelete(syncDBHelper, conflictedEntity.getDocumentId(), conflictedEntity.getPageIndex());

            InkLog.i("InkSpace-PageDao", "Deleted #" + affectedRows + " records from PAGE_BASE table.");
        } else {

            notificationPage.setPageId(conflictedEntity.getLocalId());

            try {
                PageEntity basePageEntity = getBasePage(conflictedEntity.getLocalId(), syncDBHelper);

                // The page is reported as updated when the conflict copy has newer page or
                // property dates than base, or when the edit row shows edits after the base
                // local_edit_date.
                if ((conflictedEntity.getPageUpdateDate() > basePageEntity.getPageUpdateDate()) || (conflictedEntity.getPagePropertyUpdateDate() > basePageEntity.getPagePropertyUpdateDate())
                        || (isPageHaveLocalEdits(basePageEntity.getLocalId(), basePageEntity.getLocalEditDate()))) {
                    notificationPage.setPageDetailsUpdate((byte) 1);
                } else {
                    notificationPage.setPageDetailsUpdate((byte) 0);
                }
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
            pageValues.put("local_id", conflictedEntity.getLocalId());
            pageValues.put("server_id", conflictedEntity.getServerId());
            pageValues.put("document_id", conflictedEntity.getDocumentId());

            // Only a whole-document resolve picks a fresh index through
            // generatePageIndexForServerVersion; a single-page resolve keeps the conflict copy's
            // index.
            if (isDocumentResolve) {
                pageValues.put("page_index", generatePageIndexForServerVersion(syncDBHelper, conflictedEntity.getDocumentId(), conflictedEntity.getPageIndex()));
            } else {
                pageValues.put("page_index", conflictedEntity.getPageIndex());
            }
            pageValues.put("version", conflictedEntity.getVersion());
            pageValues.put("preview_image_path", conflictedEntity.getPreviewImagePath());
            // Edit, conflict and upload flags are reset, since the row now mirrors the accepted
            // server version.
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
            // Updates the base row when it exists and inserts it otherwise; a failed insert throws
            // INTERNAL_ERROR.
            int affectedRows = syncDBHelper.getDB().update("page_base", pageValues, whereClause, whereArgs);
            if (affectedRows == 1) {
                InkLog.i("InkSpace-PageDao", "Successfully updated a base page with values from a conflict table (doc#"
                        + conflictedEntity.getDocumentId()
                        + " : page#"
                        + conflictedEntity.getLocalId() + ")");
            } else {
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

            // Conflict properties are read before the resolve step at the end, which deletes them
            // together with the page_conflict row.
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

            // Conflicted elements are likewise handled before the resolve step removes the page's
            // conflict rows.
            ArrayList<ElementEntity> conflictedElements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedElementListOnly(syncDBHelper, conflictedEntity.getDocumentId(), conflictedEntity.getLocalId());

            //Manage conflict entries on sub-entries of element
            for (ElementEntity elementEntity : conflictedElements) {
                ConflictedInkSpaceElement serverCopyElement = null;

                // A content type not listed leaves serverCopyElement null, and it is passed to
                // ElementDao as null.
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
                NotificationData.Element notificationElement = new NotificationData.Element();
                ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(syncDBHelper, serverCopyElement, notificationElement);
                // Element notifications are attached unless the page's action is 3.
                if (notificationPage.getAction() != 3) {
                    notificationPage.addElement(notificationElement);
                }
            }

            prepareLocalEditedNotificationData(notificationPage, conflictedEntity.getDocumentId(), conflictedEntity.getLocalId());

            if (isDocumentResolve) {
                isDocumentConflicted = resolveConflictOnPage(syncDBHelper, conflictedEntity);
            } else {
                isDocumentConflicted = resolveConflictOnPageSync(syncDBHelper, conflictedEntity);
            }

            //reset the deleted flag on the base elements of this page that exist on the server
            ContentValues deleteValues = new ContentValues();
            // Base elements of this page that have a server id and are marked deleted are restored
            // as not deleted and not edited.
            deleteValues.put("delete_status", (short) 0);
            deleteValues.put("edit_status", (short) 0);
            deleteValues.put("local_edit_date", System.currentTimeMillis());
            String deleteCondition = "page_id = ? AND delete_status = 1 AND server_id != -1";
            syncDBHelper.getDB().update("element_base", deleteValues, deleteCondition, new String[]{String.valueOf(conflictedEntity.getLocalId())});
        }

        return isDocumentConflicted;
    }


    /**
     Function to manage conflicted page as a new page.
     */
    public int manageConflictInsertAsNewRecord(InkSpaceDBHelper editDBHelper, PageEntity localPageEntity, int rowIdDocument, boolean isResolveConflict) throws CloudError {
        // Copies the local version of a page into the edit table as a new page with a new local id
        // and returns that id. Every edit flag is 1 and every local date is now, so the whole page
        // reads as edited. When resolving, the page goes to the end of the document and
        // resolve_conflict becomes 2. Properties come from the edit table when the local page has
        // property edits, otherwise from base; elements are copied by ElementDao under the new
        // page id.
        int rowIdPage = getPageIdToInsert();

        /**
         * Add local copy of page as a new record while updating the base table from conflict table.
         */
        ContentValues pageValues = new ContentValues();
        pageValues.put("local_id", rowIdPage);
        pageValues.put("server_id", localPageEntity.getServerId());
        pageValues.put("document_id", rowIdDocument);
        // Example: when resolving in a document whose highest index is 4, the copy gets index 5;
        // otherwise it keeps the local page's index.
        pageValues.put("page_index", isResolveConflict ? getNewPageIndexToInsert(null, rowIdDocument) :localPageEntity.getPageIndex());
        pageValues.put("version", localPageEntity.getVersion());
        pageValues.put("edit_status", (short) 1);
        pageValues.put("page_property_edit_status", (short) 1);
        pageValues.put("page_child_edit_status", (short) 1);
        pageValues.put("local_edit_date", System.currentTimeMillis());
        pageValues.put("local_property_edit_date", System.currentTimeMillis());
        pageValues.put("local_child_edit_date", System.currentTimeMillis());

        // move preview image of local version to the new page's name
        if (localPageEntity.getPreviewImagePath() != null && localPageEntity.getPreviewImagePath().length() > 0) {
            // When the local preview file exists, it is renamed within its folder to a name built
            // from the new page id, and the new path is stored. Any exception in this step is
            // printed and ignored.
            try {
                File file = new File(localPageEntity.getPreviewImagePath());
                if (file.exists()) {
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
        // Keeps both versions: the local version becomes a new page and the server version
        // replaces the original page. Transactions are open on both databases; the edit one is
        // committed first, then the sync one, and finally ends both. Once both have ended, the new
        // page is handed to UploadSyncManager.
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
            editDbHelper.getDB().beginTransactionNonExclusive();

            //add local copy
            PageEntity localPageEntity = getPage(serverCopyPage.getId());
            // getPage reads the merged local view before the delegate below overwrites base and
            // deletes the edit row.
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
            // The new page gets its own notification entry; the server version is reported through
            // a second page entry that the delegate fills in.
            newlyAddedNotificationPage.setAction((byte) 3);
            notificationDocument.addPage(newlyAddedNotificationPage);

            //server version added as base
            NotificationData.Page updatedNotificationPage = new NotificationData.Page();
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
            // Other exceptions become INTERNAL_ERROR without logging, and both transactions roll
            // back in finally.
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if (editDbHelper.getDB().inTransaction()) {
                editDbHelper.getDB().endTransaction();
            }
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }
        // Reached only without an exception, so the new page has been committed before its sync is
        // started.
        if (insertedPageId > 0) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncPageResolveConflict(insertedPageId, false, false, true);
        }
    }

	/**
	 * Adds the locally edited elements of the page to the notification page,
	 * marking each as deleted (2), created (5) or modified (1).
	 * @param notificationPage
	 * @param documentId
	 * @param pageId
	 * @throws CloudError
	 */
	public void prepareLocalEditedNotificationData(NotificationData.Page notificationPage, int documentId, int pageId) throws CloudError
	{
		// Checks run in order: a server id with delete_status 1 gives 2, any element without a
		// server id gives 5 even if deleted, and everything else gives 1. addOrUpdateElement
		// replaces an entry already present for the element.
		ArrayList<ElementEntity> locallyEditedElements = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getElementsEdited(documentId, pageId);
		for(ElementEntity editedElement : locallyEditedElements)
		{
			NotificationData.Element notificationElement = new NotificationData.Element();
			notificationElement.setElementId(editedElement.getLocalId());
			if(editedElement.getServerId() != -1L && editedElement.getDeleteStatus() == 1){
				notificationElement.setAction((byte) 2);
			}
			else if(editedElement.getServerId() == -1L){
				notificationElement.setAction((byte) 5);
			}
			else{
				notificationElement.setAction((byte) 1);
			}
			notificationPage.addOrUpdateElement(notificationElement);
		}
	}
	/**
	 * checks whether the page has any local changes.
	 * @param pageId
	 * @param afterDate
	 * @return true if the page has local changes.
	 * @throws CloudError
	 */
	private boolean isPageHaveLocalEdits(int pageId, long afterDate) throws CloudError
	{
		
		// True when the edit row has edit_status or page_property_edit_status 1, or a local or
		// property edit date later than afterDate; false when the page has no edit row. Example:
		// afterDate 1000, both flags 0 and local_edit_date 1200 give true; both dates at 900 give
		// false.
		boolean isPageHaveLocalEdits = false;
		InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		if(!dBHelper.initDB()){
			InkLog.d("InkSpace-PageDao", "InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
		Cursor localEditsCursor = dBHelper.getDB().query("page", 
				new String[]{"edit_status", "page_property_edit_status", "local_edit_date", "local_property_edit_date"},
				"local_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		
		boolean hasRecords = localEditsCursor.moveToFirst();
		if(hasRecords){
			int editStatus = localEditsCursor.getInt(0);
			int documentPropertyEditStatus = localEditsCursor.getInt(1);
			long localEditDate = localEditsCursor.getLong(2);
			long localPropertyEditDate = localEditsCursor.getLong(3);
			if(editStatus != 1
			   && documentPropertyEditStatus != 1
			   && (localEditDate <= afterDate && localPropertyEditDate <= afterDate)){
				isPageHaveLocalEdits = false;
			}
			else{
				isPageHaveLocalEdits = true;
			}
		}
		InkSpaceDBHelper.closeCursor(localEditsCursor);
		return isPageHaveLocalEdits;
	}
	
	
	/**
	 * Empties the edit-table pages of every document: elements go first through ElementDao, then
	 * properties, then pages. Returns the page row count.
	 */
	public int clearEditPages(InkSpaceDBHelper dbHelper) throws CloudError
	{
		ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearEditedElements(dbHelper);
		dbHelper.getDB().delete("page_property", null, null);
		return dbHelper.getDB().delete("page", null, null);
	}
	/**
	 * Same order for the base tables: base elements, base properties, then page_base rows, whose
	 * count is returned.
	 */
	public int clearBasePages(InkSpaceSyncDBHelper dbHelper) throws CloudError
	{
		ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearBaseElements(dbHelper);
		dbHelper.getDB().delete("page_property_base", null, null);
		return dbHelper.getDB().delete("page_base", null, null);
	}
	
	/**
	 * Same order for the conflict tables, returning the page_conflict row count.
	 */
	public int clearConflictPages(InkSpaceSyncDBHelper dbHelper) throws CloudError
	{
		ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearConflictElements(dbHelper);
		dbHelper.getDB().delete("page_property_conflict", null, null);
		return dbHelper.getDB().delete("page_conflict", null, null);
	}
	
	/**
	 * Deletes the local references of modified page or deleted page or created page in main page table.
	 * @param inkSpaceDBHelper
	 * @param pageId
	 * @return number of deleted page rows
	 * @throws CloudError
	 */
	public int deleteEditedPageReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper, int pageId) throws CloudError{
		// Removes a page from the edit database whatever its flags: each child element through
		// ElementDao, then the preview file, the properties and the page row. page_base
		// edit_status is reset to 0 so the base row no longer marks an edit copy. Returns the
		// number of page rows deleted, 0 when there was none.
		Cursor childElementsIdCursor = inkSpaceDBHelper.getDB().query("element", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){	
			do{
				int i = 0;
				// A NULL element id is passed on as 0.
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedElementReferencesForceFully(inkSpaceDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		Cursor filePathCursor = inkSpaceDBHelper.getDB().query("page",new String[]{ "preview_image_path"},
				"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
		if(filePathCursor.moveToFirst()){
			ArrayList<String> filesToDelete = new ArrayList<String>();
			if (!filePathCursor.isNull(0)) {
				filesToDelete.add(filePathCursor.getString(0));
			}
			CacheFile.deleteFiles(filesToDelete);
		}
		InkSpaceDBHelper.closeCursor(filePathCursor);	
		// The shared sync helper is used as is, without initDB.
		InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		ContentValues revertEditStatusValues = new ContentValues();
		revertEditStatusValues.put("edit_status", (short) 0);
		inkSpaceSyncDBHelper.getDB().update("page_base", revertEditStatusValues, 
				"local_id = ?", new String[]{String.valueOf(pageId)});
		inkSpaceDBHelper.getDB().delete("page_property", "page_id = ?",
				new String[]{String.valueOf(pageId)});
		int affectedCount = inkSpaceDBHelper.getDB().delete("page", "local_id = ?", 
				new String[]{String.valueOf(pageId)});
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;	
	}
	
	/**
	 * Deletes the local references of modified page or deleted page or created page in main page table.
	 * @param inkSpaceDBHelper
	 * @param pageId
	 * @return number of deleted rows
	 * @throws CloudError
	 */
	public int  deleteEditedPageReferences(InkSpaceDBHelper inkSpaceDBHelper, int pageId) throws CloudError{
		// Removes the edit copy of a page only when all three edit flags are 0, resetting
		// page_base edit_status as the forceful variant does. Child elements go through
		// ElementDao's non-forceful delete either way. The preview file is deleted when
		// edit_status is 0. The return value is the page row count when the page row is deleted,
		// otherwise the result of the last element call, or 0.
		int affectedCount = 0;
		PageEntity pageEntity = null;
		try {
			// A page missing from the edit table leaves pageEntity null, so only its elements are
			// processed.
			pageEntity = getPageEdited(pageId);
		} catch (CloudError e) {
			// a missing page (4001) is not an error here
			if(e.getErrorCode() != 4001)
			{
				throw e;
			}
			
		}
		Cursor childElementsIdCursor = inkSpaceDBHelper.getDB().query("element", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){
			do{
				int i = 0;
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				affectedCount = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteEditedElementReferences(inkSpaceDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		if(pageEntity != null ){
			if(pageEntity.getEditStatus() == 0){
				Cursor filePathCursor = inkSpaceDBHelper.getDB().query("page",new String[]{ "preview_image_path"},
						"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
				if(filePathCursor.moveToFirst()){
					ArrayList<String> filesToDelete = new ArrayList<String>();
					if (!filePathCursor.isNull(0)) {
						filesToDelete.add(filePathCursor.getString(0));
					}
					CacheFile.deleteFiles(filesToDelete);
				}
				InkSpaceDBHelper.closeCursor(filePathCursor);
			}
			
		}

		if(pageEntity != null ){
			/*check whether the page's all properties and edits are reverted. if so then revert the edit status in base table and delete the records
			  from page table. */
			if((pageEntity.getEditStatus() == 0) 
					&& (pageEntity.getPagePropertyEditStatus() == 0)
					&& (pageEntity.getPageChildEditStatus() == 0)){
				InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
				ContentValues revertEditStatusValues = new ContentValues();
				revertEditStatusValues.put("edit_status", (short) 0);
				inkSpaceSyncDBHelper.getDB().update("page_base", revertEditStatusValues, 
						"local_id = ?", new String[]{String.valueOf(pageId)});
				inkSpaceDBHelper.getDB().delete("page_property", "page_id = ?",
						new String[]{String.valueOf(pageId)});
				affectedCount = inkSpaceDBHelper.getDB().delete("page", "local_id = ?", 
						new String[]{String.valueOf(pageId)});
			}		
		}
		
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;
	}

	/**
	 * Deletes the page references in base table.
	 * @param inkSpaceSyncDBHelper
	 * @param pageId
	 * @return number of deleted page rows
	 * @throws CloudError
	 */
	public int deleteBasePageReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId) throws CloudError{
		// Removes a page from page_base together with its base elements, preview file and base
		// properties, and returns the number of page rows deleted.
		Cursor childElementsIdCursor = inkSpaceSyncDBHelper.getDB().query("element_base", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){
			do{
				int i = 0;
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteBaseElementReferences(inkSpaceSyncDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query("page_base",new String[]{ "preview_image_path"},
				"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
		if(filePathCursor.moveToFirst()){
			ArrayList<String> filesToDelete = new ArrayList<String>();
			if (!filePathCursor.isNull(0)) {
				filesToDelete.add(filePathCursor.getString(0));
			}
			CacheFile.deleteFiles(filesToDelete);
		}
		InkSpaceDBHelper.closeCursor(filePathCursor);
		
		inkSpaceSyncDBHelper.getDB().delete("page_property_base", "page_id = ?",
				new String[]{String.valueOf(pageId)});
		int affectedCount = inkSpaceSyncDBHelper.getDB().delete("page_base", "local_id = ?", 
				new String[]{String.valueOf(pageId)});
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE_BASE " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page_base#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;
	}
	/**
	 * Deletes the page references in conflict table.
	 * @param inkSpaceSyncDBHelper
	 * @param pageId
	 * @return number of deleted page rows
	 * @throws CloudError
	 */
	public int deleteConflictedPageReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int pageId) throws CloudError{
		// Removes a page from page_conflict together with its conflict elements, preview file and
		// conflict properties, and returns the number of page rows deleted.
		Cursor childElementsIdCursor = inkSpaceSyncDBHelper.getDB().query("element_conflict", new String[]{"local_id"},
				"page_id = ?", new String[]{String.valueOf(pageId)},
				null, null, null);
		if(childElementsIdCursor.moveToFirst()){
			do{
				int i = 0;
				i = childElementsIdCursor.isNull(0) ? 0 : childElementsIdCursor.getInt(0);
				ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedElementReferences(inkSpaceSyncDBHelper, i);
			}while(childElementsIdCursor.moveToNext());
		}
		InkSpaceDBHelper.closeCursor(childElementsIdCursor);
		
		Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query("page_conflict",new String[]{ "preview_image_path"},
				"local_id = ?" , new String[]{String.valueOf(pageId)}, null, null, null);
		if(filePathCursor.moveToFirst()){
			ArrayList<String> filesToDelete = new ArrayList<String>();
			if (!filePathCursor.isNull(0)) {
				filesToDelete.add(filePathCursor.getString(0));
			}
			CacheFile.deleteFiles(filesToDelete);
		}
		InkSpaceDBHelper.closeCursor(filePathCursor);
		
		inkSpaceSyncDBHelper.getDB().delete("page_property_conflict", "page_id = ?",
				new String[]{String.valueOf(pageId)});
		int affectedCount = inkSpaceSyncDBHelper.getDB().delete("page_conflict", "local_id = ?", 
				new String[]{String.valueOf(pageId)});
		if(affectedCount > 0){
			InkLog.i("InkSpace-PageDao", "No.of rows deleted @ PAGE_CONFLICT " + String.format("local_id=%s", pageId) + " is #" + affectedCount);
		}
		else{
			InkLog.i("InkSpace-PageDao", "Failed to delete @ page_conflict#" + pageId);
			 affectedCount = 0;
		}
		return affectedCount;
	}
	/**
	 * Copies the page, its properties and its non-deleted elements from the main tables to the base tables.
	 * @param pageEntitySync
	 * @param syncDBHelper
	 * @throws CloudError 
	 */
	public void copyPageFromMainToBaseTable(ParseUploadSyncResponse.PageEntitySync pageEntitySync, InkSpaceSyncDBHelper syncDBHelper) throws CloudError 
	{
		// After an upload, copies the edit-table page into page_base and the server's properties
		// and non-deleted elements into the base tables. It then deletes the edit copy when it is
		// fully clean and records the server id in page_ids if it is missing. Any failure other
		// than CloudError becomes INTERNAL_ERROR.
		PageEntity pageEntity;
		try
		{
			pageEntity = getPageEdited(pageEntitySync.localId);
			ContentValues values = new ContentValues();
			values.put("local_id", pageEntity.getLocalId());
			values.put("server_id", pageEntity.getServerId());
			values.put("document_id", pageEntity.getDocumentId());
			values.put("page_index", pageEntity.getPageIndex());
			values.put("version", pageEntity.getVersion());		
			values.put("preview_image_path", pageEntity.getPreviewImagePath());
			
			// Base edit_status stays 1 while any edit flag is set or the page is not SYNCED.
			if(pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 && pageEntity.getPageChildEditStatus()==0 && 
					pageEntity.getSyncStatus()==InkSpaceFileManager.SyncStatus.SYNCED.ordinal()){
				values.put("edit_status", (short) 0);
			}
			else{
				values.put("edit_status", (short) 1);
			}
			values.put("delete_status", pageEntity.getDeleteStatus());
			values.put("sync_status", pageEntity.getSyncStatus());
			values.put("conflict_status", pageEntity.getConflictStatus());
			values.put("upload_status", pageEntity.getUploadStatus());
			
			values.put("last_sync_date", pageEntity.getLastSyncDate());
			values.put("created_date", pageEntity.getCreatedDate());
			values.put("last_modified_date", pageEntity.getLastModifiedDate());
			
			values.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());	
			values.put("page_child_edit_status", pageEntity.getPageChildEditStatus());	
			values.put("page_update_date", pageEntity.getPageUpdateDate());
			values.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());
			// Local dates are carried to base only for parts with no pending edit. An edited part
			// keeps the older base date, so getPage still finds the edit row newer and keeps
			// reporting that edit.
			if( pageEntity.getEditStatus() != 1 ){
				values.put("local_edit_date", pageEntity.getLocalEditDate());
			}
			if( pageEntity.getPagePropertyEditStatus() != 1 ){
				values.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
			}	
			if( pageEntity.getPageChildEditStatus() != 1 ){
				values.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
			}			
			/**
			 * Update the page in the page_base table
			 * if the page is not in base table, create a new record for that page
			 */

			String pageTableSelection = "local_id = ? ";
			String[] pageTableSelectionValues = new String[]{String.valueOf(pageEntitySync.localId)};
			
			int pageAffectedRows = syncDBHelper.getDB().update("page_base", values, pageTableSelection,pageTableSelectionValues);
			if(pageAffectedRows == 1){
				InkLog.i("InkSpace-PageDao","Successfully updated a base page with values from a main table, pageID#" + pageEntity.getLocalId() + " : of document#" + pageEntity.getDocumentId() + ")");
			}
			else{
				int id = (int) syncDBHelper.getDB().insert("page_base", "", values);
				if(id > 0)
				{
					InkLog.i("InkSpace-PageDao","Successfully inserted a page into base table from main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");
				}
				else
				{
					InkLog.e("InkSpace-PageDao","Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}
			}	
			// Any non-null property map, even an empty one, replaces all base properties; the size
			// test is true for every map.
			if(pageEntitySync.properties != null && pageEntitySync.properties.size()>=0){
				
				long delcount = syncDBHelper.getDB().delete("page_property_base", "page_id =? ",
						new String[]{String.valueOf(pageEntitySync.localId)});
				InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = "
						+ pageEntitySync.localId + ")" + " deleted Count : " + delcount);
				
				
				for(String dbKey: pageEntitySync.properties.keySet())
				{
					ContentValues keyValue = new ContentValues();
					keyValue.put("page_id", pageEntitySync.localId);
					keyValue.put("property", dbKey);
					keyValue.put("value", pageEntitySync.properties.get(dbKey));
					long status = syncDBHelper.getDB().insert("page_property_base", "", keyValue);
					if(status < 0)
					{
						InkLog.i("InkSpace-PageDao", "Failed to add metadata for base page @" + pageEntitySync.localId + " [" + keyValue.toString() + "]");
						throw CloudError.INTERNAL_ERROR;
					}
				}
			}		

			for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) 
			{
				// Elements flagged deleted by the server are not copied to base.
				if(!elementEntitySync.isDeleted)
				{
					ElementDao.getInstance(context).copyElementFromMainToBaseTable(elementEntitySync, syncDBHelper);
				}			
			}
			
			// A fully clean page whose sync_status is 2 has its edit copy removed through
			// deletePage.
			if(pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0 && pageEntity.getPageChildEditStatus() == 0 
					&& pageEntity.getSyncStatus() == 2)
			{
				deletePage(pageEntity.getLocalId());
			}
			
			// Calls through the static singleton field, which holds this instance once getInstance
			// has run.
			int count = pageDao.getUniquePageId(syncDBHelper, pageEntitySync.serverId);
			if(count == -1)
			{
				ContentValues updatePageValues = new ContentValues();
				updatePageValues.put("id", pageEntity.getLocalId());
				updatePageValues.put("server_id", pageEntitySync.serverId);
				updatePageValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
				pageDao.insertUniquePageId(syncDBHelper, updatePageValues);
			}
		}
		catch(CloudError error)
		{
			throw error;
		}
		catch (Exception exp) {
			InkLog.printStackTrace(exp);
			throw CloudError.INTERNAL_ERROR;
		}	
	}

	/**
	 * To be used to copy page from page table to page conflict , if it doesnt exist.
	 * @param syncDBHelper
	 * @param pageId
	 * @return
	 * @throws CloudError
	 */
	public boolean copyPageFromBaseToConflictTable(InkSpaceSyncDBHelper syncDBHelper,
			int pageId) throws CloudError {
		try {
			// When the page has no conflict row yet, copies its base row, its document (through
			// DocumentDao) and its base properties into the conflict tables. An existing conflict
			// row is left as it is. Returns true on success; failures throw.
			boolean isPagePresentInConflictTable = false;
			
			Cursor cursor = syncDBHelper.getDB().query(
					"page_conflict", new String[] {"COUNT (*)"},
					"local_id = ?", new String[]{
							String.valueOf(pageId) },null, null, null);
			
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) != 0) {
					isPagePresentInConflictTable = true;
				}
			}
			InkSpaceDBHelper.closeCursor(cursor);
			InkLog.i("InkSpace-PageDao", "Is Document Present In Conflict Table : " + isPagePresentInConflictTable);
			
			// if page is not yet present in page_conflict then copy it there from page_base
			if(!isPagePresentInConflictTable ){
				// Throws when the page has no base row, which ends the copy before the document is
				// touched.
				PageEntity pageEntity = getBasePage(pageId, syncDBHelper);
				
				// copy document from base to conflict
				DocumentDao documentDao = DocumentDao
						.getInstance(context );
				
				if (!documentDao.copyDocumentFromBaseToConflict(syncDBHelper,
						pageEntity.getDocumentId())) {
					throw CloudError.INTERNAL_ERROR;
				}

				ContentValues contentValues = new ContentValues();
				contentValues.put("local_id", pageEntity.getLocalId());
				contentValues.put("server_id", pageEntity.getServerId());
				contentValues.put("document_id", pageEntity.getDocumentId());
				contentValues.put("page_index", pageEntity.getPageIndex());
				contentValues.put("version", pageEntity.getVersion());
				contentValues.put("preview_image_path", pageEntity.getPreviewImagePath());
				if (pageEntity.getEditStatus() == 0
						&& pageEntity.getPagePropertyEditStatus() ==  0
						&& pageEntity.getPageChildEditStatus() ==  0
						&& pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal() ) {
					contentValues.put("edit_status",
							(short) 0);
				} else {
					contentValues.put("edit_status",
							(short) 1);
				}
				contentValues.put("delete_status", pageEntity.getDeleteStatus());
				contentValues.put("sync_status", pageEntity.getSyncStatus());
				contentValues.put("conflict_status", pageEntity.getConflictStatus());
				contentValues.put("upload_status", pageEntity.getUploadStatus());
				contentValues.put("last_sync_date", pageEntity.getLastSyncDate());
				contentValues.put("created_date", pageEntity.getCreatedDate());
				contentValues.put("last_modified_date", pageEntity.getLastModifiedDate());

				contentValues.put("page_property_edit_status",
						pageEntity.getPagePropertyEditStatus());
				contentValues.put("page_child_edit_status",
						pageEntity.getPageChildEditStatus());
				contentValues.put("page_property_update_date",
						pageEntity.getPagePropertyUpdateDate());
				contentValues.put("page_update_date",
						pageEntity.getPageUpdateDate());
				contentValues.put("local_edit_date",
						pageEntity.getLocalEditDate());
				contentValues.put("local_property_edit_date",
						pageEntity.getLocalPropertyEditDate());
				contentValues.put("local_child_edit_date",
						pageEntity.getLocalChildEditDate());

                int result = (int) syncDBHelper.getDB().insert("page_conflict", "",
                                                               contentValues);
				
				if(result > 0) {
					InkLog.i("InkSpace-PageDao",
							"Successfully inserted a page into base table from main table with values, pageID#"+pageEntity.getLocalId()+" : document#"+pageEntity.getDocumentId()+")");
				}else {
					InkLog.e("InkSpace-PageDao",
							"Failed to insert page into base table from main table");
					throw CloudError.INTERNAL_ERROR;
				}

                List<MetaDataEntity> metaDataEntities =  getMetaDataListBase(pageId, syncDBHelper);
                // The size test is true for any list; an empty list inserts nothing.
                if (metaDataEntities!=null && metaDataEntities.size() >= 0) {
                    for (MetaDataEntity metaDataEntity : metaDataEntities) {
                        ContentValues elementMetaDataContent = new ContentValues();
                        elementMetaDataContent.put("page_id", pageId);
                        elementMetaDataContent.put("property", metaDataEntity.getProperty());
                        elementMetaDataContent.put("value", metaDataEntity.getValue());

                        long insertProperty = syncDBHelper.getDB().insert(
                                "page_property_conflict", "", elementMetaDataContent);

                        if (insertProperty < 0) {
                            InkLog.i("InkSpace-PageDao", "Failed to add metadata for element @"+ pageId +" ["+elementMetaDataContent.toString()+"]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
                
			}
		} catch (CloudError e) {
			throw e;
       } catch (Exception e) {
		    InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		} 
		return true;
	}
	
	/**
	 * To be used to move page, its metadata and its elements from page base table to page conflict.
	 * @param syncDBHelper
	 * @param pageId
	 * @throws CloudError
	 */
	public void movePageFromBaseToConflictTable(InkSpaceSyncDBHelper syncDBHelper,
			int pageId) throws CloudError {
		// Like copyPageFromBaseToConflictTable but without the existence check. It also moves each
		// base element into the conflict tables and then deletes the page from page_base. One
		// error code from these steps is swallowed, and the steps after the failing one are
		// skipped.
		try {
			
			PageEntity pageEntity = getBasePage(pageId, syncDBHelper);
			
			// copy document from base to conflict
			DocumentDao documentDao = DocumentDao
					.getInstance(context);
			
			if (!documentDao.copyDocumentFromBaseToConflict(syncDBHelper,
					pageEntity.getDocumentId())) {
				throw CloudError.INTERNAL_ERROR;
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put("local_id", pageEntity.getLocalId());
			contentValues.put("server_id", pageEntity.getServerId());
			contentValues.put("document_id", pageEntity.getDocumentId());
			contentValues.put("page_index", pageEntity.getPageIndex());
			contentValues.put("version", pageEntity.getVersion());
			contentValues.put("preview_image_path", pageEntity.getPreviewImagePath());
			if (pageEntity.getEditStatus() == 0
					&& pageEntity.getPagePropertyEditStatus() ==  0
					&& pageEntity.getPageChildEditStatus() ==  0
					&& pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal() ) {
				contentValues.put("edit_status",
						(short) 0);
			} else {
				contentValues.put("edit_status",
						(short) 1);
			}
			contentValues.put("delete_status", pageEntity.getDeleteStatus());
			contentValues.put("sync_status", pageEntity.getSyncStatus());
			contentValues.put("conflict_status", pageEntity.getConflictStatus());
			contentValues.put("upload_status", pageEntity.getUploadStatus());
			contentValues.put("last_sync_date", pageEntity.getLastSyncDate());
			contentValues.put("created_date", pageEntity.getCreatedDate());
			contentValues.put("last_modified_date", pageEntity.getLastModifiedDate());

			contentValues.put("page_property_edit_status",
					pageEntity.getPagePropertyEditStatus());
			contentValues.put("page_child_edit_status",
					pageEntity.getPageChildEditStatus());
			contentValues.put("page_property_update_date",
					pageEntity.getPagePropertyUpdateDate());
			contentValues.put("page_update_date",
					pageEntity.getPageUpdateDate());
			contentValues.put("local_edit_date",
					pageEntity.getLocalEditDate());
			contentValues.put("local_property_edit_date",
					pageEntity.getLocalPropertyEditDate());
			contentValues.put("local_child_edit_date",
					pageEntity.getLocalChildEditDate());

            int result = (int) syncDBHelper.getDB().insert("page_conflict", "",
                                                           contentValues);
			
			if(result > 0) {
				InkLog.i("InkSpace-PageDao",
						"Successfully inserted a page into base table from main table with values, pageID#"+pageEntity.getLocalId()+" : document#"+pageEntity.getDocumentId()+")");
			}else {
				InkLog.e("InkSpace-PageDao",
						"Failed to insert page into base table from main table");
				throw CloudError.INTERNAL_ERROR;
			}

            List<MetaDataEntity> metaDataEntities =  getMetaDataListBase(pageId, syncDBHelper);
            if (metaDataEntities!=null && metaDataEntities.size() >= 0) {
                for (MetaDataEntity metaDataEntity : metaDataEntities) {
                    ContentValues elementMetaDataContent = new ContentValues();
                    elementMetaDataContent.put("page_id", pageId);
                    elementMetaDataContent.put("property", metaDataEntity.getProperty());
                    elementMetaDataContent.put("value", metaDataEntity.getValue());

                    long insertProperty = syncDBHelper.getDB().insert(
                            "page_property_conflict", "", elementMetaDataContent);

                    if (insertProperty < 0) {
                        InkLog.i("InkSpace-PageDao", "Failed to add metadata for element @"+ pageId +" ["+elementMetaDataContent.toString()+"]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }

			ElementDao elementDao = ElementDao.getInstance(context);
			
			ArrayList<ElementEntity> elementEntities = elementDao.getBaseElementList(pageEntity.getDocumentId(),
					pageId);
			
			for (ElementEntity elementEntity : elementEntities) {
				ElementDao.getInstance( context).moveElementFromBaseToConflictTable(syncDBHelper, elementEntity.getLocalId());
			}
            
			// delete this page now
            deletePageBase(pageEntity.getLocalId());

        } catch (CloudError e) {
            // error code 4001 is ignored here
            if (e.getErrorCode() != 4001) {
                throw e;
            }
		} catch (Exception e) {
		    InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		} 

	}
	
	/**
	 * To be used when we want to move all the data from conflict page table
	 * to base page table.
	 *
	 * @param syncDBHelper
	 * @param pageID
	 * @throws CloudError
	 */
	public void copyPageFromConflictToBaseTable(
			InkSpaceSyncDBHelper syncDBHelper, int pageID) throws CloudError {
		
		// Moves a page's conflict copy into page_base. A copy marked deleted removes the page from
		// both tables and closes the index gap. Otherwise the base row is updated or inserted with
		// flags reset and SYNCED status, base properties are replaced by the conflict ones,
		// conflict elements are copied to base, and the conflict rows are deleted.
		PageEntity pageEntity = getConflictedPage(syncDBHelper, pageID);
		//Delete the references of the page from the conflict and base tables if the conflicted page is deleted.
		if (pageEntity.getDeleteStatus() == 1) {
			int rowsDeleted = deleteConflictedPageReferences(syncDBHelper, pageEntity.getLocalId());
			
			InkLog.i("InkSpace-PageDao", "Deleted #"+rowsDeleted+" records from PAGE_CONFLICTED table.");
			
			rowsDeleted = deleteBasePageReferences(syncDBHelper, pageEntity.getLocalId());
			
			InkLog.i("InkSpace-PageDao", "Deleted #"+rowsDeleted+" records from PAGE_BASE table.");
		
			//Updating page_index in page_base table on page delete in page_conflicted table
			updatePageIndexOnDelete(syncDBHelper, pageEntity.getDocumentId(), pageEntity.getPageIndex());
		}
		else{
			ContentValues contentValues = new ContentValues();
		contentValues.put("local_id", pageEntity.getLocalId());
		contentValues.put("server_id", pageEntity.getServerId());
		contentValues.put("document_id", pageEntity.getDocumentId());
		//generating page index for server version, avoiding duplicate page index in a document
		// A page that already has a base row keeps its base index.
			if (DatabaseUtils.queryNumEntries(syncDBHelper.getDB(), "page_base", "local_id = ?",
					new String[] { String.valueOf(pageEntity.getLocalId()) }) == 0) {
			// Only a page without a base row gets a new index. An existing base row is updated
			// without the page_index column, so its position stays. Example: server index 3 in a
			// document whose base max is 5 shifts 3..5 to 4..6 and returns 3.
			contentValues.put("page_index", generatePageIndexForServerVersion(syncDBHelper, pageEntity.getDocumentId(),
				pageEntity.getPageIndex()));
			}
		contentValues.put("version", pageEntity.getVersion());
		contentValues.put("preview_image_path", pageEntity.getPreviewImagePath());
		contentValues.put("edit_status", (short) 0);
		contentValues.put("delete_status", pageEntity.getDeleteStatus());
		contentValues.put("sync_status",
				InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
		contentValues.put("conflict_status",
				(short) 0);
		contentValues.put("upload_status",
				(short) 0);

		contentValues.put("last_sync_date", pageEntity.getLastSyncDate());
		contentValues.put("created_date", pageEntity.getCreatedDate());
		contentValues.put("last_modified_date",
				pageEntity.getLastModifiedDate());

		contentValues.put("page_property_edit_status",
				(short) 0);
		contentValues.put("page_child_edit_status",
				(short) 0);
		contentValues.put("page_update_date",
				pageEntity.getPageUpdateDate());
			contentValues.put("page_property_update_date",
				pageEntity.getPagePropertyUpdateDate());
		contentValues.put("resolve_conflict", pageEntity.getResolveConflict());
		contentValues.put("local_edit_date",
				pageEntity.getLocalEditDate());
		contentValues.put("local_property_edit_date",
				pageEntity.getLocalPropertyEditDate());
		contentValues.put("local_child_edit_date",
				pageEntity.getLocalChildEditDate());

		String whereClause = "local_id = ? ";
		String[] whereArgs = new String[] { String.valueOf(pageEntity
				.getLocalId()) };
        // Updates the base row when it exists and inserts it otherwise; a failed insert throws
        // INTERNAL_ERROR.
        int result = syncDBHelper.getDB().update("page_base", contentValues, whereClause,
                                                 whereArgs);
		
		if(result == 1) {
			InkLog.i("InkSpace-PageDao",
					"Successfully updated a base page with values from a conflict table (doc#"+pageEntity.getDocumentId()+" : page#"+pageEntity.getLocalId()+")");
		}else {
            result = (int) syncDBHelper.getDB().insert("page_base", "", contentValues);
			
			if(result > 0) {
				InkLog.i("InkSpace-PageDao",
						"Successfully updated a base page with values from a conflict table (doc#"+pageEntity.getDocumentId()+" : page#"+pageEntity.getLocalId()+")");
			}else {
				InkLog.e("InkSpace-PageDao",
						"Failed to  inserted a page into base table from conflict table.");
				throw CloudError.INTERNAL_ERROR;
			}

		}

			// Conflict properties are read before the base set is deleted and replaced by them.
			List<MetaDataEntity> metaDataList = getMetaDataListConflicted(
					syncDBHelper, pageEntity.getLocalId());
			String whereClauseProperty = "page_id =? ";
			String[] whereArgsProperty = { String.valueOf(pageEntity
					.getLocalId()) };
            long deleteProperty = syncDBHelper.getDB().delete("page_property_base",
                                                              whereClauseProperty, whereArgsProperty);
			
			InkLog.i("InkSpace-PageDao", "Successfully deleted metadata from base page (page_id = "+pageEntity.getLocalId()+")" + " deleted Count : " + deleteProperty );

			// inserting new value
			for (MetaDataEntity metaDataEntity : metaDataList) {
				ContentValues docPropertyValue = new ContentValues();
				docPropertyValue.put("page_id",
						pageEntity.getLocalId());
				docPropertyValue.put("property",
						metaDataEntity.getProperty());
				docPropertyValue.put("value",
						metaDataEntity.getValue());

                long insertProperty = syncDBHelper.getDB().insert("page_property_base",
                                                                  "",
						docPropertyValue);

				if (insertProperty < 0) {
					InkLog.i("InkSpace-PageDao",
							"Failed to add metadata for base page @" + pageEntity.getLocalId() + " ["
									+ docPropertyValue.toString() + "]");
					throw CloudError.INTERNAL_ERROR;
				}
			}
			
			ArrayList<ElementEntity> elementEntities =  ElementDao.getInstance(
					CloudInkSpace
							.getCloudInkSpaceContext()).getConflictedElementListOnly(syncDBHelper,
									pageEntity.getDocumentId(), pageEntity.getLocalId());

			for (ElementEntity elementEntity : elementEntities) {
				ElementDao.getInstance(
						CloudInkSpace.getCloudInkSpaceContext()).copyElementFromConflictToBaseTable(syncDBHelper, elementEntity.getLocalId());
			}
			//Delete the conflicted references of the page
			deleteConflictedPageReferences(syncDBHelper, pageEntity.getLocalId());
		
		}
	}
	
	/**
	 * To be used to insert the unique page id for each page from 
	 * different table.
	 * @param syncDBHelper
	 * @param pageIdValues
	 * @throws CloudError
	 */
	public void insertUniquePageId(InkSpaceSyncDBHelper syncDBHelper,
			ContentValues pageIdValues) throws CloudError {
        insertUniquePageId(syncDBHelper.getDB(), pageIdValues);
	}
	
	/**
	 * To be used to insert the unique page id for each page from
	 * different table.
	 * @param syncDB
	 * @param pageIdValues
	 * @throws CloudError
	 */
    public void insertUniquePageId(SQLiteDatabase syncDB, ContentValues pageIdValues)
		throws CloudError {

        // Stores one page_ids row mapping a local id to a server id and user id. An insert
        // returning -1 or 0 throws INTERNAL_ERROR.
        long result = syncDB.insert("page_ids", "", pageIdValues);
		
		if (result <= 0) {
			InkLog.e("InkSpace-PageDao",
					"Failed to insert page id to Table.PAGE_IDS");
			throw CloudError.INTERNAL_ERROR;
		}
	}
	
	/**
	 * To be used to find the unique page id from the page_ids table
	 * using a server id. Returns -1 if none is found.
	 * @param syncDBHelper
	 * @param pageServerId
	 * @return
	 * @throws CloudError
	 */
	
	public int getUniquePageId(InkSpaceSyncDBHelper syncDBHelper, long pageServerId) throws CloudError{
		
		// Returns the id of the first page_ids row with this server id, or -1 when there is none.
		int pageUniqueId = -1;

		String query = "select id from page_ids where server_id = "+pageServerId;
		Cursor cursor = syncDBHelper.getDB().rawQuery(query, null);
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			pageUniqueId = cursor.getInt(0);
		}
		syncDBHelper.closeCursor(cursor);
		
		return pageUniqueId;
		
	}
	
	/**
	 * Returns the pages of a document from the base table, followed by
	 * the conflicted pages that are not in the base table.
	 * @param documentId
	 * @param syncDB 
	 * @return
	 * @throws CloudError
	 */
    public ArrayList<PageEntity> getAllSyncedPages(int documentId, SQLiteDatabase syncDB)
		throws CloudError {

		// Returns the document's base pages first, deleted ones included, then the conflict pages
		// whose local id has no base row. Here the base row wins, unlike getConflictedPageList,
		// where the conflict row replaces it.
		Cursor cursor = null;
		// key with page local id, value with page entity
		LinkedHashMap<Integer, PageEntity> pagesList = new LinkedHashMap<Integer, PageEntity>();

		String where = " where document_id = " + documentId;
		// fetching existing base pages
        cursor = syncDB.rawQuery("select * from page_base" + where, null);

		if (cursor.moveToFirst()) {
			do {
				PageEntity pageEntity = new PageEntity(cursor);
				pagesList.put(pageEntity.getLocalId(), pageEntity);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// fetching existing conflicted pages
        cursor = syncDB.rawQuery("select * from page_conflict" + where,
                                 null);

		if (cursor.moveToFirst()) {
			do {
				PageEntity pageEntity = new PageEntity(cursor);

				// if it is already fetched from base then skip it
				if (!pagesList.containsKey(pageEntity.getLocalId())) {
					pagesList.put(pageEntity.getLocalId(), pageEntity);
				}

            } while (cursor.moveToNext());
		}
		cursor.close();

		return new ArrayList<PageEntity>(pagesList.values());
	}
	
	/**
	 * To be used to copy page Ids of a document to Table.PAGE_IDS
	 * @param documentId
	 * @param syncDB
	 * @throws CloudError
	 */
    public void copyPageIds(int documentId, SQLiteDatabase syncDB) throws CloudError {
       // Writes a page_ids row for each page from getAllSyncedPages, then the element ids of that
       // page through ElementDao. Any failed insert throws and stops the loop.
       ArrayList<PageEntity> pageEntityList = getAllSyncedPages(documentId, syncDB);
		
		for (PageEntity pageEntity : pageEntityList) {
			// adding page ids
			ContentValues contentValues = new ContentValues();
			contentValues.put("id", pageEntity.getLocalId());
			contentValues.put("server_id", pageEntity.getServerId());
			// assigning user id to the page
			contentValues.put("user_id", UserDao.getInstance(
					CloudInkSpace.getCloudInkSpaceContext()).getUserId());
            insertUniquePageId(syncDB, contentValues);

            ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyElementIds(
					documentId, pageEntity.getLocalId(), syncDB);
		}
	}
}
