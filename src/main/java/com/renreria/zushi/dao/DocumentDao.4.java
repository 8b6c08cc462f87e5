package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.Utilities;
import java.util.ArrayList;
import java.util.List;

/*
 * Document data access: reading metadata from the main, base and conflicted tables,
 * updating document rows, and reading or saving document content and preview images.
 */
public class DocumentDao {

    /**
     * This field is reassigned by most methods on each call, so it always holds the last helper
     * fetched.
     */
    private InkSpaceDBHelper dbHelper = null;

    private Context context;

    /**
     * Returns every property row for docId from the document table. The list is empty, never null,
     * when there are none.
     */
    public List<MetaDataEntity> getMetaDataList(int docId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String SELECT_Query = "SELECT * FROM document_property WHERE document_id = ?";
        String[] paramArray = new String[]{String.valueOf(docId)};
        Cursor cursor = dbHelper.getDB().rawQuery(SELECT_Query, paramArray);

        List<MetaDataEntity> result = new ArrayList<MetaDataEntity>();
        if (cursor.moveToFirst()) {
            do {
                result.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }

        InkSpaceDBHelper.closeCursor(cursor);

        return result;
    }

    /**
     * Opens the sync database from the CloudInkSpace context rather than this DAO's context before
     * delegating.
     */
    public List<MetaDataEntity> getMetaDataListBase(int docId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbSyncHelper.initDB())
            throw CloudError.INTERNAL_ERROR;
        return getMetaDataListBase(docId, dbSyncHelper);
    }

