/*
 * Stores ink-space elements and their name/value properties in three copies of each row: an edit
 * table (element, element_property) reached through InkSpaceDBHelper, and base and conflict tables
 * (element_base, element_conflict and their _property tables) reached through
 * InkSpaceSyncDBHelper. Local edits are copy-on-write: copyElementFromBaseToMain first copies the
 * parent page and the base element into the edit table, then changes are written there with
 * edit_status 1 and the parent page is flagged through PageDao. Readers such as getElement and
 * getElements merge base rows with edit rows keyed by local_id. Sync methods fill the base and
 * conflict tables from server responses, map server ids to local ids through element_ids, and
 * settle conflicts by copying conflict rows into base and cleaning up upward to page and document.
 * Most methods rebind the shared dbHelper field from its singleton before use, and new local ids
 * come from getElementIdToInsert, which looks at all three tables.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedInkSpaceElement;
import com.renreria.zushi.classes.InkSpaceElement;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds no element data of its own; apart from the captured context and helper reference, every
 * call reads or writes the databases directly.
 */
public class ElementDao {

    private static final String TAG = "InkSpace-ElementDao";
    /**
     * Used to obtain the database helpers and the other DAO singletons; set once in the
     * constructor.
     */
    private Context context;
    /**
     * Not set in the constructor: most methods assign it from InkSpaceDBHelper.getInstance before
     * use, and methods that receive a helper as an argument use that argument instead.
     */
    private InkSpaceDBHelper dbHelper;
    /**
     * Lazily created single instance; copyElementFromMainToBaseTable also reaches it directly
     * rather than through this.
     */
    private static ElementDao elementDao;

    /**
     * Private so that instances come only from getInstance.
     */
    private ElementDao(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call only; the context passed on any later call is ignored
     * and the first one stays in use.
     */
    public static ElementDao getInstance(Context context) {
        if (elementDao == null) {
            elementDao = new ElementDao(context);
        }
        return elementDao;
    }

    /**
     * Inserts a new element row into the edit table and flags its page as having an edited child,
     * then returns the merged view from getElement. The page is first copied from base to edit so
     * the page update below has a row to hit. A pageId of -1 leaves page_id unset and skips the
     * page update. Failures surface as CloudError, and finally rolls the transaction back whenever
     * setTransactionSuccessful was not reached.
     */
    public ElementEntity createElement(int documentId, int pageId, InkSpaceElement.PARENT_TYPE parentType, InkSpaceElement.CONTENT_TYPE contentType) throws CloudError {

        PageDao pageDao = PageDao.getInstance(context);
        if (!pageDao.copyPageFromBaseToMain(documentId, pageId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                ContentValues values = new ContentValues();

                // Taking the id from getElementIdToInsert, which reads the sequences of the edit,
                // base and conflict tables, keeps a new element's id clear of ids already used by
                // base and conflict rows.
                values.put("local_id", getElementIdToInsert());
                values.put("document_id", documentId);
                values.put("parent_type", parentType.ordinal());
                values.put("content_type", contentType.ordinal());
                if (pageId != -1) {
                    values.put("page_id", pageId);
                }
                // edit_status 1 marks the row as a local change, and local_edit_date is the value
                // getElement compares against the base row to decide which copy's data wins.
                values.put("edit_status", 1);
                values.put("local_edit_date", System.currentTimeMillis());

                // Read before the transaction starts: a page currently SYNCING keeps that status,
                // and any other status is replaced by NOT_SYNCED.
                InkSpaceFileManager.SyncStatus syncStatus = pageDao.getPageSyncStatus(pageId);
                if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                    syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }

                // Non-exclusive transaction on the edit database; the element insert and the page
                // update below commit or roll back together.
                dbHelper.getDB().beginTransactionNonExclusive();
                // insert returns -1 on failure, so anything not above zero is treated as failure;
                // the returned rowid is later passed to getElement as the local id.
                int rowId = (int) dbHelper.getDB().insert("element", "", values);
                if (rowId <= 0) {
                    InkLog.i(TAG, "Failed to create Element");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    if (pageId != -1) {
                        ContentValues pageValues = new ContentValues();
                        pageValues.put("sync_status", syncStatus.ordinal());
                        pageValues.put("page_child_edit_status", 1);
                        pageValues.put("local_child_edit_date", System.currentTimeMillis());
                        // Runs on the same helper and inside the same transaction, so a failed
                        // page update also discards the element insert.
                        int status = pageDao.updatePageEditStatusWithValues(dbHelper, documentId, pageId, pageValues);
                        if (status <= 0) {
                            InkLog.i(TAG, "Failed to create Element");
                            throw CloudError.INTERNAL_ERROR;
                        }
                        InkLog.i(TAG, "Successfully created an element in document (document_id = " + documentId + ") (page : " + pageId + ")");
                    }
                    // Marked successful before getElement runs, so an exception thrown by that
                    // lookup still leaves the insert committed when finally ends the transaction.
                    dbHelper.getDB().setTransactionSuccessful();
                    return getElement(rowId);
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                // CloudErrors pass through unchanged; any other exception, such as a
                // SQLiteException, is replaced by INTERNAL_ERROR.
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                } else {
                    throw CloudError.INTERNAL_ERROR;
                }
            } finally {
                // Ends the transaction on every path; without the earlier setTransactionSuccessful
                // this rolls back.
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        }
        // Reached only when initDB fails, since every path inside the if either returns or throws.
        InkLog.e(TAG, "Failed to initiate database connection");
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Looks an element up by server id and requires a base row: a missing base row throws
     * ELEMENT_NOT_FOUND even when an edit row with that server_id exists. An edit row with a
     * strictly later local_edit_date replaces the base data_path, delete_status and
     * file_updated_status and sets edit_status 1, while every other field comes from base.
     * Example: base local_edit_date 1000 and edit 1500 return the edit path; equal dates keep the
     * base values.
     */
    public ElementEntity getElementWithServerId(long elementId) throws CloudError {
        ElementEntity elementEntity;
        String pageSql;
        // read element from base
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (syncDBHelper.initDB()) {
            // elementId is a long, so the concatenated text can only be digits with an optional
            // sign.
            pageSql = "select  *  from element_base where server_id = " + elementId;

            Cursor c = syncDBHelper.getDB().rawQuery(pageSql, null);
            if (c.moveToFirst()) {
                elementEntity = new ElementEntity(c);
                syncDBHelper.closeCursor(c);
                c = null;
            } else {
                syncDBHelper.closeCursor(c);
                c = null;
                InkLog.e(TAG, "Base Element Not found !!!");
                throw CloudError.ELEMENT_NOT_FOUND;
            }
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // read element from edit if available.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String selectQuery = "SELECT * FROM element WHERE server_id = " + elementId;
            Cursor c = dbHelper.getDB().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                ElementEntity entity_elementedited = new ElementEntity(c);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                // Strictly greater: equal timestamps keep the base values untouched.
                if (entity_elementedited.getLocalEditDate() > elementEntity.getLocalEditDate()) {
                    elementEntity.setDataPath(entity_elementedited.getDataPath());
                    elementEntity.setDeleteStatus(entity_elementedited.getDeleteStatus());
                    elementEntity.setFileUpdatedStatus(entity_elementedited.getFileUpdatedStatus());
                    elementEntity.setEditStatus(1);
                }
            } else {
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                // A missing edit row is only logged; the base entity is returned as read.
                InkLog.e(TAG, "Edited Element Not found !!!");
            }

        } else {
            // Failure to open the edit database is reported as ELEMENT_NOT_FOUND, whereas failure
            // on the sync database above is INTERNAL_ERROR.
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.ELEMENT_NOT_FOUND;
        }

        return elementEntity;
    }

    /**
     * Merged read by local id in which the base row is optional. Only an edit row: it is returned,
     * with edit_status forced to 1 unless its local_edit_date is -1. Both rows: the edit row's
     * path, delete status and file status override base only when its local_edit_date is later.
     * Neither row: ELEMENT_NOT_FOUND. createElement and other callers rely on the edit-only case
     * for elements that were never synced.
     */
    public ElementEntity getElement(int elementId) throws CloudError {
        ElementEntity elementEntity = null;
        String pageSql;
        // read element from base
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (syncDBHelper.initDB()) {
            // Same numeric concatenation as in getElementWithServerId; elementId is an int here.
            pageSql = "select  *  from element_base where local_id = " + elementId;

            Cursor c = syncDBHelper.getDB().rawQuery(pageSql, null);
            if (c.moveToFirst()) {
                elementEntity = new ElementEntity(c);
                syncDBHelper.closeCursor(c);
                c = null;
            } else {
                syncDBHelper.closeCursor(c);
                c = null;
                // No throw here; absence becomes an error only when the edit table has no row
                // either.
                InkLog.e(TAG, "Base Element Not found !!!");
            }
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // read element from edit if available.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String selectQuery = "SELECT * FROM element WHERE local_id = " + elementId;
            Cursor c = dbHelper.getDB().rawQuery(selectQuery, null);
            if (c.moveToFirst()) {
                ElementEntity entity_elementedited = new ElementEntity(c);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                // No base row: the edit row becomes the whole result.
                if (elementEntity == null) {
                    // A local_edit_date of -1 leaves edit_status as stored in the row.
                    if (entity_elementedited.getLocalEditDate() != -1)
                        entity_elementedited.setEditStatus(1);

                    elementEntity = entity_elementedited;
                } else if (entity_elementedited.getLocalEditDate() > elementEntity.getLocalEditDate()) {

                    elementEntity.setDataPath(entity_elementedited.getDataPath());
                    elementEntity.setDeleteStatus(entity_elementedited.getDeleteStatus());
                    elementEntity.setFileUpdatedStatus(entity_elementedited.getFileUpdatedStatus());
                    elementEntity.setEditStatus(1);
                }
            } else {
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                InkLog.e(TAG, "Edited Element Not found !!!");
                // Only when both lookups came up empty.
                if (elementEntity == null) {
                    throw CloudError.ELEMENT_NOT_FOUND;
                }
            }

        } else {
            // Same reporting as in getElementWithServerId: an unopened edit database gives
            // ELEMENT_NOT_FOUND.
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.ELEMENT_NOT_FOUND;
        }

        return elementEntity;
    }

    /**
     * Reads only the edit-table row, with no merge, so callers see the stored edit_status and
     * file_updated_status of the local copy. Throws ELEMENT_NOT_FOUND both when the row is absent
     * and when the database fails to open; deleteEditedElementReferences and
     * copyElementFromMainToBaseTable call it.
     */
    public ElementEntity getElementEdited(int elementId) throws CloudError {
        // read element from edit table
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            // The id is bound as an argument here, where the base lookups above concatenate it.
            String selectQuery = "SELECT * FROM element WHERE local_id = ?";
            String whereArgs[] = new String[] {String.valueOf(elementId)};
            Cursor c = dbHelper.getDB().rawQuery(selectQuery, whereArgs);
            if (c.moveToFirst()) {
                ElementEntity entity_elementedited = new ElementEntity(c);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return entity_elementedited;
            } else {
                InkSpaceDBHelper.closeCursor(c);
                c=null;
                InkLog.e(TAG, "Element Not found !!!");
                throw CloudError.ELEMENT_NOT_FOUND;
            }

        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.ELEMENT_NOT_FOUND;
        }
    }

    /**
     * Returns the conflict copy when one exists and otherwise the base copy; ELEMENT_NOT_FOUND
     * only when both are absent. The edit table is never consulted, so local edits do not show
     * through.
     */
    public ElementEntity getConflictedElement(int elementId) throws CloudError {
        String pageSql;
        // read element from conflict first
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            pageSql = "select  *  from element_conflict where local_id = " + elementId;

            Cursor c = syncDBHelper.getDB().rawQuery(pageSql, null);
            // The null check covers rawQuery returning null, and getCount separates an empty
            // result, so moveToFirst afterwards is sure to land on a row.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ElementEntity entity = new ElementEntity(c);
                syncDBHelper.closeCursor(c);
                c = null;
                return entity;
            } else {
                InkLog.e(TAG, "Conflict Element Not found !!!");
                syncDBHelper.closeCursor(c);
                // then read element from base
                pageSql = "select  *  from element_base where local_id = " + elementId;

                // Fallback query on the same open sync database.
                c = syncDBHelper.getDB().rawQuery(pageSql, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    ElementEntity entity = new ElementEntity(c);
                    syncDBHelper.closeCursor(c);
                    c = null;
                    return entity;
                } else {
                    InkLog.e(TAG, "Base Element Not found !!!");
                    syncDBHelper.closeCursor(c);
                    c = null;
                    throw CloudError.ELEMENT_NOT_FOUND;
                }

            }
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * The same conflict lookup as getConflictedElement without the fallback to element_base.
     */
    public ElementEntity getConflictedElementOnly(int elementId) throws CloudError {
        String pageSql;
        // read element from conflict only
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            pageSql = "select  *  from element_conflict where local_id = " + elementId;

            Cursor c = syncDBHelper.getDB().rawQuery(pageSql, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ElementEntity entity = new ElementEntity(c);
                syncDBHelper.closeCursor(c);
                c = null;
                return entity;
            } else {
                InkLog.e(TAG, "Conflict Element Not found !!!");
                syncDBHelper.closeCursor(c);
                // No base fallback: an element not in conflict is reported as not found.
                throw CloudError.ELEMENT_NOT_FOUND;
            }
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Helper-taking variant of getConflictedElement with the same conflict-then-base order and
     * bound arguments. It calls no initDB itself, so syncDBHelper must already be open;
     * manageConflictWithServerVersion and copyElementFromConflictToBaseTable call it this way.
     */
    public ElementEntity getConflictedElement(InkSpaceSyncDBHelper syncDBHelper, int localElementId) throws CloudError {
        // read element from conflict first
        Cursor c;

        // Reads every conflict row only to log their number; the result does not depend on it.
        c = syncDBHelper.getDB().query("element_conflict"
                , null
                , null
                , null
                , null
                , null
                , null);
        if (c.moveToFirst()) {
            InkLog.e(TAG, "No of conflicted elements : " + c.getCount());
        }
        InkSpaceDBHelper.closeCursor(c);

        // The actual lookup for this element, bound by local_id.
        c = syncDBHelper.getDB().query("element_conflict"
                , null
                , "local_id = ?"
                , new String[]{String.valueOf(localElementId)}
                , null
                , null
                , null);


        if (c.moveToFirst()) {
            ElementEntity elementEntity = new ElementEntity(c);
            InkSpaceDBHelper.closeCursor(c);
            c = null;
            return elementEntity;
        } else {
            InkLog.e(TAG, "Conflict Element Not found !!!");
            InkSpaceDBHelper.closeCursor(c);

            // Fallback to the base copy when the element is not in conflict.
            c = syncDBHelper.getDB().query("element_base"
                    , null
                    , "local_id = ?"
                    , new String[]{String.valueOf(localElementId)}
                    , null
                    , null
                    , null);

            if (c.moveToFirst()) {
                ElementEntity elementEntity = new ElementEntity(c);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return elementEntity;
            } else {
                InkLog.e(TAG, "# " + localElementId + "Base Element Not found !!!");
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                throw CloudError.ELEMENT_NOT_FOUND;
            }
        }
    }

    /**
     * Reads only element_base and throws ELEMENT_NOT_FOUND when the row is missing.
     * copyElementFromBaseToMain, manageConflictWithServerVersion and
     * moveElementFromBaseToConflictTable catch that error by its code to handle an element that
     * has no base copy.
     */
    public ElementEntity getBaseElement(int elementId, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {
        String pageSql;
        // read element from base
        if (syncDBHelper.initDB()) {
            pageSql = "select  *  from element_base where local_id = " + elementId;

            Cursor c = syncDBHelper.getDB().rawQuery(pageSql, null);
            // Same null and empty guard as getConflictedElement.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ElementEntity elementEntity = new ElementEntity(c);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return elementEntity;
            } else {
                syncDBHelper.closeCursor(c);
                c = null;
                InkLog.e(TAG, "Element Not found !!!");
                throw CloudError.ELEMENT_NOT_FOUND;
            }
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Resolves a server id to a local id by trying the edit table, then element_base, then
     * element_conflict, returning the first non-null local_id or -1. If the edit database fails to
     * open, that lookup is skipped without an error. The passed syncDBHelper is used without
     * initDB. Example: a server id present only in element_conflict with local_id 57 returns 57
     * after two empty queries.
     */
    public int getElementLocalIdWithServerId(InkSpaceSyncDBHelper syncDBHelper, long serverId) throws CloudError {
        Cursor c;
        int localId;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            c = dbHelper.getDB().query("element"
                    , new String[]{"local_id"}
                    , "server_id = ? "
                    , new String[]{String.valueOf(serverId)}
                    , null
                    , null
                    , null);
            // isNull guards a row whose local_id is NULL; such a row is treated as no match and
            // the next table is tried.
            if (c.moveToFirst() && !c.isNull(0)) {
                localId = c.getInt(0);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return localId;
            }
            InkSpaceDBHelper.closeCursor(c);
        }

        // Base lookup; the edit cursor was closed above before this one is opened.
        c = syncDBHelper.getDB().query("element_base"
                , new String[]{"local_id"}
                , "server_id = ? "
                , new String[]{String.valueOf(serverId)}
                , null
                , null
                , null);
        if (c.moveToFirst() && !c.isNull(0)) {
            localId = c.getInt(0);
            InkSpaceDBHelper.closeCursor(c);
            c = null;
            return localId;
        } else {
            InkSpaceDBHelper.closeCursor(c);
            // check if this server id is available in conflict table
            c = syncDBHelper.getDB().query("element_conflict"
                    , new String[]{"local_id"}
                    , "server_id = ? "
                    , new String[]{String.valueOf(serverId)}
                    , null
                    , null
                    , null);
            // Last source; the element_ids mapping table is not consulted here.
            if (c.moveToFirst() && !c.isNull(0)) {
                localId = c.getInt(0);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return localId;
            }
            InkSpaceDBHelper.closeCursor(c);
        }
        // -1 is also returned when the server id matches no row in any of the three tables.
        return -1;
    }

    /**
     * Default paging: count -1 becomes LIMIT -1, which SQLite treats as no limit, so every
     * matching row is returned.
     */
    public ArrayList<ElementEntity> getElements(int documentId, int pageId) throws CloudError {
        return getElements(documentId, pageId, -1, -1);
    }

    /**
     * Lists live elements of a document, or of one page when pageId is not -1. Base rows with
     * delete_status 0 are loaded first, then edit rows with delete_status 0 are put over them by
     * local_id. LinkedHashMap keeps the slot of the first insertion, so overridden elements stay
     * in base order and edit-only elements follow. count limits each table separately, so up to
     * twice count entries can come back.
     */
    public ArrayList<ElementEntity> getElements(int documentId, int pageId, int lastLoadedId, int count) throws CloudError {
        LinkedHashMap<Integer, ElementEntity> elementMap = new LinkedHashMap<>();

        String baseSql = "select * from element_base";
        String editedSql = "select * from element";
        boolean isAscendingOrder = true;

        // documentId and pageId are ints, so the concatenated conditions hold only digits.
        String document_id_condition = " where document_id = " + documentId;
        String page_id_condition = " and page_id = " + pageId;
        String delete_status_condition = " and delete_status = 0";
        // isAscendingOrder is fixed to true, so the order is always server_id ASC.
        String order_condition = " order by server_id" + (isAscendingOrder ? " ASC " : " DESC ");
        // With count -1 this reads " limit -1", meaning no limit in SQLite.
        String limit_condition = " limit " + count;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            StringBuilder sql = new StringBuilder(baseSql);
            sql.append(document_id_condition);
            // pageId -1 leaves out the page filter and lists the whole document.
            if (pageId != -1) {
                sql.append(page_id_condition);
            }
            sql.append(delete_status_condition);
            sql.append(order_condition);
            sql.append(limit_condition);

            // Base rows go into the map first so that the edit pass can replace them.
            Cursor c = syncDBHelper.getDB().rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c);
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                } while (c.moveToNext());
            }
            syncDBHelper.closeCursor(c);
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            StringBuilder sql = new StringBuilder(editedSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }
            // A soft-deleted edit copy is excluded here; its base row also drops out because
            // updateDeleteStatus sets delete_status 1 on element_base as well.
            sql.append(delete_status_condition);
            sql.append(order_condition);
            sql.append(limit_condition);