    public List<MetaDataEntity> getMetaDataListBase(int docId, InkSpaceSyncDBHelper dbSyncHelper) throws CloudError {
        if (!dbSyncHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String SELECT_Query = "SELECT * FROM document_property_base WHERE document_id = ?";
        String[] paramArray = new String[]{String.valueOf(docId)};
        Cursor cursor = dbSyncHelper.getDB().rawQuery(SELECT_Query, paramArray);

        List<MetaDataEntity> result = new ArrayList<MetaDataEntity>();
        if (cursor.moveToFirst()) {
            do {
                result.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }

        dbSyncHelper.closeCursor(cursor);

        return result;
    }

    public List<MetaDataEntity> getMetaDataListConflicted(int docId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbSyncHelper.initDB())
            throw CloudError.INTERNAL_ERROR;
        return getMetaDataListConflicted(dbSyncHelper, docId);
    }

    /**
     * This overload does not call initDB, so the caller must pass a helper that is already
     * initialised. An empty list means no conflicted properties for docId.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(InkSpaceSyncDBHelper dbSyncHelper, int docId) throws CloudError {
        String SELECT_Query = "SELECT * FROM document_property_conflict WHERE document_id = ?";
        String[] paramArray = new String[]{String.valueOf(docId)};
        Cursor cursor = dbSyncHelper.getDB().rawQuery(SELECT_Query, paramArray);

        List<MetaDataEntity> result = new ArrayList<MetaDataEntity>();
        if (cursor.moveToFirst()) {
            do {
                result.add(new MetaDataEntity(cursor));
            } while (cursor.moveToNext());
        }
        dbSyncHelper.closeCursor(cursor);

        return result;
    }

    /**
     * The uuid is matched against the property column. Returns null, and only logs, when no row
     * matches.
     */
    public MetaDataEntity getMetaData(int docId, String uuid) throws CloudError {
        MetaDataEntity result = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String SELECT_Query = "SELECT * FROM document_property WHERE document_id = ? AND property = ?";
        String[] paramArray = new String[]{String.valueOf(docId), uuid};
        Cursor cursor = dbHelper.getDB().rawQuery(SELECT_Query, paramArray);

        if (cursor.moveToFirst()) {
            result = new MetaDataEntity(cursor);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Edit Document -No MetaData Found !");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return result;

    }

    /**
     * Returns null when document_property_base has no matching row.
     */
    public MetaDataEntity getBaseMetaData(int docId, String uuid) throws CloudError {
        MetaDataEntity result = null;

        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String SELECT_Query = "SELECT * FROM document_property_base WHERE document_id = ? AND property = ?";
        String[] paramArray = new String[]{String.valueOf(docId), uuid};
        Cursor cursor = dbSyncHelper.getDB().rawQuery(SELECT_Query, paramArray);

        if (cursor.moveToFirst())
            result = new MetaDataEntity(cursor);
        else
            InkLog.e("InkSpace-DocumentDao", "Base Document -No MetaData Found !");

        dbSyncHelper.closeCursor(cursor);

        return result;
    }

    /**
     * Returns the conflicted property if one exists; otherwise it returns the base table's row for
     * the same document_id and property. Returns null when neither table has a match.
     */
    public MetaDataEntity getConflictedMetaData(int docId, String uuid) throws CloudError {
        MetaDataEntity result = null;

        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String SELECT_Query = "SELECT * FROM document_property_conflict WHERE document_id = ? AND property = ?";
        String[] paramArray = new String[]{String.valueOf(docId), uuid};
        Cursor cursor = dbSyncHelper.getDB().rawQuery(SELECT_Query, paramArray);

        if (cursor.moveToFirst()) {
            result = new MetaDataEntity(cursor);
            dbSyncHelper.closeCursor(cursor);
        } else {
            // No conflicted property: fall back to the base table
            InkLog.e("InkSpace-DocumentDao", "Conflicted DOCUMENT -No MetaData Found !");
            SELECT_Query = "SELECT * FROM document_property_base WHERE document_id = ? AND property = ?";
            cursor = dbSyncHelper.getDB().rawQuery(SELECT_Query, paramArray);

            if (cursor.moveToFirst()) {
                result = new MetaDataEntity(cursor);
                dbSyncHelper.closeCursor(cursor);
            } else {
                InkLog.e("InkSpace-DocumentDao", "Base DOCUMENT -No MetaData Found !");
            }
            InkSpaceDBHelper.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Renames only the copy in the document table and marks it edited with edit_status 1 and the
     * current local_edit_date. document_base is left untouched.
     */
    public int updateDocumentName(String userId, int documentId, String name) throws CloudError {
        // The update below targets the document table and throws DOCUMENT_NOT_FOUND when no row
        // matches local_id, so this step runs first. A false result aborts with INTERNAL_ERROR
        // before any column is written.
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        // A running sync keeps SYNCING so this edit does not overwrite it; every other status,
        // including a synced one, becomes NOT_SYNCED.
        syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("edit_status", 1);
        values.put("sync_status", syncStatus.ordinal());
        values.put("local_edit_date", System.currentTimeMillis());

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB())
            throw CloudError.INTERNAL_ERROR;
        return updateDocument(dbHelper, documentId, values);
    }

    /**
     * Marks the row edited in the same way as a rename, but changes only preview_image_status.
     */
    public int updatePreviewImageStatus(int documentId, int previewImageStatus) throws CloudError {
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

        ContentValues values = new ContentValues();
        values.put("preview_image_status", previewImageStatus);
        values.put("edit_status", 1);
        values.put("sync_status", syncStatus.ordinal());
        values.put("local_edit_date", System.currentTimeMillis());

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB())
            throw CloudError.INTERNAL_ERROR;
        return updateDocument(dbHelper, documentId, values);
    }

    /**
     * Throws DOCUMENT_NOT_FOUND when no row has this local_id, so callers never get 0 back.
     * Synchronized on this DAO instance only, which serialises writes made through the same
     * object.
     */
    public synchronized int updateDocument(InkSpaceDBHelper dbHelper, int localDocId, ContentValues values) throws CloudError {
        int affectedRows = dbHelper.getDB().update("document", values, "local_id =?",
                new String[]{String.valueOf(localDocId)});
        InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + localDocId + " = " + affectedRows + " Values : [" + values.toString() + "]");
        if (affectedRows == 0)
            throw CloudError.DOCUMENT_NOT_FOUND;

        return affectedRows;
    }

    /**
     * Unlike updateDocument, a result of 0 rows is returned rather than thrown. Any exception from
     * the update is logged and rethrown as INTERNAL_ERROR.
     */
    public int updateBaseDocument(int localDocId, ContentValues values, InkSpaceSyncDBHelper dbSyncHelper) throws CloudError {
        try {
            int affectedRows = dbSyncHelper.getDB().update("document_base", values, "local_id =?",
                    new String[]{String.valueOf(localDocId)});
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document_base#" + localDocId + " = " + affectedRows + " Values : [" + values.toString() + "]");
            return affectedRows;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }

    }

    /**
     * Looks in the document table first and falls back to document_base only when no row is found
     * there. Throws DOCUMENT_NOT_FOUND when neither table has the row, and INTERNAL_ERROR when
     * either database fails to open.
     */
    public InkSpaceFileManager.SyncStatus getDocumentSyncStatus(int documentId) throws CloudError {

        Cursor syncCursor = null;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // documentId is an int, so concatenating it cannot inject SQL text.
        String selectQuery = "select sync_status from document where local_id = " + documentId;
        syncCursor = dbHelper.getDB().rawQuery(selectQuery, null);

        if (syncCursor.moveToFirst()) {
            // The stored integer is used as an index into SyncStatus.values(), the same ordinal
            // that the update methods write. Reordering or inserting enum constants therefore
            // changes the meaning of rows already on disk, and a value outside the range throws
            // ArrayIndexOutOfBoundsException.
            InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[syncCursor.getInt(0)];
            InkSpaceDBHelper.closeCursor(syncCursor);
            return syncStatus;
        }

        // Not edited locally: read the status from the base table
        InkSpaceDBHelper.closeCursor(syncCursor);
        InkLog.w("InkSpace-DocumentDao", "Edit Document Not Found");
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        selectQuery = "select sync_status from document_base where local_id = " + documentId;
        syncCursor = dbSyncHelper.getDB().rawQuery(selectQuery, null);

        if (syncCursor.moveToFirst()) {
            InkSpaceFileManager.SyncStatus syncStatus = InkSpaceFileManager.SyncStatus.values()[syncCursor.getInt(0)];
            dbSyncHelper.closeCursor(syncCursor);
            return syncStatus;
        }

        InkLog.d("InkSpace-DocumentDao", "Base Document Not Found");
        dbSyncHelper.closeCursor(syncCursor);
        throw CloudError.DOCUMENT_NOT_FOUND;
    }

    /**
     * A pass-through to updateDocument, so the same DOCUMENT_NOT_FOUND rule applies on zero rows.
     */
    public int updateDocumentEditStatusWithValues(InkSpaceDBHelper dbHelper, int documentId, ContentValues values)
            throws CloudError {
        return updateDocument(dbHelper, documentId, values);
    }

    /**
     * Writes the content to storage first, then records its path, size and the edit flags on the
     * document row. The path is returned only if the row update succeeds.
     */
    public synchronized String saveData(byte[] data, int documentId) throws CloudError {
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;
        CacheFile cacheFile = Utilities.saveDataToStorageSpace(data, false, documentId, true);
        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

        ContentValues values = new ContentValues();
        values.put("file_path", cacheFile.getFilePath());
        // The file size is stored as a long because content can exceed the int range.
        values.put("file_size", Long.valueOf(cacheFile.getFileSize()));
        values.put("file_updated_status", (short) 1);
        values.put("edit_status", (short) 1);
        values.put("sync_status", syncStatus.ordinal());
        values.put("local_edit_date", System.currentTimeMillis());

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB())
            throw CloudError.INTERNAL_ERROR;
        updateDocument(dbHelper, documentId, values);

        return cacheFile.getFilePath();
    }