            Cursor c1 = dbHelper.getDB().rawQuery(sql.toString(), null);
            if (c1.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c1);
                    if (elementMap.containsKey(elementEntity.getLocalId())) {
                        ElementEntity baseElementEntity = elementMap.get(elementEntity.getLocalId());
                        if (baseElementEntity.getEditStatus() == 1) {
                        }
                    }
                    // put replaces the base entity for the same local_id, so the edit copy always
                    // wins here regardless of local_edit_date, unlike getElement.
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                } while (c1.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(c1);
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Copies the map's values in insertion order.
        return new ArrayList<>(elementMap.values());
    }

    /**
     * Same base-then-edit merge as getElements, but without the delete_status filter, ordering or
     * limit, so soft-deleted elements are included and the edit copy still wins for each local_id.
     */
    public ArrayList<ElementEntity> getAllElementsList(int documentId, int pageId) throws CloudError {
        LinkedHashMap<Integer, ElementEntity> elementMap = new LinkedHashMap<>();

        String baseSql = "select * from element_base";
        String editedSql = "select * from element";


        String document_id_condition = " where document_id = " + documentId;
        String page_id_condition = " and page_id = " + pageId;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            StringBuilder sql = new StringBuilder(baseSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }

            Cursor c = syncDBHelper.getDB().rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c);
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                } while (c.moveToNext());
            }
            syncDBHelper.closeCursor(c);
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            StringBuilder sql = new StringBuilder(editedSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }

            Cursor c1 = dbHelper.getDB().rawQuery(sql.toString(), null);
            if (c1.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c1);
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                } while (c1.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(c1);
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        return new ArrayList<>(elementMap.values());
    }

    /**
     * Defaults: lastLoadedId -1 turns off the id filter and count -1 turns off the limit.
     */
    public ArrayList<ElementEntity> getConflictedElementList(int documentId, int pageId) throws Exception  {
        return getConflictedElementList(documentId, pageId, -1, -1);
    }

    /**
     * Merges base and conflict rows instead of base and edit rows: base rows with delete_status 0
     * first, then every conflict row, with no delete filter, put over them by local_id. A
     * lastLoadedId above 0 pages by local_id. Example: lastLoadedId 40 and count 20 append " and
     * local_id > 40 order by local_id ASC  limit 20" to both queries, so each table contributes at
     * most 20 rows after id 40.
     */
    public ArrayList<ElementEntity> getConflictedElementList(int documentId, int pageId, int lastLoadedId, int count) throws Exception  {
        LinkedHashMap<Integer, ElementEntity> elementMap = new LinkedHashMap<>();

        String baseSql = "select * from element_base";
        String conflictSql = "select * from element_conflict";
        boolean isAscendingOrder = true;
        // Zero and negative values both mean the first page.
        boolean isLastLoadedIdPresent = lastLoadedId > 0 ? true : false;

        String document_id_condition = " where document_id = " + documentId;
        String page_id_condition = " and page_id = " + pageId;
        String delete_status_condition = " and delete_status = 0";
        // With isAscendingOrder fixed true the comparison is always "greater than", matching the
        // ascending order below.
        String last_loaded_id_condition = isLastLoadedIdPresent ? (" and local_id" + (isAscendingOrder ? " > " : " < ") + lastLoadedId) : "";
        String order_condition = " order by local_id" + (isAscendingOrder ? " ASC " : " DESC ");
        String limit_condition = " limit " + count;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            StringBuilder sql = new StringBuilder(baseSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }
            sql.append(delete_status_condition);
            sql.append(last_loaded_id_condition);
            sql.append(order_condition);
            sql.append(limit_condition);

            Cursor c = syncDBHelper.getDB().rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c);
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                } while (c.moveToNext());
            }
            syncDBHelper.closeCursor(c);
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            // Reported as a plain Exception rather than a CloudError, so callers must catch
            // Exception.
            throw new Exception("Failed to initiate sync-database connection");
        }

        // Reached only after initDB succeeded, because the else branch above throws; the same open
        // sync database is reused.
        StringBuilder sql = new StringBuilder(conflictSql);
        sql.append(document_id_condition);
        if (pageId != -1) {
            sql.append(page_id_condition);
        }
        sql.append(last_loaded_id_condition);
        sql.append(order_condition);
        sql.append(limit_condition);

        // Conflict rows replace base rows with the same local_id and are appended otherwise.
        Cursor c2 = syncDBHelper.getDB().rawQuery(sql.toString(), null);
        if (c2.moveToFirst()) {
            do {
                ElementEntity elementEntity = new ElementEntity(c2);
                elementMap.put(elementEntity.getLocalId(), elementEntity);
            } while (c2.moveToNext());
        }
        syncDBHelper.closeCursor(c2);

        return new ArrayList<ElementEntity>(elementMap.values());
    }

    /**
     * Opens the sync database with the application context from CloudInkSpace rather than the
     * stored context.
     */
    public ArrayList<ElementEntity> getConflictedElementListOnly(int documentId, int pageId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (syncDBHelper.initDB()) {
            return getConflictedElementListOnly(syncDBHelper, documentId, pageId);
        } else {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Raw conflict rows for a document or page, without merging or ordering. initDB is not called,
     * so the helper must be open. Any exception, including one from the ElementEntity constructor,
     * is replaced by INTERNAL_ERROR.
     */
    public ArrayList<ElementEntity> getConflictedElementListOnly(InkSpaceSyncDBHelper syncDBHelper, int documentId, int pageId) throws CloudError {
        try {
            ArrayList<ElementEntity> elementList = new ArrayList<>();
            String conflictSql = "select * from element_conflict";
            String document_id_condition = " where document_id = " + documentId;
            String page_id_condition = " and page_id = " + pageId;
            StringBuilder sql = new StringBuilder(conflictSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }

            Cursor c2 = syncDBHelper.getDB().rawQuery(sql.toString(), null);
            if (c2.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c2);
                    elementList.add(elementEntity);
                } while (c2.moveToNext());
            }
            syncDBHelper.closeCursor(c2);
            return elementList;
        } catch (Exception e) {
            // The original exception is dropped; only INTERNAL_ERROR reaches the caller.
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Defaults that turn off both the id filter and the limit.
     */
    public ArrayList<ElementEntity> getBaseElementList(int documentId, int pageId) throws Exception  {
        return getBaseElementList(documentId, pageId, -1, -1);
    }

    /**
     * Reads base rows only, with delete_status 0 and the same local_id paging as
     * getConflictedElementList, returned in ascending local_id order as a plain list.
     */
    public ArrayList<ElementEntity> getBaseElementList(int documentId, int pageId, int lastLoadedId, int count) throws Exception {
        ArrayList<ElementEntity> elementList = new ArrayList<>();

        String baseSql = "select * from element_base";
        boolean isAscendingOrder = true;
        boolean isLastLoadedIdPresent = lastLoadedId > 0 ? true : false;

        String document_id_condition = " where document_id = " + documentId;
        String page_id_condition = " and page_id = " + pageId;
        String delete_status_condition = " and delete_status = 0";
        String last_loaded_id_condition = isLastLoadedIdPresent ? (" and local_id" + (isAscendingOrder ? " > " : " < ") + lastLoadedId) : "";
        String order_condition = " order by local_id" + (isAscendingOrder ? " ASC " : " DESC ");
        String limit_condition = " limit " + count;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            StringBuilder sql = new StringBuilder(baseSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }
            sql.append(delete_status_condition);
            sql.append(last_loaded_id_condition);
            sql.append(order_condition);
            sql.append(limit_condition);

            Cursor c = syncDBHelper.getDB().rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c);
                    elementList.add(elementEntity);
                } while (c.moveToNext());
            }
            syncDBHelper.closeCursor(c);
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw new Exception("Failed to initiate sync-database connection");
        }

        return elementList;
    }

    /**
     * Lists edit rows with edit_status 1 in local_id order, which are the elements carrying local
     * changes. delete_status is not filtered, so soft-deleted elements are included, and keying
     * the map by local_id collapses any duplicate rows.
     */
    public ArrayList<ElementEntity> getElementsEdited(int documentId, int pageId) throws CloudError {
        LinkedHashMap<Integer, ElementEntity> elementMap = new LinkedHashMap<>();

        String editedSql = "select * from element";

        String document_id_condition = " where document_id = " + documentId;
        String page_id_condition = " and page_id = " + pageId;
        // Rows copied into the edit table keep the edit_status read from base until a change sets
        // it to 1, so this filter depends on that later write.
        String status_condition = " and edit_status=1";
        String order_condition = " order by local_id ASC ";

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            StringBuilder sql = new StringBuilder(editedSql);
            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }
            sql.append(status_condition);
            sql.append(order_condition);

            Cursor c1 = dbHelper.getDB().rawQuery(sql.toString(), null);
            if (c1.moveToFirst()) {
                do {
                    ElementEntity elementEntity = new ElementEntity(c1);
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                } while (c1.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(c1);
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        return new ArrayList<>(elementMap.values());
    }

    /**
     * Counts non-deleted rows in the edit table only; elements that exist only in element_base are
     * not counted.
     */
    public int getElementsCount(int documentId, int pageId) throws Exception {
        int elementCount = 0;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            StringBuilder sql = new StringBuilder("select count(*) from element");
            String document_id_condition = " where document_id = " + documentId;
            String page_id_condition = " and page_id = " + pageId;
            String delete_status_condition = " and delete_status = 0";

            sql.append(document_id_condition);
            if (pageId != -1) {
                sql.append(page_id_condition);
            }
            sql.append(delete_status_condition);

            Cursor c = dbHelper.getDB().rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                elementCount = c.getInt(0);
            }
            InkSpaceDBHelper.closeCursor(c);
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            // Plain Exception, as in the list methods above.
            throw new Exception("Failed to initiate database connection");
        }

        return elementCount;
    }

    /**
     * Stores content for an element: ensures the edit copy exists, writes the bytes to storage
     * through Utilities, then records path, size, file_updated_status 1, edit_status 1 and the
     * sync status on the element and flags its page through updateElementEditStatusWithValues.
     * Returns the stored file path. Only the row updates are inside the database transaction; the
     * file is written before it begins.
     */
    public String saveData(byte[] data, int elementId, int pageId, int docId) throws Exception {
        if (!copyElementFromBaseToMain(docId, pageId, elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                long elementIdAsLong = elementId;

                // The element id is widened to long for this call; the returned CacheFile supplies
                // both the path and the size stored below.
                CacheFile cacheFile = Utilities.saveDataToStorageSpace(data, true, elementIdAsLong, true);

                // SYNCING is kept as is and any other status becomes NOT_SYNCED, read before the
                // transaction starts.
                InkSpaceFileManager.SyncStatus syncStatus = getElementSyncStatus(elementId);
                if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                    syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }
                // The transaction covers the element row and the page row updated by
                // updateElementEditStatusWithValues.
                dbHelper.getDB().beginTransactionNonExclusive();
                // Update properties
                ContentValues values = new ContentValues();
                values.put("data_path", cacheFile.getFilePath());
                values.put("file_size", cacheFile.getFileSize());
                // file_updated_status 1 marks content stored locally;
                // deleteEditedElementReferences keeps files marked this way and
                // manageConflictInsertAsNewRecord moves them.
                values.put("file_updated_status", (short) 1);
                values.put("edit_status", (short) 1);
                values.put("sync_status", syncStatus.ordinal());
                values.put("local_edit_date", System.currentTimeMillis());

                // Also flags the page with page_child_edit_status 1, copied from the edit_status
                // set here.
                updateElementEditStatusWithValues(dbHelper, docId, pageId, elementId, values);
                dbHelper.getDB().setTransactionSuccessful();
                return cacheFile.getFilePath();
            } catch (Exception e) {
                // CloudErrors and other exceptions are both rethrown unchanged, which the throws
                // Exception signature allows; finally still rolls back when the commit was not
                // marked.
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                }
                throw e;
            } finally {
                // Rolls back when setTransactionSuccessful was not reached.
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        } else {
            InkLog.e(TAG, "Failed to initiate database connection");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Passes straight through to Utilities; canDeleteAfterRead decides whether the stored file is
     * removed after it is read.
     */
    public byte[] fetchData(String dataPath, boolean canDeleteAfterRead) {
        return Utilities.fetchDataFromStorageSpace(dataPath, canDeleteAfterRead);
    }

    /**
     * Soft delete: the edit row remains with delete_status 1 and edit_status 1, so list queries
     * filtering delete_status = 0 stop returning it. The base row also gets delete_status 1 when
     * the sync database opens; that update runs on the sync database, outside the edit
     * transaction. Returns the number of edit rows changed, which is positive on success.
     */
    public int updateDeleteStatus(int elementId, int pageId, int documentId) throws CloudError {
        if (!copyElementFromBaseToMain(documentId, pageId, elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            int affectedCount = 0;
            try {
                // Both the element's and the page's statuses are read before the transaction;
                // SYNCING is kept and anything else becomes NOT_SYNCED.
                InkSpaceFileManager.SyncStatus syncStatus = getElementSyncStatus(elementId);
                if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                    syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }

                PageDao pageDao = PageDao.getInstance(context);
                InkSpaceFileManager.SyncStatus parentSyncStatus = pageDao.getPageSyncStatus(pageId);
                if (parentSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                    parentSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }

                // The transaction covers the element update and the page update on the edit
                // database.
                dbHelper.getDB().beginTransactionNonExclusive();
                // Update properties
                ContentValues values = new ContentValues();
                values.put("delete_status", 1);
                values.put("edit_status", 1);
                values.put("sync_status", syncStatus.ordinal());
                values.put("local_edit_date", System.currentTimeMillis());

                // Zero rows means no edit copy exists, for example when the element is in neither
                // table, because copyElementFromBaseToMain returns true without copying in that
                // case; this is reported as INTERNAL_ERROR.
                affectedCount = updateElement(dbHelper, values, elementId);
                if (affectedCount <= 0) {
                    InkLog.e(TAG, "Failed to delete page.");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    ContentValues pageValues = new ContentValues();
                    pageValues.put("sync_status", parentSyncStatus.ordinal());
                    pageValues.put("page_child_edit_status", 1);
                    pageValues.put("local_child_edit_date", System.currentTimeMillis());
                    // The page gets page_child_edit_status 1 and a fresh local_child_edit_date
                    // together with its own sync status.
                    int status = pageDao.updatePageEditStatusWithValues(dbHelper, documentId, pageId, pageValues);
                    if (status <= 0) {
                        InkLog.e(TAG, "Failed to delete element.");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // A failed initDB here skips the base update without raising an error.
                InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if (syncDbHelper.initDB()) {
                    ContentValues baseValues = new ContentValues();
                    baseValues.put("delete_status", 1);
                    int baseStatus = syncDbHelper.getDB().update("element_base", baseValues,
                            "local_id = ?"
                            , new String[]{String.valueOf(elementId)});
                    InkLog.i(TAG, "Delete Element - No of rows affected @ page-base #" + baseStatus);
                }

                // Reached only when both the element and the page updates touched at least one
                // row.
                dbHelper.getDB().setTransactionSuccessful();
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                } else {
                    throw CloudError.INTERNAL_ERROR;
                }
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
            // Returned after finally has committed or rolled back the transaction.
            return affectedCount;
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Plain update of the edit row by local_id, returning the number of rows changed. It leaves
     * the page alone and raises no CloudError itself despite its signature. It is synchronized on
     * the singleton, as copyElementFromBaseToMain and deleteElement are.
     */
    public synchronized int updateElement(InkSpaceDBHelper dbHelper, ContentValues values, int elementId) throws CloudError {
        int affectedCount;

        affectedCount = dbHelper.getDB().update("element", values,
                "local_id = ?"
                , new String[]{String.valueOf(elementId)});

        InkLog.i(TAG, "No.of rows affected with update query @ element#" + elementId + "= " + affectedCount + " Values : [" + values.toString() + "]");


        return affectedCount;
    }

    /**
     * Opens the sync helper before updating element_base by local_id. copyElementFromBaseToMain
     * treats any count other than exactly 1 as failure.
     */
    public int updateBaseElement(ContentValues values, int elementId, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {
        int affectedCount;
        if (syncDBHelper.initDB()) {
            affectedCount = syncDBHelper.getDB().update("element_base", values,
                    "local_id = ?"
                    , new String[]{String.valueOf(elementId)});

        } else {
            throw CloudError.INTERNAL_ERROR;
        }
        InkLog.i(TAG, "No.of rows affected with update query @ base element#" + elementId + "= " + affectedCount + " Values : [" + values.toString() + "]");


        return affectedCount;
    }

    /**
     * Upserts one property of an element in the edit table: it tries an update on (element_id,
     * property) and inserts only when no row matched, so repeated calls with the same name keep
     * updating one row. Either path flags the element and page as edited inside the same
     * transaction. Example: setting "color" twice updates the row on the second call, while a new
     * "width" inserts one. Every failure, CloudErrors included, is reported as INTERNAL_ERROR.
     */
    public void addMetaData(int documentId, int pageId, int elementId, String name, String value) throws CloudError {
        if (!copyElementFromBaseToMain(documentId, pageId, elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                InkSpaceFileManager.SyncStatus syncStatus = getElementSyncStatus(elementId);
                if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                    syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }
                dbHelper.getDB().beginTransactionNonExclusive();
                ContentValues values = new ContentValues();
                values.put("element_id", elementId);
                values.put("property", name);
                values.put("value", value);

                String table = "element_property";
                String whereClause = "element_id = ? AND property = ? ";
                String[] whereArgs = {String.valueOf(elementId), name};
                // affectedRows 0 means the property is new for this element and falls through to
                // the insert below.
                int affectedRows = dbHelper.getDB().update(table, values, whereClause, whereArgs);
                if (affectedRows > 0) {
                    // Means updated to existing
                    // Now update edit status in element and page
                    ContentValues elementValues = new ContentValues();
                    elementValues.put("sync_status", syncStatus.ordinal());
                    elementValues.put("edit_status", 1);
                    elementValues.put("local_edit_date", System.currentTimeMillis());

                    int status = updateElementEditStatusWithValues(dbHelper, documentId, pageId, elementId, elementValues);
                    if (status <= 0) {
                        InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + values.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    } else
                        InkLog.i(TAG, "Successfully updated metadata for element @" + elementId + " [" + values.toString() + "]");

                    dbHelper.getDB().setTransactionSuccessful();
                    // Returning from inside try still runs finally, which commits because the
                    // transaction was just marked successful.
                    return;
                }
                // The same values, element_id included, are inserted as a new property row.
                long rowId = dbHelper.getDB().insert("element_property", "", values);
                if (rowId > 0) {
                    // now mark element as edited
                    ContentValues elementValues = new ContentValues();
                    elementValues.put("sync_status", syncStatus.ordinal());
                    elementValues.put("edit_status", 1);
                    elementValues.put("local_edit_date", System.currentTimeMillis());

                    int status = updateElementEditStatusWithValues(dbHelper, documentId, pageId, elementId, elementValues);
                    if (status <= 0) {
                        InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + values.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    } else
                        InkLog.i(TAG, "Successfully added metadata for element @" + elementId + " [" + values.toString() + "]");

                    dbHelper.getDB().setTransactionSuccessful();
                } else {
                    InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // CloudErrors thrown above are caught here as well and replaced by INTERNAL_ERROR.
                throw CloudError.INTERNAL_ERROR;
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Removes one property from the edit copy and flags the element and page as edited. Deleting a
     * name that is not present throws INTERNAL_ERROR instead of succeeding quietly, and base
     * properties are left alone.
     */
    public void deleteMetaData(int documentId, int pageId, int elementId, String name) throws CloudError {
        if (!copyElementFromBaseToMain(documentId, pageId, elementId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            try {
                InkSpaceFileManager.SyncStatus syncStatus = getElementSyncStatus(elementId);
                if (syncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
                    syncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
                }
                dbHelper.getDB().beginTransactionNonExclusive();
                // Matches on both element_id and property, so other properties of the element
                // stay.
                int deletedRows = dbHelper.getDB().delete("element_property"
                        , "element_id = ? AND property = ? "
                        , new String[]{String.valueOf(elementId), name});
                if (deletedRows > 0) {
                    // now mark element as edited
                    ContentValues elementValues = new ContentValues();
                    elementValues.put("sync_status", syncStatus.ordinal());
                    elementValues.put("edit_status", 1);
                    elementValues.put("local_edit_date", System.currentTimeMillis());

                    int status = updateElementEditStatusWithValues(dbHelper, documentId, pageId, elementId, elementValues);
                    if (status <= 0) {
                        InkLog.i(TAG, "Failed to delete metadata from element (element_id = " + elementId + ") name : " + name);
                        throw CloudError.INTERNAL_ERROR;
                    } else
                        InkLog.i(TAG, "Successfully deleted metadata from element (element_id = " + elementId + ") name : " + name);

                    dbHelper.getDB().setTransactionSuccessful();
                } else {
                    InkLog.i(TAG, "Failed to delete metadata from element (element_id = " + elementId + ") name : " + name);
                    throw CloudError.INTERNAL_ERROR;
                }
            } catch (Exception e1) {
                // Any error, including a CloudError from the steps above, becomes INTERNAL_ERROR,
                // and finally rolls the transaction back.
                throw CloudError.INTERNAL_ERROR;
            } finally {
                if (dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
            }
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Edit-table properties only; an empty list is returned when the element has none or has no
     * edit copy.
     */
    public List<MetaDataEntity> getMetaDataList(int elementId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String selectQuery = "SELECT * FROM element_property WHERE element_id = ?";
            String whereArgs[] = new String[] {String.valueOf(elementId)};
            Cursor c = dbHelper.getDB().rawQuery(selectQuery, whereArgs);
            List<MetaDataEntity> metaDataList = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    MetaDataEntity metaDataEntity = new MetaDataEntity(c);
                    metaDataList.add(metaDataEntity);
                } while (c.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(c);
            return metaDataList;
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the edit copy's properties, or the base properties when the edit table has none for
     * this element. Because an empty edit list triggers the fallback, an edit copy whose
     * properties were all deleted also yields the base list.
     */
    public List<MetaDataEntity> getAllMetaDataList(int elementId) throws CloudError {

        List<MetaDataEntity> metaDataList = new ArrayList<>();

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String selectQuery = "SELECT * FROM element_property WHERE element_id = ?";
            String whereArgs[] = new String[] {String.valueOf(elementId)};
            Cursor c = dbHelper.getDB().rawQuery(selectQuery, whereArgs);
            if (c.moveToFirst()) {
                do {
                    MetaDataEntity metaDataEntity = new MetaDataEntity(c);
                    metaDataList.add(metaDataEntity);
                } while (c.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(c);
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // The fallback applies only to an empty result; a non-empty edit list is returned without
        // merging base entries.
        if (metaDataList == null || metaDataList.size() <= 0) {
            InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (syncDBHelper.initDB()) {
                String baseSelectQuery = "SELECT * FROM element_property_base WHERE element_id = ?";
                String baseWhereArgs[] = new String[] {String.valueOf(elementId)};
                Cursor c = syncDBHelper.getDB().rawQuery(baseSelectQuery, baseWhereArgs);
                if (c.moveToFirst()) {
                    do {
                        MetaDataEntity metaDataEntity = new MetaDataEntity(c);
                        metaDataList.add(metaDataEntity);
                    } while (c.moveToNext());
                }
                syncDBHelper.closeCursor(c);
            } else {
                InkLog.e(TAG, "Failed to initiate sync-database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
        }

        return metaDataList;
    }

    /**
     * Opens the sync database with the application context and delegates to the helper-taking
     * overload.
     */
    public List<MetaDataEntity> getMetaDataListBase(int elementId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (syncDBHelper.initDB()) {
            return getMetaDataListBase(elementId, syncDBHelper);
        } else {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Base property rows of one element, or an empty list when it has none.
     * copyElementFromBaseToMain, insertElementFromServerToTable and
     * moveElementFromBaseToConflictTable use it to copy properties along with the element.
     */
    public List<MetaDataEntity> getMetaDataListBase(int elementId, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {
        if (syncDBHelper.initDB()) {
            String selectQuery = "SELECT * FROM element_property_base WHERE element_id = ?";
            String whereArgs[] = new String[]{String.valueOf(elementId)};
            Cursor c = syncDBHelper.getDB().rawQuery(selectQuery, whereArgs);
            List<MetaDataEntity> metaDataList = new ArrayList<>();
            if (c.moveToFirst()) {
                do {
                    MetaDataEntity metaDataEntity = new MetaDataEntity(c);
                    metaDataList.add(metaDataEntity);
                } while (c.moveToNext());
            }
            InkSpaceDBHelper.closeCursor(c);
            return metaDataList;
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    public List<MetaDataEntity> getMetaDataListConflicted(int elementId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (syncDBHelper.initDB()) {
            return getMetaDataListConflicted(syncDBHelper, elementId);
        } else {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Conflict property rows of one element; initDB is not called, so the helper must already be
     * open.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(InkSpaceSyncDBHelper syncDBHelper, int elementId) throws CloudError {
        String baseSelectQuery = "SELECT * FROM element_property_conflict WHERE element_id = ?";
        String baseWhereArgs[] = new String[]{String.valueOf(elementId)};
        Cursor c = syncDBHelper.getDB().rawQuery(baseSelectQuery, baseWhereArgs);
        List<MetaDataEntity> metaDataList = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                MetaDataEntity metaDataEntity = new MetaDataEntity(c);
                metaDataList.add(metaDataEntity);
            } while (c.moveToNext());
        }
        syncDBHelper.closeCursor(c);
        return metaDataList;
    }

    /**
     * Returns null rather than throwing when the edit table lacks the property; there is no
     * fallback to base.
     */
    public MetaDataEntity getMetadata(int elementId, String name) throws CloudError {

        MetaDataEntity metaDataEntity = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String selectQuery = "SELECT * FROM element_property WHERE element_id = ? AND property = ?";
            String whereArgs[] = new String[] {String.valueOf(elementId), name};
            Cursor c = dbHelper.getDB().rawQuery(selectQuery, whereArgs);
            if (c.moveToFirst()) {
                metaDataEntity = new MetaDataEntity(c);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
            } else {
                InkLog.e(TAG, "Edit Element - No MetaData Found !!!");
                InkSpaceDBHelper.closeCursor(c);
                c = null;
            }
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // null when the property was not found.
        return metaDataEntity;
    }

    /**
     * Base-table lookup of one property, returning null when it is missing.
     */
    public MetaDataEntity getBaseMetadata(int elementId, String name) throws CloudError {
        MetaDataEntity metaDataEntity = null;

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            String selectQuery = "SELECT * FROM element_property_base WHERE element_id = ? AND property = ?";
            String whereArgs[] = new String[] {String.valueOf(elementId), name};
            Cursor c = syncDBHelper.getDB().rawQuery(selectQuery, whereArgs);
            if (c.moveToFirst()) {
                metaDataEntity = new MetaDataEntity(c);
                syncDBHelper.closeCursor(c);
            } else {
                InkLog.e(TAG, "Base Element - No MetaData Found !!!");
            }
            syncDBHelper.closeCursor(c);
            c = null;
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        return metaDataEntity;
    }

    /**
     * Conflict property first, then the base property; throws ELEMENT_NOT_FOUND when neither table
     * has it, unlike getMetadata and getBaseMetadata, which return null.
     */
    public MetaDataEntity getConflictedMetadata(int elementId, String name) throws CloudError {

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            String selectQuery = "SELECT * FROM element_property_conflict WHERE element_id = ? AND property = ?";
            String whereArgs[] = new String[] {String.valueOf(elementId), name};
            Cursor c = syncDBHelper.getDB().rawQuery(selectQuery, whereArgs);
            if (c.moveToFirst()) {
                MetaDataEntity metaDataEntity = new MetaDataEntity(c);
                syncDBHelper.closeCursor(c);
                c = null;
                return metaDataEntity;
            } else {
                InkLog.e(TAG, "Conflicted Element - No MetaData Found !!!");
                syncDBHelper.closeCursor(c);
                // Reuses the same sync database and argument values for the base lookup.
                selectQuery = "SELECT * FROM element_property_base WHERE element_id = ? AND property = ?";
                String baseWhereArgs[] = new String[] {String.valueOf(elementId), name};
                Cursor c2 = syncDBHelper.getDB().rawQuery(selectQuery, baseWhereArgs);
                if (c2.moveToFirst()) {
                    MetaDataEntity metaDataEntity = new MetaDataEntity(c2);
                    syncDBHelper.closeCursor(c2);
                    c2 = null;
                    return metaDataEntity;
                } else {
                    InkLog.e(TAG, "Conflicted Element - No MetaData Found !!!");
                    syncDBHelper.closeCursor(c2);
                    c2 = null;
                    throw CloudError.ELEMENT_NOT_FOUND;
                }
            }
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

    }

    /**
     * Applies values to the edit row, then mirrors the change onto the parent page:
     * page_child_edit_status takes the edit_status from values, local_child_edit_date is now, and
     * the page sync status keeps SYNCING or becomes NOT_SYNCED. Returns the page update count,
     * which callers treat as failure when not positive; the element update count is not part of
     * the result. It runs inside whatever transaction the caller opened on dbHelper.
     */
    public int updateElementEditStatusWithValues(InkSpaceDBHelper dbHelper, int docId, int pageId, int elementId, ContentValues values) throws Exception {
        // edit_status is required because it is copied to the page; without it getAsInteger would
        // return null and the unboxing below would throw.
        if (!values.containsKey("edit_status")) {
            throw CloudError.INTERNAL_ERROR;
        }

        int edit_status = values.getAsInteger("edit_status");

        // Update sync status
        PageDao pageDao = PageDao.getInstance(context);
        // Read before the element row is updated.
        InkSpaceFileManager.SyncStatus pageSyncStatus = pageDao.getPageSyncStatus(pageId);
        if (pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING) {
            pageSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
        }

        updateElement(dbHelper, values, elementId);

        ContentValues pageValues = new ContentValues();
        pageValues.put("sync_status", pageSyncStatus.ordinal());
        // Example: values carrying edit_status 1 give the page page_child_edit_status 1.
        pageValues.put("page_child_edit_status", edit_status);
        pageValues.put("local_child_edit_date", System.currentTimeMillis());

        // Uses the caller's helper so the page update joins the caller's transaction.
        int status = pageDao.updatePageEditStatusWithValues(dbHelper, docId, pageId, pageValues);
        return status;
    }

    /**
     * Reads sync_status from the edit row, falling back to the base row, and maps the stored
     * ordinal back to the enum by position. Stored values must therefore match SyncStatus
     * ordinals; a value out of range throws ArrayIndexOutOfBoundsException. Throws
     * ELEMENT_NOT_FOUND when neither table has the element.
     */
    public InkSpaceFileManager.SyncStatus getElementSyncStatus(int elementId) throws CloudError {

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String sql = "select sync_status from element where local_id = " + elementId;
            Cursor c = dbHelper.getDB().rawQuery(sql, null);
            if (c.moveToFirst()) {
                // Example: a stored 0 maps to SyncStatus.values()[0], the first constant declared.
                InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[c.getInt(0)];
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return syncStatus;
            } else {
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                InkLog.d(TAG, "Edit Element Not Found !!!");
            }
        } else {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // read sync_status from base table
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        // Reached only when the edit table has no row for this element.
        if (syncDBHelper.initDB()) {
            String sql = "select sync_status from element_base where local_id = " + elementId;
            Cursor c = syncDBHelper.getDB().rawQuery(sql, null);
            if (c.moveToFirst()) {
                InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[c.getInt(0)];
                syncDBHelper.closeCursor(c);
                c = null;
                return syncStatus;
            } else {
                syncDBHelper.closeCursor(c);
                c = null;
                InkLog.d(TAG, "Base Element Not Found !!!");
                throw CloudError.ELEMENT_NOT_FOUND;
            }
        } else {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Hard delete of the edit copy through deleteEditedElementReferencesForceFully, which also
     * removes its content file and properties and resets edit_status on the base row. Zero rows
     * removed is reported as ELEMENT_NOT_FOUND, although the base reset and file step have already
     * run by then.
     */
    public synchronized int deleteElement(int elementId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            int affectedCount = deleteEditedElementReferencesForceFully(dbHelper, elementId);
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT " + String.format("local_id = %s", elementId) + " is #" + affectedCount);
            // Zero means no edit row existed for this local id.
            if (affectedCount <= 0) {
                InkLog.d(TAG, "InkSpace - Element not found");
                throw CloudError.ELEMENT_NOT_FOUND;
            }
            return affectedCount;
        } else {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Hard delete of the base copy, its properties and its content file; zero rows removed is
     * reported as ELEMENT_NOT_FOUND.
     */
    public int deleteElementBase(int elementId) throws CloudError {
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            int affectedCount = deleteBaseElementReferences(syncDBHelper, elementId);
            InkLog.i(TAG, "No.of rows deleted @ BASE ELEMENT " + String.format("local_id = %s", elementId) + " is #" + affectedCount);
            if (affectedCount <= 0) {
                InkLog.d(TAG, "InkSpace - Base Element not found");
                throw CloudError.ELEMENT_NOT_FOUND;
            }
            return affectedCount;
        } else {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns data_path from the edit row when one exists, even if that path is NULL, and
     * otherwise from the base row; ELEMENT_NOT_FOUND when neither exists.
     */
    public String getContentPath(int elementId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            String sql = "select data_path from element where local_id = " + elementId;
            Cursor c = dbHelper.getDB().rawQuery(sql, null);
            // getCount separates an existing row from no row; a NULL path still counts as found.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String contentPath = c.getString(0);
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                return contentPath;
            } else {
                InkLog.e(TAG, "Edit Element Not Found !!!");
                InkSpaceDBHelper.closeCursor(c);
                c = null;
                // read from base table
                InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
                // Base lookup runs only when the edit table had no row.
                if (syncDBHelper.initDB()) {
                    sql = "select data_path from element_base where local_id = " + elementId;
                    c = syncDBHelper.getDB().rawQuery(sql, null);
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        String contentPath = c.getString(0);
                        syncDBHelper.closeCursor(c);
                        c = null;
                        return contentPath;
                    } else {
                        InkLog.e(TAG, "Base Element Not Found !!!");
                        syncDBHelper.closeCursor(c);
                        c = null;
                        throw CloudError.ELEMENT_NOT_FOUND;
                    }
                } else {
                    InkLog.e(TAG, "Failed to initiate database connection.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Computes the next local id as one above the largest AUTOINCREMENT sequence among element,
     * element_base and element_conflict, read from SQLITE_SEQUENCE in each database. A table with
     * no sequence row counts as 0, so the very first id is 1. Nothing is reserved: two calls
     * before an insert return the same id, and inserting the id advances that table's sequence, as
     * SQLite does for explicit ids above the current sequence.
     */
    public int getElementIdToInsert() throws CloudError {
        int baseId = 0, editId = 0, conflictId = 0;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (dbHelper.initDB()) {
            // Only the edit database holds the sequence of the element table.
            String sql = "select seq from SQLITE_SEQUENCE where name='element'";
            Cursor c = dbHelper.getDB().rawQuery(sql, null);

            if (c.moveToFirst()) {
                editId = c.getInt(0);
            }
            InkSpaceDBHelper.closeCursor(c);
            c = null;
        } else {
            InkLog.e(TAG, "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            String sql = "select seq from SQLITE_SEQUENCE where name='element_base'";
            Cursor c = syncDBHelper.getDB().rawQuery(sql, null);

            if (c.moveToFirst()) {
                baseId = c.getInt(0);
            }
            InkSpaceDBHelper.closeCursor(c);
            c = null;
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        {
            // element_conflict lives in the sync database, so the helper opened above is reused.
            String sql = "select seq from SQLITE_SEQUENCE where name='element_conflict'";
            Cursor c = syncDBHelper.getDB().rawQuery(sql, null);

            if (c.moveToFirst()) {
                conflictId = c.getInt(0);
            }
            syncDBHelper.closeCursor(c);
        }
        // next id is one above the highest sequence of the edit, base and conflict tables
        if (baseId < editId) {
            // Example: edit seq 7, base seq 12, conflict seq 9 gives 13 through the else branch;
            // edit 7, base 3, conflict 9 gives 10 here. Ties fall into a branch that still returns
            // the maximum plus one.
            if (editId < conflictId) {
                return conflictId + 1;
            } else {
                return ++editId;
            }
        } else {
            if (baseId < conflictId) {
                return conflictId + 1;
            } else {
                return ++baseId;
            }
        }
    }

    /**
     * Copy-on-write step run before every local change: copies the parent page through PageDao,
     * then, unless the edit table already has this element, copies the base row and its properties
     * into the edit table and sets edit_status 1 on the base row. Returns true when the edit copy
     * exists or was made, and also when the element has no base row. Returns false only when the
     * base flag update does not hit exactly one row, which callers turn into INTERNAL_ERROR.
     * Synchronized on the singleton, so concurrent callers cannot both find the element missing
     * and copy it twice.
     */
    public synchronized boolean copyElementFromBaseToMain(int documentId, int pageId, int elementId) throws CloudError {
        PageDao pageDao = PageDao.getInstance(context);
        if (!pageDao.copyPageFromBaseToMain(documentId, pageId)) {
            throw CloudError.INTERNAL_ERROR;
        }
        // copy a base-element to main table if it doesnt exist
        dbHelper = InkSpaceDBHelper.getInstance(context);
        // The label of the log below says sync database, but this branch opens the edit database.
        if (dbHelper.initDB()) {
            Cursor c = dbHelper.getDB().query("element"
                    , new String[]{"COUNT (*)"}
                    , "local_id = ?"
                    , new String[]{String.valueOf(elementId)}
                    , null
                    , null
                    , null);
            try {
                // COUNT(*) always yields one row; a count above zero means the copy already exists
                // and nothing more is done.
                boolean isElementPresentInEditTable = c.moveToFirst() ? c.getInt(0) == 0 ? false : true : false;
                InkLog.i(TAG, "Is Element Present In Edit Table : " + isElementPresentInEditTable);
                if (isElementPresentInEditTable) {
                    return true;
                }
            } finally {
                InkSpaceDBHelper.closeCursor(c);
                c = null;
            }
        } else {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        {
            InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
            // Reached only when the edit table has no row for this element.
            if (syncDBHelper.initDB()) {

                // copy from base to main table
                ElementEntity elementEntity;
                try {
                    elementEntity = getBaseElement(elementId, syncDBHelper);
                } catch (CloudError cloudError) {
                    // Only error code 4002 is absorbed and returns true; every other error
                    // propagates.
                    if (cloudError.getErrorCode() == 4002) {
                        // this element is yet to be created
                        return true;

                    } else {
                        throw cloudError;
                    }
                }
                try {
                    // The transaction is on the edit database and covers the copied row and its
                    // properties.
                    dbHelper.getDB().beginTransactionNonExclusive();

                    ContentValues values = new ContentValues();
                    values.put("local_id", elementEntity.getLocalId());
                    values.put("server_id", elementEntity.getServerId());
                    values.put("document_id", elementEntity.getDocumentId());
                    values.put("page_id", elementEntity.getPageId());
                    values.put("parent_type", elementEntity.getParentType().ordinal());
                    values.put("version", elementEntity.getVersion());
                    values.put("content_type", elementEntity.getContentType().ordinal());
                    values.put("data_path", elementEntity.getDataPath());

                    // Status columns and local_edit_date are copied unchanged, so an untouched
                    // copy keeps the base edit_status until a caller writes edit_status 1.
                    values.put("edit_status", elementEntity.getEditStatus());
                    values.put("delete_status", elementEntity.getDeleteStatus());
                    values.put("sync_status", elementEntity.getSyncStatus());
                    values.put("conflict_status", elementEntity.getConflictStatus());
                    values.put("upload_status", elementEntity.getUploadStatus());

                    values.put("last_sync_date", elementEntity.getLastSyncDate());
                    values.put("created_date", elementEntity.getCreatedDate());
                    values.put("last_modified_date", elementEntity.getLastModifiedDate());
                    values.put("file_size", elementEntity.getFileSize());
                    values.put("file_updated_status", elementEntity.getFileUpdatedStatus());
                    values.put("local_edit_date", elementEntity.getLocalEditDate());

                    // The explicit local_id keeps the edit copy under the same id as the base row,
                    // which is how the merging readers pair them.
                    int rowIds = (int) dbHelper.getDB().insert("element", "", values);
                    if (rowIds > 0) {
                        InkLog.i(TAG, "Successfully copied a element from base table to main table" +
                                "elementID#" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
                    } else {
                        InkLog.i(TAG, "Failed to copy a element from base table to main table");
                        throw CloudError.INTERNAL_ERROR;
                    }

                    // Properties are copied under the same element_id, since local ids are shared
                    // between the tables.
                    List<MetaDataEntity> metaDataListBase = getMetaDataListBase(elementId, syncDBHelper);
                    for (MetaDataEntity metaDataEntity : metaDataListBase) {
                        ContentValues elementPropertyValue = new ContentValues();
                        elementPropertyValue.put("element_id", elementId);
                        elementPropertyValue.put("property", metaDataEntity.getProperty());
                        elementPropertyValue.put("value", metaDataEntity.getValue());
                        long rowId = dbHelper.getDB().insert("element_property", "", elementPropertyValue);
                        if (rowId < 0) {
                            InkLog.i(TAG, "Failed to copy metadata for element @" + elementId + " [" + elementPropertyValue.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                    ContentValues baseValues = new ContentValues();
                    baseValues.put("edit_status", 1);
                    // This update goes to the sync database and is not part of the edit
                    // transaction; returning false before setTransactionSuccessful rolls back only
                    // the copied row and properties.
                    int status = updateBaseElement(baseValues, elementId, syncDBHelper);
                    if (status != 1) {
                        return false;
                    }


                    dbHelper.getDB().setTransactionSuccessful();
                    return true;
                } catch (CloudError cloudError) {
                    throw cloudError;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                } finally {
                    if (dbHelper.getDB().inTransaction()) {
                        dbHelper.getDB().endTransaction();
                    }
                }
            } else {
                InkLog.e(TAG, "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Stores an element received from the server into element_base or, when insertToBase is false,
     * element_conflict; elements marked deleted are skipped entirely. The server id is mapped to a
     * local id through element_ids, and a new id from getElementIdToInsert is recorded on first
     * sight, so the same server element keeps one local id across syncs. On success the
     * notification receives the local id and action 2, and the property rows of the target table
     * are replaced by the non-null values from the response.
     */
    public void insertElementFromServer(int rowIdDocument, int rowIdPage, InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.ElementEntitySync elementEntitySync, int parentType, NotificationData.Element notificationElement, boolean insertToBase) throws CloudError {
        if (!elementEntitySync.isDeleted) {
            int rowIdElement = getUniqueElementId(syncDbHelper, elementEntitySync.serverId);
            // -1 from getUniqueElementId means this server id has no mapping yet.
            if (rowIdElement == -1) {
                rowIdElement = getElementIdToInsert();
                ContentValues values = new ContentValues();
                values.put("id", rowIdElement);
                // The user id is looked up through UserDao with the application context for each
                // new mapping.
                values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                values.put("server_id", elementEntitySync.serverId);
                insertUniqueElementId(syncDbHelper, values);
            }

            // Also makes sure the parent page row exists before the element row is written.
            boolean isInserted = insertElementFromServerToTable(syncDbHelper, elementEntitySync, rowIdElement, rowIdDocument, rowIdPage, parentType, insertToBase);
            if (isInserted) {
                notificationElement.setElementId(rowIdElement);
                notificationElement.setAction((byte) 2);
                // A null map leaves existing property rows untouched; a non-null map, even an
                // empty one, deletes them first, and null values are skipped.
                if (elementEntitySync.properties != null) {
                    syncDbHelper.getDB().delete(insertToBase ? "element_property_base"
                                    : "element_property_conflict",
                            "element_id = ?",
                            new String[]{String.valueOf(rowIdElement)});
                    // One ContentValues is reused: element_id stays set while property and value
                    // are overwritten on each pass.
                    ContentValues metaDataValues = new ContentValues();
                    metaDataValues.put("element_id", rowIdElement);
                    for (String key : elementEntitySync.properties.keySet()) {
                        String value = elementEntitySync.properties.get(key);
                        if (value != null) {
                            metaDataValues.put("property", key);
                            metaDataValues.put("value", value);

                            syncDbHelper.getDB().insert(
                                    insertToBase ? "element_property_base"
                                            : "element_property_conflict",
                                    "",
                                    metaDataValues);
                        }
                    }
                }
            }
        }

    }

    /**
     * Upserts one server element row, keyed by local_id, into element_base or element_conflict,
     * after PageDao ensures the parent page row exists. Server type codes map 1 to INK, 2 to
     * IMAGE, 3 to TEXT and anything else to GENERIC; sync_status is SYNCED and data_path holds the
     * server content URL. With a null elementEntitySync only the id columns are written. For the
     * conflict table it also replaces the conflict properties, or copies the base properties when
     * the response has none. Returns true when a row was updated or inserted.
     */
    public boolean insertElementFromServerToTable(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.ElementEntitySync elementEntitySync, int rowIdElement, int rowidDocument, int rowIdPage, int parentType, boolean insertToBaseTable) throws CloudError {
        int affectedRowsCount;

        // Called with a null page payload, which is how this method only ensures the page row for
        // rowIdPage.
        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        pageDao.insertPageFromServerToTable(syncDbHelper, null, rowidDocument, rowIdPage, insertToBaseTable);

        ContentValues elementValues = new ContentValues();
        elementValues.put("local_id", rowIdElement);
        elementValues.put("document_id", rowidDocument);
        elementValues.put("page_id", rowIdPage);
        elementValues.put("parent_type", parentType);

        // Without a sync payload the row carries only local_id, document_id, page_id and
        // parent_type.
        if (elementEntitySync != null) {
            elementValues.put("server_id", elementEntitySync.serverId);
            // Example: type 2 stores the ordinal of IMAGE_CONTENT, and an unknown type such as 7
            // stores that of GENERIC_CONTENT.
            elementValues.put("content_type", elementEntitySync.type == 1 ? InkSpaceElement.CONTENT_TYPE.INK_CONTENT.ordinal()
                    : elementEntitySync.type == 2 ? InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT.ordinal()
                    : elementEntitySync.type == 3 ? InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT.ordinal() : InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT.ordinal());
            elementValues.put("version", elementEntitySync.version);

            elementValues.put("last_modified_date", elementEntitySync.updateDate);
            elementValues.put("created_date", elementEntitySync.createDate);

            // Rows written from the server are stored as SYNCED regardless of their previous
            // status.
            elementValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());

            elementValues.put("data_path", elementEntitySync.contentUrl);
            elementValues.put("file_size", elementEntitySync.contentFileSize);
            elementValues.put("delete_status", elementEntitySync.isDeleted ? 1 : 0);

        }

        boolean isUpdate;
        // Decides between update and insert by counting rows with this local_id in the target
        // table.
        Cursor c = syncDbHelper.getDB().query(insertToBaseTable ? "element_base"
                        : "element_conflict"
                , new String[]{"COUNT(*)"}
                , "local_id = ?"
                , new String[]{String.valueOf(rowIdElement)}
                , null
                , null
                , null);
        if (c.moveToFirst() && c.getInt(0) > 0) {
            isUpdate = true;
        } else {
            isUpdate = false;
        }

        InkSpaceDBHelper.closeCursor(c);
        c = null;

        // Update keeps the existing row, and any columns not in elementValues, in place.
        if (isUpdate) {
            affectedRowsCount = syncDbHelper.getDB().update(insertToBaseTable
                    ? "element_base"
                    : "element_conflict", elementValues
                    , "local_id = ?"
                    , new String[]{String.valueOf(rowIdElement)});
        } else {
            // insert returns the new rowid or -1, so the cast value feeds the same above-zero test
            // as an update count.
            affectedRowsCount = (int) syncDbHelper.getDB().insert(insertToBaseTable
                    ? "element_base"
                    : "element_conflict", "", elementValues);
        }

        // Property handling here happens only for conflict-table writes that carry a sync payload.
        if (!insertToBaseTable && elementEntitySync != null) {
            if (elementEntitySync.properties != null) {
                syncDbHelper.getDB().delete("element_property_conflict",
                        "element_id = ?",
                        new String[]{String.valueOf(rowIdElement)});
                ContentValues metaDataValues = new ContentValues();
                metaDataValues.put("element_id", rowIdElement);
                for (String key : elementEntitySync.properties.keySet()) {
                    String value = elementEntitySync.properties.get(key);
                    if (value != null) {
                        metaDataValues.put("property", key);
                        metaDataValues.put("value", value);

                        syncDbHelper.getDB().insert("element_property_conflict",
                                "",
                                metaDataValues);
                    }
                }
            } else {
                if (!insertToBaseTable) {
                    // Without properties in the response the conflict copy receives the base
                    // element's current properties.
                    List<MetaDataEntity> metaDataListBase = getMetaDataListBase(rowIdElement, syncDbHelper);
                    ContentValues metaDataValues = new ContentValues();
                    metaDataValues.put("element_id", rowIdElement);
                    for (MetaDataEntity metaDataEntity : metaDataListBase) {
                        metaDataValues.put("property", metaDataEntity.getProperty());
                        metaDataValues.put("value", metaDataEntity.getValue());
                        syncDbHelper.getDB().insert("element_property_conflict",
                                "",
                                metaDataValues);
                    }
                }
            }
        }

        // An update that matched no row, or a failed insert, gives false.
        return affectedRowsCount > 0;
    }

    /**
     * Applies a server change to an element already in element_base. The action is set to 1 first
     * and switched to 4 when the server marks the element deleted, in which case the base row, its
     * properties and its content file are removed. Otherwise version and dates are updated,
     * data_path and file_size only when contentUrl is non-empty, and properties are replaced when
     * the response carries a map. The row is matched by server_id while properties use
     * elementLocalId, so both must refer to the same element.
     */
    public void updateElementFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.ElementEntitySync elementEntitySync, int elementLocalId, NotificationData.Element notificationElement) throws CloudError {
        notificationElement.setElementId(elementLocalId);
        notificationElement.setAction((byte) 1);
        // The deleted branch touches only the base copy; any edit or conflict copy stays.
        if (elementEntitySync.isDeleted) {
            deleteBaseElementReferences(syncDbHelper, elementLocalId);
            notificationElement.setAction((byte) 4);
        } else {
            try {
                ContentValues elementValues = new ContentValues();

                elementValues.put("version", elementEntitySync.version);

                elementValues.put("last_modified_date", elementEntitySync.updateDate);
                elementValues.put("created_date", elementEntitySync.createDate);

                // An empty contentUrl keeps the existing path and size; a null one throws inside
                // the try and surfaces as INTERNAL_ERROR.
                if (elementEntitySync.contentUrl.length() > 0) {
                    elementValues.put("data_path", elementEntitySync.contentUrl);
                    elementValues.put("file_size", elementEntitySync.contentFileSize);
                }

                // The update count is not checked, so no matching row simply changes nothing.
                syncDbHelper.getDB().update("element_base", elementValues
                        , "server_id = ?"
                        , new String[]{String.valueOf(elementEntitySync.serverId)});

                // As in insertElementFromServer, a non-null map replaces the base properties and
                // null values are skipped.
                if (elementEntitySync.properties != null ) {
                    syncDbHelper.getDB().delete("element_property_base",
                            "element_id = ?",
                            new String[]{String.valueOf(elementLocalId)});
                    ContentValues metaDataValues = new ContentValues();
                    metaDataValues.put("element_id", elementLocalId);
                    for (String key : elementEntitySync.properties.keySet()) {
                        String value = elementEntitySync.properties.get(key);
                        if (value != null) {
                            metaDataValues.put("property", key);
                            metaDataValues.put("value", value);

                            syncDbHelper.getDB().insert("element_property_base",
                                    "",
                                    metaDataValues);
                        }
                    }
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Returns element_base.last_modified_date, or -1 when there is no base row; the edit table is
     * not consulted.
     */
    public long getLastSyncDateOfElement(int elementId) throws CloudError {
        long lastUpdatedDate = -1;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            String sql = "select last_modified_date from element_base where local_id = " + elementId;
            Cursor c = syncDBHelper.getDB().rawQuery(sql, null);
            if (c.moveToFirst()) {
                lastUpdatedDate = c.getLong(0);
            } else {
                InkLog.d(TAG, "Base Element Not Found !!!");
            }
            syncDBHelper.closeCursor(c);
            c = null;
        } else {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        return lastUpdatedDate;
    }

    /**
     * Version from element_base, falling back to the edit table when base has no row; -1 when
     * neither has one.
     */
    public int getBaseVersionOfElement(int elementId) throws CloudError {
        int version = -1;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            String sql = "select version from element_base where local_id = " + elementId;
            Cursor c = syncDBHelper.getDB().rawQuery(sql, null);
            if (c.moveToFirst()) {
                version = c.getInt(0);
            } else {
                InkLog.d(TAG, "Base Element Not Found !!!");
            }
            InkSpaceDBHelper.closeCursor(c);
            c = null;
        } else {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // A stored base version of -1 also triggers the fallback, since it cannot be told apart
        // from a missing row.
        if (version == -1) {
            InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(context);
            if (inkSpaceDBHelper.initDB()) {
                String sql = "select version from element where local_id = " + elementId;
                Cursor c = inkSpaceDBHelper.getDB().rawQuery(sql, null);
                if (c.moveToFirst()) {
                    version = c.getInt(0);
                } else {
                    InkLog.d(TAG, "Edit Element Not Found !!!");
                }
                InkSpaceDBHelper.closeCursor(c);
                c = null;
            } else {
                InkLog.d(TAG, "InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }
        }

        return version;
    }

    /**
     * Clears one element's conflict and cascades upward. The base row's conflict_status becomes 0
     * and the conflict row, its properties and file are deleted. If no conflict elements remain on
     * the page, the page's base conflict_status is cleared and its conflict references deleted; if
     * then no conflict pages remain and document_base has no row for the document flagged
     * document_conflict_status 1, the document's version and dates come from its conflict copy and
     * its conflict references are deleted. Finally the edit copy is hard-deleted.
     */
    public void resolveConflictOnElement(InkSpaceSyncDBHelper syncDBHelper, ElementEntity elementEntity) throws CloudError {
        ContentValues resolveValues = new ContentValues();

        // Set conflict_status to 0 in element_base table
        resolveValues.put("conflict_status", 0);
        // The same ContentValues is reused for page_base and later extended for document_base, so
        // conflict_status 0 is part of each of those updates.
        syncDBHelper.getDB().update("element_base"
                , resolveValues
                , "local_id = ?"
                , new String[]{String.valueOf(elementEntity.getLocalId())});


        // Deleted before counting, so this element no longer counts toward its page's remaining
        // conflicts.
        int affectedRows = deleteConflictedElementReferences(syncDBHelper, elementEntity.getLocalId());
        InkLog.i(TAG, "Deleted #" + affectedRows + " records from ELEMENT_CONFLICT table.");
        // Check any conflicted element left for the page_id in element_conflict
        Cursor c = syncDBHelper.getDB().query("element_conflict"
                , new String[]{"COUNT(*)"}
                , "page_id = ?"
                , new String[]{String.valueOf(elementEntity.getPageId())}
                , null
                , null
                , null);

        // Example: a page with conflict elements 5 and 6; resolving 5 leaves a count of 1 and
        // stops here, and resolving 6 afterwards gives 0 and clears the page.
        if (c.moveToFirst() && c.getInt(0) == 0) {
            // Set conflict_status as 0 for pageId in page_base table
            syncDBHelper.getDB().update("page_base"
                    , resolveValues
                    , "local_id = ?"
                    , new String[]{String.valueOf(elementEntity.getPageId())});

            // PageDao removes the page's conflict references in the same sync database.
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            affectedRows = pageDao.deleteConflictedPageReferences(syncDBHelper, elementEntity.getPageId());
            InkLog.i(TAG, "Deleted #" + affectedRows + " records from PAGE_CONFLICT edit table.");
            syncDBHelper.closeCursor(c);
            // Check any conflicted page left for the docId in page_conflict
            c = syncDBHelper.getDB().query("page_conflict"
                    , new String[]{"COUNT(*)"}
                    , "document_id = ?"
                    , new String[]{String.valueOf(elementEntity.getDocumentId())}
                    , null
                    , null
                    , null);


            // The page_conflict cursor is closed before the variable is reused for the document
            // query.
            if (c.moveToFirst() && c.getInt(0) == 0) {
                syncDBHelper.closeCursor(c);
                c = syncDBHelper.getDB().query("document_base"
                        , new String[]{"COUNT(*)"}
                        , "local_id = ? AND document_conflict_status = 1"
                        , new String[]{String.valueOf(elementEntity.getDocumentId())}
                        , null
                        , null
                        , null);

                // True only when the COUNT query returns 0 flagged rows for this document.
                boolean isConflictedDocMissing = c.moveToFirst() && c.getInt(0) == 0;

                if (isConflictedDocMissing) {

                    DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    DocumentEntity entity_documentstatus = documentDao.getConflictedDocument(elementEntity.getDocumentId());

                    // Version and dates are taken from the document's conflict copy before that
                    // copy is deleted below.
                    resolveValues.put("version", entity_documentstatus.getVersion());
                    resolveValues.put("last_sync_date", entity_documentstatus.getLastSyncDate());
                    resolveValues.put("last_modified_date", entity_documentstatus.getModifiedDate());
                    resolveValues.put("document_update_date", entity_documentstatus.getDocumentUpdateDate());
                    resolveValues.put("document_property_update_date", entity_documentstatus.getDocumentPropertyUpdateDate());

                    resolveValues.put("document_conflict_status", (short) 0);

                    // Set version as documentstatus version for docId in document_base table
                    syncDBHelper.getDB().update("document_base"
                            , resolveValues
                            , "local_id = ?"
                            , new String[]{String.valueOf(elementEntity.getDocumentId())});


                    // Deleted after the base update so the values read above are already stored.
                    affectedRows = documentDao.deleteConflictedDocumentReferences(syncDBHelper, elementEntity.getDocumentId());
                    InkLog.i(TAG, "Deleted #" + affectedRows + " records from DOCUMENT_CONFLICT edit table.");
                }
            }
        }
        // Closes whichever cursor c holds at this point; each branch above leaves exactly one
        // open.
        syncDBHelper.closeCursor(c);
        // A local helper for the application context shadows the dbHelper field; if initDB fails
        // the edit copy is left in place.
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (dbHelper.initDB()) {
            affectedRows = deleteEditedElementReferencesForceFully(dbHelper, elementEntity.getLocalId());
            InkLog.i(TAG, "Deleted #" + affectedRows + " records from ELEMENT edit table.");
        }
    }

    /**
     * Settles a conflict by keeping the copy in element_conflict, or in element_base when no
     * conflict row exists. A copy marked deleted resolves the conflict and then removes the base
     * element, with action 4. Otherwise the action is 2 when the base copy is deleted or missing
     * and 1 when it exists, the conflict values and properties are written over the base copy, and
     * resolveConflictOnElement then clears the conflict rows and discards the local edit copy.
     */
    public void manageConflictWithServerVersion(InkSpaceSyncDBHelper syncDBHelper, ConflictedInkSpaceElement serverCopyElement, NotificationData.Element notificationElement) throws CloudError {
        // Check the delete_status of the conflict element

        ElementEntity conflictedEntity = getConflictedElement(syncDBHelper, serverCopyElement.getId());

        // delete_status 1 on the kept copy means the element is removed everywhere.
        if (conflictedEntity.getDeleteStatus() == 1) {

            // Resolves while the base row still exists, so its conflict_status update has a
            // target; the base row is deleted right after.
            resolveConflictOnElement(syncDBHelper, conflictedEntity);

            // now delete from base table
            int affectedRows = deleteBaseElementReferences(syncDBHelper, conflictedEntity.getLocalId());
            // Logged only; the notification is set regardless of the count.
            InkLog.i(TAG, "Deleted #" + affectedRows + " records from ELEMENT_BASE table.");
            notificationElement.setElementId(conflictedEntity.getLocalId());
            notificationElement.setAction((byte) 4);
        } else {

            notificationElement.setElementId(conflictedEntity.getLocalId());
            try {
                // The base copy is read only to choose the notification action, before it is
                // overwritten below.
                ElementEntity baseElementEntity = getBaseElement(conflictedEntity.getLocalId(), syncDBHelper);
                if (baseElementEntity.getDeleteStatus() == 1) {
                    notificationElement.setAction((byte) 2);
                } else {
                    notificationElement.setAction((byte) 1);
                }
            } catch (CloudError cloudError) {
                // Only error code 4002 is absorbed here; every other error propagates.
                if (cloudError.getErrorCode() == 4002) {
                   // This means element is yet to be created.
                    notificationElement.setAction((byte) 2);
                } else {
                    throw cloudError;
                }
            }


            // insert into base table from conflictedEntity
            ContentValues values = new ContentValues();
            // Every base column is taken from the conflict copy except local_edit_date.
            values.put("local_id", conflictedEntity.getLocalId());
            values.put("server_id", conflictedEntity.getServerId());
            values.put("document_id", conflictedEntity.getDocumentId());
            values.put("page_id", conflictedEntity.getPageId());
            values.put("parent_type", conflictedEntity.getParentType().ordinal());
            values.put("version", conflictedEntity.getVersion());
            values.put("content_type", conflictedEntity.getContentType().ordinal());
            values.put("data_path", conflictedEntity.getDataPath());


            values.put("edit_status", conflictedEntity.getEditStatus());
            values.put("delete_status", conflictedEntity.getDeleteStatus());
            values.put("sync_status", conflictedEntity.getSyncStatus());
            values.put("conflict_status", conflictedEntity.getConflictStatus());
            values.put("upload_status", conflictedEntity.getUploadStatus());

            values.put("last_sync_date", conflictedEntity.getLastSyncDate());
            values.put("created_date", conflictedEntity.getCreatedDate());
            values.put("last_modified_date", conflictedEntity.getLastModifiedDate());
            values.put("file_size", conflictedEntity.getFileSize());
            values.put("file_updated_status", conflictedEntity.getFileUpdatedStatus());
            // Stamped now, so the base copy is newer than any edit row written earlier when
            // getElement compares them.
            values.put("local_edit_date", System.currentTimeMillis());

            // Update-then-insert: one affected row means the base copy existed; otherwise the row
            // is inserted.
            int affectedRows = syncDBHelper.getDB().update("element_base", values
                    , "local_id = ? "
                    , new String[]{String.valueOf(conflictedEntity.getLocalId())});

            if (affectedRows == 1) {
                InkLog.i(TAG, "Successfully updated a base element with values from a conflict table (doc#" + conflictedEntity.getDocumentId() + " : page#" + conflictedEntity.getLocalId() + ")");
            } else {
                int id = (int) syncDBHelper.getDB().insert("element_base", "", values);
                if (id > 0) {
                    InkLog.i(TAG, "Successfully inserted a base element with values from a conflict table (doc#" + conflictedEntity.getDocumentId() + " : page#" + conflictedEntity.getLocalId() + ")");
                } else {
                    InkLog.e(TAG, "Failed to  inserted a element into base table from conflict table.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Conflict properties are read before the base properties are cleared and before
            // resolveConflictOnElement deletes the conflict rows; reordering these steps would
            // lose them.
            List<MetaDataEntity> conflictedMetaDataList = getMetaDataListConflicted(syncDBHelper, conflictedEntity.getLocalId());

            {
                // Clears all base properties so that only the conflict copy's properties remain
                // after the loop.
                long deleteCount = syncDBHelper.getDB().delete("element_property_base",
                        "element_id =? ",
                        new String[]{String.valueOf(conflictedEntity.getLocalId())});
                InkLog.i(TAG, "Successfully deleted metadata from element page (element_id = " + conflictedEntity.getLocalId() + ")" +
                        " deleted Count : " + deleteCount);
            }
            // Set the new metadata into base element
            for (MetaDataEntity metaDataEntity : conflictedMetaDataList) {
                ContentValues docPropertyValue = new ContentValues();
                docPropertyValue.put("element_id", conflictedEntity.getLocalId());
                docPropertyValue.put("property", metaDataEntity.getProperty());
                docPropertyValue.put("value", metaDataEntity.getValue());
                long id2 = syncDBHelper.getDB().insert("element_property_base", "", docPropertyValue);
                if (id2 < 0) {
                    InkLog.i(TAG, "Failed to add metadata for base element @" + conflictedEntity.getLocalId() + " [" + docPropertyValue.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Runs last because it deletes the conflict row and properties that were just copied
            // into base.
            resolveConflictOnElement(syncDBHelper, conflictedEntity);
        }
    }

    /**
     * Keeps a local element as a separate new element: it gets a fresh local id in the given
     * document and page, edit_status 1 and the current local_edit_date, while server_id, version,
     * types and file fields are copied. A locally updated content file is renamed in its directory
     * and recorded as data_path; otherwise data_path is left unset. Properties come from the edit
     * table when the element's edit_status is 1 and from base otherwise, and are inserted under
     * the new id. No transaction is opened here.
     */
    public void manageConflictInsertAsNewRecord(InkSpaceDBHelper editDBHelper, ElementEntity localElementEntity, int rowIdDocument, int rowIdPage) throws CloudError {
        // The new id is drawn across all three tables, as in createElement.
        int rowIdElement = getElementIdToInsert();

        ContentValues values = new ContentValues();
        values.put("local_id", rowIdElement);
        values.put("server_id", localElementEntity.getServerId());
        values.put("document_id", rowIdDocument);
        values.put("page_id", rowIdPage);
        values.put("parent_type", localElementEntity.getParentType().ordinal());
        values.put("content_type", localElementEntity.getContentType().ordinal());
        values.put("edit_status", (short) 1);
        values.put("version", localElementEntity.getVersion());
        values.put("file_size", localElementEntity.getFileSize());
        values.put("file_updated_status", localElementEntity.getFileUpdatedStatus());
        values.put("local_edit_date", System.currentTimeMillis());

        // Only files marked file_updated_status 1 are moved; a missing or empty path skips the
        // move.
        if (localElementEntity.getFileUpdatedStatus() == 1 && localElementEntity.getDataPath() != null && localElementEntity.getDataPath().length() > 0) {
            try {
                File elementFile = new File(localElementEntity.getDataPath());
                if (elementFile.exists()) {
                    // Example: for new id 31 the file becomes e31_l in the same directory as
                    // before.
                    File toFile = new File(elementFile.getParent() + File.separatorChar + "e" + rowIdElement + "_l");
                    elementFile.renameTo(toFile);
                    values.put("data_path", toFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Inserted through the caller's editDBHelper, so it joins any transaction the caller holds
        // on it.
        int id = (int) editDBHelper.getDB().insert("element", "", values);
        if (id > 0) {
            InkLog.i(TAG, "Successfully inserted an element into element table with [local copy] values");
        } else {
            InkLog.e(TAG, "Failed to insert an element into element table with [local copy] values.");
            throw CloudError.INTERNAL_ERROR;

        }

        List<MetaDataEntity> localMetaDataList;
        // The old element's properties are read by its old local id, from whichever table held its
        // current state.
        if (localElementEntity.getEditStatus() == 1) {
            localMetaDataList = getMetaDataList(localElementEntity.getLocalId());
        } else {
            localMetaDataList = getMetaDataListBase(localElementEntity.getLocalId());
        }
        for (MetaDataEntity metaDataEntity : localMetaDataList) {
            ContentValues elementPropertyValue = new ContentValues();
            elementPropertyValue.put("element_id", rowIdElement);
            elementPropertyValue.put("property", metaDataEntity.getProperty());
            elementPropertyValue.put("value", metaDataEntity.getValue());
            long rowId = editDBHelper.getDB().insert("element_property", "", elementPropertyValue);
            if (rowId < 0) {
                InkLog.i(TAG, "Failed to add metadata for [new] element @" + rowIdElement + " [" + elementPropertyValue.toString() + "]");
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Deletes all properties first so that no property row outlives its element; returns the
     * number of element rows removed.
     */
    public int clearEditedElements(InkSpaceDBHelper dbHelper) {
        dbHelper.getDB().delete("element_property", null, null);
        return dbHelper.getDB().delete("element", null, null);
    }

    /**
     * Same order for the base tables; returns the number of base element rows removed.
     */
    public int clearBaseElements(InkSpaceSyncDBHelper dbHelper) {
        dbHelper.getDB().delete("element_property_base", null, null);
        return dbHelper.getDB().delete("element_base", null, null);
    }

    /**
     * Same order for the conflict tables; returns the number of conflict element rows removed.
     */
    public int clearConflictElements(InkSpaceSyncDBHelper dbHelper) {
        dbHelper.getDB().delete("element_property_conflict", null, null);
        return dbHelper.getDB().delete("element_conflict", null, null);
    }

    /**
     * Removes the edit copy whatever its state: deletes the file at its data_path, resets
     * edit_status 0 on the base row, then deletes the properties and the row. Returns the rows
     * deleted, 0 when there was no edit copy, in which case the base reset still runs. The sync
     * helper is fetched with the application context and used without initDB.
     */
    public int deleteEditedElementReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper, int elementId) throws CloudError {
        // First get the file path of element and then delete
        Cursor c = inkSpaceDBHelper.getDB().query("element"
                , new String[]{"data_path"}
                , "local_id = ?"
                , new String[]{String.valueOf(elementId)}
                , null
                , null
                , null);
        // The path is read before the row is deleted, because it cannot be recovered afterwards.
        if (c.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<>();
            // A NULL path is skipped, and an empty list is still passed to deleteFiles.
            if (!c.isNull(0))
                filesToDelete.add(c.getString(0));

            CacheFile.deleteFiles(filesToDelete);
        }

        InkSpaceDBHelper.closeCursor(c);
        c = null;
        // Set the edit status of element as false in base table at first

        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // Resets the flag that copyElementFromBaseToMain set to 1 when it made the edit copy.
        ContentValues resolveValues = new ContentValues();
        resolveValues.put("edit_status", (short)0);
        inkSpaceSyncDBHelper.getDB().update("element_base"
                , resolveValues
                , "local_id = ?"
                , new String[]{String.valueOf(elementId)});

        // Properties first, then the element row, as in the clear methods.
        inkSpaceDBHelper.getDB().delete("element_property", "element_id = ?", new String[]{String.valueOf(elementId)});
        int affectedCount = inkSpaceDBHelper.getDB().delete("element",
                "local_id = ?"
                , new String[]{String.valueOf(elementId)});
        // Any non-positive count is normalised to 0 for the caller.
        if (affectedCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT " + String.format("local_id=%s", elementId) + " is #" + affectedCount);
        } else {
            affectedCount = 0;
            InkLog.i(TAG, "Failed to delete @ element#" + elementId);
        }
        return affectedCount;
    }

    /**
     * Conditional cleanup of the edit copy: the content file is deleted only when
     * file_updated_status is 0, and the rows only when edit_status is 0. Example: an edit row with
     * file_updated_status 1 and edit_status 1 stays intact and 0 is returned; one with 0 and 0
     * loses its file, properties and row and returns 1.
     */
    public int deleteEditedElementReferences(InkSpaceDBHelper inkSpaceDBHelper, int elementId) throws CloudError {
        int affectedCount = 0;
        ElementEntity elementEntity = null;
        // Reads the edit copy through getElementEdited, which uses its own helper rather than
        // inkSpaceDBHelper.
        try {
            elementEntity = getElementEdited(elementId);
        } catch (CloudError cloudError) {
            // Error code 4002 is treated as no edit copy, giving 0; any other error is rethrown.
            if (cloudError.getErrorCode() != 4002) {
                throw cloudError;
            }
        }

        // A null entity skips both cleanup steps, so nothing is deleted.
        if (elementEntity != null
                && elementEntity.getFileUpdatedStatus() == 0) // Means this file is not stored locally in our database. So we can delete this file.
        {
            // First get the file path of element and then delete
            Cursor c = inkSpaceDBHelper.getDB().query("element"
                    , new String[]{"data_path"}
                    , "local_id = ?"
                    , new String[]{String.valueOf(elementId)}
                    , null
                    , null
                    , null);
            if (c.moveToFirst()) {
                ArrayList<String> filesToDelete = new ArrayList<>();
                if (!c.isNull(0))
                    filesToDelete.add(c.getString(0));

                CacheFile.deleteFiles(filesToDelete);
            }

            InkSpaceDBHelper.closeCursor(c);
            c = null;
        }

        // Rows are removed only for unchanged copies; edited copies keep their row and properties.
        if (elementEntity != null
                && elementEntity.getEditStatus() == 0) // Means element is available in base table as well.
        {
            // Set the edit status of element as false in base table at first

            InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ContentValues resolveValues = new ContentValues();
            resolveValues.put("edit_status", (short)0);
            inkSpaceSyncDBHelper.getDB().update("element_base"
                    , resolveValues
                    , "local_id = ?"
                    , new String[]{String.valueOf(elementId)});

            inkSpaceDBHelper.getDB().delete("element_property", "element_id = ?", new String[]{String.valueOf(elementId)});
            affectedCount = inkSpaceDBHelper.getDB().delete("element",
                    "local_id = ?"
                    , new String[]{String.valueOf(elementId)});
        }

        if (affectedCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT " + String.format("local_id=%s", elementId) + " is #" + affectedCount);
        } else {
            affectedCount = 0;
            InkLog.i(TAG, "Failed to delete @ element#" + elementId);
        }
        return affectedCount;
    }

    /**
     * Removes the content file, properties and row of an element from element_base; returns the
     * rows deleted, 0 when absent. initDB is not called, so the helper must already be open.
     */
    public int deleteBaseElementReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int elementId) throws CloudError {
        int affectedCount = 0;

        // First get the file path of element and then delete
        Cursor c = inkSpaceSyncDBHelper.getDB().query("element_base"
                , new String[]{"data_path"}
                , "local_id = ?"
                , new String[]{String.valueOf(elementId)}
                , null
                , null
                , null);
        if (c.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<>();
            if (!c.isNull(0))
                filesToDelete.add(c.getString(0));

            CacheFile.deleteFiles(filesToDelete);
        }

        InkSpaceDBHelper.closeCursor(c);
        c = null;

        // Properties before the row, so none remain for a deleted element.
        inkSpaceSyncDBHelper.getDB().delete("element_property_base", "element_id = ?", new String[]{String.valueOf(elementId)});
        affectedCount = inkSpaceSyncDBHelper.getDB().delete("element_base",
                "local_id = ?"
                , new String[]{String.valueOf(elementId)});

        if (affectedCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT_BASE " + String.format("local_id=%s", elementId) + " is #" + affectedCount);
        } else {
            affectedCount = 0;
            InkLog.i(TAG, "Failed to delete @ element_base#" + elementId);
        }
        return affectedCount;
    }

    /**
     * Removes the content file, properties and row of an element from element_conflict; returns
     * the rows deleted, 0 when absent. resolveConflictOnElement and the conflict copy methods call
     * it.
     */
    public int deleteConflictedElementReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int elementId) throws CloudError {
        int affectedCount = 0;

        // First get the file path of element and then delete
        Cursor c = inkSpaceSyncDBHelper.getDB().query("element_conflict"
                , new String[]{"data_path"}
                , "local_id = ?"
                , new String[]{String.valueOf(elementId)}
                , null
                , null
                , null);
        if (c.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<>();
            if (!c.isNull(0))
                filesToDelete.add(c.getString(0));

            CacheFile.deleteFiles(filesToDelete);
        }

        InkSpaceDBHelper.closeCursor(c);
        c = null;

        // Properties before the row, as in deleteBaseElementReferences.
        inkSpaceSyncDBHelper.getDB().delete("element_property_conflict", "element_id = ?", new String[]{String.valueOf(elementId)});
        affectedCount = inkSpaceSyncDBHelper.getDB().delete("element_conflict",
                "local_id = ?"
                , new String[]{String.valueOf(elementId)});

        if (affectedCount > 0) {
            InkLog.i(TAG, "No.of rows deleted @ ELEMENT_CONFLICT " + String.format("local_id=%s", elementId) + " is #" + affectedCount);
        } else {
            affectedCount = 0;
            InkLog.i(TAG, "Failed to delete @ element_conflict#" + elementId);
        }
        return affectedCount;
    }

    /**
     * Promotes the edit copy named by a sync response's localId into element_base: the row is
     * upserted by local_id, base properties are replaced with those in the response, the edit copy
     * is deleted when it is unchanged, and the server-to-local id mapping is recorded if missing.
     * Base edit_status is 0 only when the edit copy had edit_status 0 and sync_status SYNCED,
     * otherwise 1. Non-CloudError failures become INTERNAL_ERROR.
     */
    public void copyElementFromMainToBaseTable(ParseUploadSyncResponse.ElementEntitySync elementEntitySync, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {
        try {
            // The edit copy must exist; getElementEdited throws ELEMENT_NOT_FOUND otherwise, and
            // that error is rethrown below.
            ElementEntity elementEntity = getElementEdited(elementEntitySync.localId);


            ContentValues elementValues = new ContentValues();
            elementValues.put("local_id", elementEntity.getLocalId());
            elementValues.put("server_id", elementEntity.getServerId());
            elementValues.put("document_id", elementEntity.getDocumentId());
            elementValues.put("page_id", elementEntity.getPageId());
            elementValues.put("parent_type", elementEntity.getParentType().ordinal());
            elementValues.put("version", elementEntity.getVersion());
            elementValues.put("content_type", elementEntity.getContentType().ordinal());
            elementValues.put("data_path", elementEntity.getDataPath());
            // Example: an edit copy with edit_status 0 and sync_status SYNCED gives base
            // edit_status 0; edit_status 1, or any other sync status, gives 1.
            if (elementEntity.getEditStatus() == 0
                    && elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
                elementValues.put("edit_status", (short) 0);
            } else {
                elementValues.put("edit_status", (short) 1);
            }
            elementValues.put("delete_status", elementEntity.getDeleteStatus());
            elementValues.put("sync_status", elementEntity.getSyncStatus());
            elementValues.put("conflict_status", elementEntity.getConflictStatus());
            elementValues.put("upload_status", elementEntity.getUploadStatus());

            elementValues.put("last_sync_date", elementEntity.getLastSyncDate());
            elementValues.put("created_date", elementEntity.getCreatedDate());
            elementValues.put("last_modified_date", elementEntity.getLastModifiedDate());
            elementValues.put("file_size", elementEntity.getFileSize());
            elementValues.put("file_updated_status", elementEntity.getFileUpdatedStatus());
            // local_edit_date is copied only for rows not marked edited; for an edited row an
            // update leaves the base timestamp as it was, and an insert leaves the column at its
            // default.
            if (elementEntity.getEditStatus() != 1) {
                elementValues.put("local_edit_date", elementEntity.getLocalEditDate());
            }

            // Update-then-insert by local_id, as in the conflict copy methods.
            int elementAffectedRows = syncDBHelper.getDB().update("element_base", elementValues
                    , "local_id = ? "
                    , new String[]{String.valueOf(elementEntitySync.localId)});

            if (elementAffectedRows == 1) {
                InkLog.i(TAG, "Successfully updated a base element with values from a main table, pageID#" +
                        "" + elementEntity.getLocalId() + " : of document#" + elementEntity.getDocumentId() + ")");
            } else {
                int id = (int) syncDBHelper.getDB().insert("element_base", "", elementValues);
                if (id > 0) {
                    InkLog.i(TAG, "Successfully inserted a element into base table from main table with values, elementID#" +
                            "" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
                } else {
                    InkLog.e(TAG, "Failed to inserted a element into base table from main table.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // A null map leaves base properties alone; a non-null map, an empty one included,
            // clears them before inserting.
            if (elementEntitySync.properties != null && elementEntitySync.properties.size() >= 0) {
                long deleteCount = syncDBHelper.getDB().delete("element_property_base",
                        "element_id =? ",
                        new String[]{String.valueOf(elementEntitySync.localId)});
                InkLog.i(TAG, "Successfully deleted metadata from element (element_id = " + elementEntitySync.localId + ")" +
                        " deleted Count : " + deleteCount);
                for (String propertyName : elementEntitySync.properties.keySet()) {
                    ContentValues elementPropertyValue = new ContentValues();
                    elementPropertyValue.put("element_id", elementEntitySync.localId);
                    elementPropertyValue.put("property", propertyName);
                    elementPropertyValue.put("value", elementEntitySync.properties.get(propertyName));
                    long rowId = syncDBHelper.getDB().insert("element_property_base", "", elementPropertyValue);
                    if (rowId < 0) {
                        InkLog.i(TAG, "Failed to add metadata for element @" + elementEntitySync.localId + " [" + elementPropertyValue.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }

            // delete unwanted files
            if (elementEntity.getEditStatus() == 0
                    && elementEntity.getSyncStatus() == 2) {
                // Removed through deleteElement when sync_status equals the literal 2 and
                // edit_status is 0; that also deletes the content file and resets base
                // edit_status.
                elementDao.deleteElement(elementEntity.getLocalId());
            }


            // Manage map
            int rowId = elementDao.getUniqueElementId(syncDBHelper, elementEntitySync.serverId);
            // The mapping row is added only when getUniqueElementId reports -1, so repeated calls
            // for the same server id insert it once.
            if (rowId == -1) {
                ContentValues values = new ContentValues();
                values.put("id", elementEntity.getLocalId());
                values.put("server_id", elementEntitySync.serverId);
                values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                elementDao.insertUniqueElementId(syncDBHelper, values);
            }

        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Moves a base element into element_conflict: its page is copied into the page conflict table
     * first, then the row, with edit_status recomputed as in copyElementFromMainToBaseTable, and
     * its properties are inserted into the conflict tables, and the base copy is removed through
     * deleteBaseElementReferences. A CloudError with code 4002, such as from a missing base row,
     * is swallowed, so an element without a base copy is skipped without error.
     */
    public void moveElementFromBaseToConflictTable(InkSpaceSyncDBHelper syncDBHelper, int elementId) throws CloudError {
        try {

            // Throws when the base row is missing, which the catch below absorbs.
            ElementEntity elementEntity = getBaseElement(elementId, syncDBHelper);

            PageDao pageDao = PageDao.getInstance(context);
            // Page first, so the conflict element has a conflict page to belong to; false becomes
            // INTERNAL_ERROR.
            if (!pageDao.copyPageFromBaseToConflictTable(syncDBHelper, elementEntity.getPageId())) {
                throw CloudError.INTERNAL_ERROR;
            }

            ContentValues elementValues = new ContentValues();
            elementValues.put("local_id", elementEntity.getLocalId());
            elementValues.put("server_id", elementEntity.getServerId());
            elementValues.put("document_id", elementEntity.getDocumentId());
            elementValues.put("page_id", elementEntity.getPageId());
            elementValues.put("parent_type", elementEntity.getParentType().ordinal());
            elementValues.put("version", elementEntity.getVersion());
            elementValues.put("content_type", elementEntity.getContentType().ordinal());
            elementValues.put("data_path", elementEntity.getDataPath());
            // Same edit_status rule as copyElementFromMainToBaseTable: 0 only for an unchanged,
            // SYNCED row.
            if (elementEntity.getEditStatus() == 0
                    && elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
                elementValues.put("edit_status", (short) 0);
            } else {
                elementValues.put("edit_status", (short) 1);
            }
            elementValues.put("delete_status", elementEntity.getDeleteStatus());
            elementValues.put("sync_status", elementEntity.getSyncStatus());
            elementValues.put("conflict_status", elementEntity.getConflictStatus());
            elementValues.put("upload_status", elementEntity.getUploadStatus());

            elementValues.put("last_sync_date", elementEntity.getLastSyncDate());
            elementValues.put("created_date", elementEntity.getCreatedDate());
            elementValues.put("last_modified_date", elementEntity.getLastModifiedDate());
            elementValues.put("file_size", elementEntity.getFileSize());

            elementValues.put("file_updated_status", elementEntity.getFileUpdatedStatus());
            elementValues.put("local_edit_date", elementEntity.getLocalEditDate());

            // A plain insert: an existing conflict row with the same local_id is not updated here.
            int id = (int) syncDBHelper.getDB().insert("element_conflict", "", elementValues);
            if (id > 0) {
                InkLog.i(TAG, "Successfully inserted a element into base table from main table with values, elementID#" +
                        "" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
            } else {
                InkLog.e(TAG, "Failed to inserted a element into base table from main table.");
                throw CloudError.INTERNAL_ERROR;
            }

            // Properties are read before deleteBaseElementReferences removes them below.
            List<MetaDataEntity> metaDataListBase = getMetaDataListBase(elementId, syncDBHelper);

            if (metaDataListBase != null && metaDataListBase.size() >= 0) {
                for (MetaDataEntity metaDataEntity : metaDataListBase) {
                    ContentValues elementPropertyValue = new ContentValues();
                    elementPropertyValue.put("element_id", elementId);
                    elementPropertyValue.put("property", metaDataEntity.getProperty());
                    elementPropertyValue.put("value", metaDataEntity.getValue());
                    long rowId = syncDBHelper.getDB().insert("element_property_conflict", "", elementPropertyValue);
                    if (rowId < 0) {
                        InkLog.i(TAG, "Failed to add metadata for element @" + elementId + " [" + elementPropertyValue.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }

            // Runs last, after the row and properties have been copied into the conflict tables.
            deleteBaseElementReferences(syncDBHelper, elementId);
        } catch (CloudError cloudError) {
            // Only error code 4002 is absorbed; other CloudErrors propagate.
            if (cloudError.getErrorCode() != 4002) {
                throw cloudError;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Makes the conflict copy the new base copy without touching page or document state or the
     * edit table. A conflict copy marked deleted removes both the conflict and base copies.
     * Otherwise its values are upserted into element_base with local_edit_date now, base
     * properties are replaced by the conflict properties, and the conflict copy is deleted. When
     * no conflict row exists, getConflictedElement returns the base row, which is then written
     * back onto itself.
     */
    public void copyElementFromConflictToBaseTable(InkSpaceSyncDBHelper syncDBHelper, int elementId) throws CloudError {

        ElementEntity conflictedEntity;
        // Falls back to element_base when there is no conflict row, and throws ELEMENT_NOT_FOUND
        // when both are absent.
        conflictedEntity = getConflictedElement(syncDBHelper, elementId);
        // A deleted conflict copy means the element is removed from both sync tables.
        if (conflictedEntity.getDeleteStatus() == 1) {
            // now delete from conflict table.

            int affectedRows = deleteConflictedElementReferences(syncDBHelper, conflictedEntity.getLocalId());
            // Logged only; the base deletion below runs regardless of this count.
            InkLog.i(TAG, "Deleted #" + affectedRows + " records from ELEMENT_CONFLICTED table.");

            // now delete from base table
            affectedRows = deleteBaseElementReferences(syncDBHelper, conflictedEntity.getLocalId());
            InkLog.i(TAG, "Deleted #" + affectedRows + " records from ELEMENT_BASE table.");
        } else {
            // insert into base table from conflictedEntity
            ContentValues values = new ContentValues();
            // Every column is taken from the conflict copy except local_edit_date.
            values.put("local_id", conflictedEntity.getLocalId());
            values.put("server_id", conflictedEntity.getServerId());
            values.put("document_id", conflictedEntity.getDocumentId());
            values.put("page_id", conflictedEntity.getPageId());
            values.put("parent_type", conflictedEntity.getParentType().ordinal());
            values.put("version", conflictedEntity.getVersion());
            values.put("content_type", conflictedEntity.getContentType().ordinal());
            values.put("data_path", conflictedEntity.getDataPath());


            values.put("edit_status", conflictedEntity.getEditStatus());
            values.put("delete_status", conflictedEntity.getDeleteStatus());
            values.put("sync_status", conflictedEntity.getSyncStatus());
            values.put("conflict_status", conflictedEntity.getConflictStatus());
            values.put("upload_status", conflictedEntity.getUploadStatus());

            values.put("last_sync_date", conflictedEntity.getLastSyncDate());
            values.put("created_date", conflictedEntity.getCreatedDate());
            values.put("last_modified_date", conflictedEntity.getLastModifiedDate());
            values.put("file_size", conflictedEntity.getFileSize());


            values.put("file_updated_status", conflictedEntity.getFileUpdatedStatus());
            // Stamped now, as in manageConflictWithServerVersion, so the base copy is newer than
            // earlier edit rows in getElement.
            values.put("local_edit_date", System.currentTimeMillis());

            // Update-then-insert by local_id.
            int affectedRows = syncDBHelper.getDB().update("element_base", values
                    , "local_id = ? "
                    , new String[]{String.valueOf(conflictedEntity.getLocalId())});

            if (affectedRows == 1) {
                InkLog.i(TAG, "Successfully updated a base element with values from a conflict table (doc#" + conflictedEntity.getDocumentId() + " : page#" + conflictedEntity.getLocalId() + ")");
            } else {
                int id = (int) syncDBHelper.getDB().insert("element_base", "", values);
                if (id > 0) {
                    InkLog.i(TAG, "Successfully inserted a base element with values from a conflict table (doc#" + conflictedEntity.getDocumentId() + " : page#" + conflictedEntity.getLocalId() + ")");
                } else {
                    InkLog.e(TAG, "Failed to  inserted a element into base table from conflict table.");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Read before the base properties are cleared and before the conflict copy is deleted
            // at the end.
            List<MetaDataEntity> conflictedMetaDataList = getMetaDataListConflicted(syncDBHelper, conflictedEntity.getLocalId());

            {
                long deleteCount = syncDBHelper.getDB().delete("element_property_base",
                        "element_id =? ",
                        new String[]{String.valueOf(conflictedEntity.getLocalId())});
                InkLog.i(TAG, "Successfully deleted metadata from element page (element_id = " + conflictedEntity.getLocalId() + ")" +
                        " deleted Count : " + deleteCount
                );
            }
            // Set the new metadata into base element
            for (MetaDataEntity metaDataEntity : conflictedMetaDataList) {
                ContentValues docPropertyValue = new ContentValues();
                docPropertyValue.put("element_id", conflictedEntity.getLocalId());
                docPropertyValue.put("property", metaDataEntity.getProperty());
                docPropertyValue.put("value", metaDataEntity.getValue());
                long id = syncDBHelper.getDB().insert("element_property_base", "", docPropertyValue);
                if (id < 0) {
                    InkLog.i(TAG, "Failed to add metadata for base element @" + conflictedEntity.getLocalId() + " [" + docPropertyValue.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            }

            // Runs last because it removes the conflict properties copied just above.
            deleteConflictedElementReferences(syncDBHelper, conflictedEntity.getLocalId());
        }
    }

    /**
     * Convenience overload that unwraps the helper's database.
     */
    public void insertUniqueElementId(InkSpaceSyncDBHelper syncDBHelper, ContentValues values) throws CloudError {
        insertUniqueElementId(syncDBHelper.getDB(), values);
    }

    /**
     * Records a server-to-local id mapping in element_ids; callers put id, server_id and user_id
     * into values. A failed insert returns -1 and is raised as INTERNAL_ERROR.
     */
    public void insertUniqueElementId(SQLiteDatabase syncDB, ContentValues values) throws CloudError {
        long id = syncDB.insert("element_ids", "", values);
        if (id <= 0) {
            InkLog.e(TAG, "Failed to insert element id to Table.ELEMENT_IDS");
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Looks up the local id mapped to a server id in element_ids; -1 when no mapping exists.
     */
    public int getUniqueElementId(InkSpaceSyncDBHelper syncDBHelper, long serverId) throws CloudError {
        int uniqueId = -1;
        // serverId is a long, so the concatenated text holds only digits and an optional sign.
        String query = "select id from element_ids where server_id = " + serverId;
        Cursor c = syncDBHelper.getDB().rawQuery(query, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            uniqueId = c.getInt(0);
        }
        syncDBHelper.closeCursor(c);
        return uniqueId;
    }

    /**
     * Collects the elements of one page from element_base and element_conflict; here the base copy
     * wins, and conflict rows are added only for local ids base lacks, the reverse of
     * getConflictedElementList. pageId is always applied, so -1 matches only rows whose page_id is
     * -1, and deleted rows are included.
     */
    public ArrayList<ElementEntity> getAllSyncedElements(int documentId, int pageId, SQLiteDatabase syncDB) throws CloudError {
        LinkedHashMap<Integer, ElementEntity> elementMap = new LinkedHashMap<>();

        String baseSql = "select * from element_base";
        String conflictSql = "select * from element_conflict";
        String document_id_condition = " where document_id = " + documentId;
        String page_id_condition = " and page_id = " + pageId;
        // Works on a raw SQLiteDatabase and closes its cursors directly instead of through the
        // helpers.
        Cursor syncElementCursor = syncDB.rawQuery(baseSql
                + document_id_condition
                + page_id_condition
                , null);
        if (syncElementCursor.moveToFirst()) {
            do {
                ElementEntity elementEntity = new ElementEntity(syncElementCursor);
                elementMap.put(elementEntity.getLocalId(), elementEntity);
            } while (syncElementCursor.moveToNext());
        }
        syncElementCursor.close();

        Cursor conflictedElementCursor = syncDB.rawQuery(conflictSql
                + document_id_condition
                + page_id_condition
                , null);

        if (conflictedElementCursor.moveToFirst()) {
            do {
                ElementEntity elementEntity = new ElementEntity(conflictedElementCursor);
                // Keeps the base entity when both tables have the same local_id.
                if (!elementMap.containsKey(elementEntity.getLocalId())) {
                    elementMap.put(elementEntity.getLocalId(), elementEntity);
                }
            } while (conflictedElementCursor.moveToNext());
        }
        conflictedElementCursor.close();

        return new ArrayList<ElementEntity>(elementMap.values());
    }

    /**
     * Registers an element_ids mapping for every synced element of the page. The first failed
     * insert throws INTERNAL_ERROR and stops the loop, while mappings already inserted stay.
     */
    public void copyElementIds(int documentId, int pageId, SQLiteDatabase syncDB) throws CloudError {
        ArrayList<ElementEntity> elementEntities = getAllSyncedElements(documentId, pageId, syncDB);
        for (ElementEntity elementEntity : elementEntities) {
            ContentValues values = new ContentValues();
            values.put("id", elementEntity.getLocalId());
            values.put("server_id", elementEntity.getServerId());
            // The user id is looked up through UserDao once per element rather than once per call.
            values.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());

            insertUniqueElementId(syncDB, values);
        }

    }
}