    /**
     * Follows the same sequence as saveData, but preview_image_status is set to 1 and the file
     * goes through the preview-image path keyed by isNote.
     */
    public synchronized String savePreviewImage(byte[] data, boolean isNote, int documentId) throws Exception {
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        CacheFile cacheFile = Utilities.savePreviewImage(data, isNote, documentId);
        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        // The same rule applies as in the other edit paths: SYNCING is kept, and anything else
        // becomes NOT_SYNCED.
        syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? InkSpaceFileManager.SyncStatus.SYNCING
                : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

        ContentValues values = new ContentValues();
        values.put("preview_image_path", cacheFile.getFilePath());
        values.put("preview_image_status", 1);
        values.put("edit_status", 1);
        values.put("sync_status", syncStatus.ordinal());
        values.put("local_edit_date", System.currentTimeMillis());

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB())
            throw CloudError.INTERNAL_ERROR;

        updateDocument(dbHelper, documentId, values);

        return cacheFile.getFilePath();
    }

    public byte[] fetchData(String filePath, boolean canDeleteAfterRead) {
        return Utilities.fetchDataFromStorageSpace(filePath, canDeleteAfterRead);
    }

    /**
     * Returns the server_id from document_base, or 0 when no row exists for localId. Callers must
     * read 0 as "no server id yet", not as a valid id.
     */
    public int getServerId(int localId) throws CloudError {

        int serverId = 0;
        Cursor syncCursor = null;

        InkSpaceSyncDBHelper syndDbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syndDbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String selectQuery = "select server_id from document_base where local_id = " + localId;
        syncCursor = syndDbHelper.getDB().rawQuery(selectQuery, null);

        if (syncCursor != null && syncCursor.getCount() > 0) {
            syncCursor.moveToFirst();
            serverId = syncCursor.getInt(0);
            syndDbHelper.closeCursor(syncCursor);

        } else {
            syndDbHelper.closeCursor(syncCursor);
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Document not synced !!!");

        }
        return serverId;
    }

    /**
     * Reads only the document table. A document that exists only in document_base raises
     * DOCUMENT_NOT_FOUND here; use getBaseDocumentName for that case.
     */
    public String getEditedDocumentName(int localDocId) throws CloudError {
        String name = "";

        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String query = "SELECT name FROM document WHERE local_id = ?";
        Cursor cursor = dbHelper.getDB().rawQuery(query, new String[]{String.valueOf(localDocId)});
        if (cursor != null && cursor.moveToFirst())
            name = cursor.getString(0);
        else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return name;
    }

    /**
     * Reads only document_base and throws DOCUMENT_NOT_FOUND when no row matches.
     */
    public String getBaseDocumentName(int localDocId) throws CloudError {
        String name = "";

        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbSyncHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String query = "SELECT name FROM document_base WHERE local_id = ?";
        Cursor cursor = dbSyncHelper.getDB().rawQuery(query, new String[]{String.valueOf(localDocId)});
        if (cursor != null && cursor.moveToFirst())
            name = cursor.getString(0);
        else {
            dbSyncHelper.closeCursor(cursor);
            InkLog.d("InkSpace-DocumentDao", "Base Document Not Found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }
        dbSyncHelper.closeCursor(cursor);

        return name;
    }

    /**
     * A missing row is reported as INTERNAL_ERROR, not DOCUMENT_NOT_FOUND, so callers cannot tell
     * the two cases apart by error code.
     */
    public String getFilePath(int localId) throws CloudError {

        Cursor syncCursor = null;
        this.dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String selectQuery = "select file_path from document where local_id = " + localId;
        syncCursor = dbHelper.getDB().rawQuery(selectQuery, null);

        if (syncCursor != null && syncCursor.getCount() > 0) {
            syncCursor.moveToFirst();
            String filePath = syncCursor.getString(0);
            InkSpaceDBHelper.closeCursor(syncCursor);
            return filePath;
        }
        InkSpaceDBHelper.closeCursor(syncCursor);
        InkLog.d("InkSpace-DocumentDao", "InkSpace - A database error occured");
        throw CloudError.INTERNAL_ERROR;
    }
}
