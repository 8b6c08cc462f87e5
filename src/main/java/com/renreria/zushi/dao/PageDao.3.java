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

/**
 * Reads and edits page metadata. Local edits live in page_property in the main database. Base and
 * conflict copies live in page_property_base and page_property_conflict, reached through the sync
 * database helper.
 */
public class PageDao {
    private Context context;
    private InkSpaceDBHelper dbHelper;

    public List<MetaDataEntity> getMetaDataListBase(int pageId) throws CloudError{
        InkSpaceSyncDBHelper dbHelper= InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!dbHelper.initDB()){
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListBase(pageId, dbHelper);
    }

    /**
     * Selects every base property row of the page. Returns an empty list, not null, when the page
     * has none.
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

    /**
     * Uses the CloudInkSpace context, and initializes the sync database before handing off to the
     * overload.
     */
    public List<MetaDataEntity> getMetaDataListConflicted(int pageId) throws CloudError{
        InkSpaceSyncDBHelper dbHelper= InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if(!dbHelper.initDB()){
            throw CloudError.INTERNAL_ERROR;
        }
        return getMetaDataListConflicted(dbHelper, pageId);
    }

    /**
     * Does not call initDB itself, so the helper passed in must already be initialized. Returns an
     * empty list when no conflict rows exist.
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
     * Local rows take priority. The base table is read only when page_property has no row at all
     * for the page, so the two sources are never mixed in one result.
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
     * Sets one property as an update-or-insert. The property row and the page and document edit
     * flags are committed together, or not at all.
     */
    public void addMetaData(int docId,int pageId,String key,String value) throws CloudError{
        if(!copyPageFromBaseToMain(docId, pageId)){
            throw CloudError.INTERNAL_ERROR;
        }
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            // Read before the transaction starts. An exception here leaves no transaction open,
            // and the finally block accounts for that.
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            // SYNCING is kept as it is. Every other status becomes NOT_SYNCED, so the page is
            // flagged as having unsynced local changes.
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
            // Zero updated rows means the key is not present yet, and control falls through to the
            // insert below.
            int updatedRows =dbHelper.getDB().update("page_property", metaDataValues, whereCondition, whereArgs);
            if(updatedRows > 0){
                //Update Edit Status to Page Table.
                ContentValues pageValues = new ContentValues();
                pageValues.put("sync_status",pageSyncStatus.ordinal());
                pageValues.put("page_property_edit_status",1);
                pageValues.put("local_property_edit_date",System.currentTimeMillis());
                int updatedPageRows = updatePageEditStatusWithValues(dbHelper, docId, pageId, pageValues);
                // The count tested here is the one returned by the document update in
                // updatePageEditStatusWithValues, not the page update.
                if ( updatedPageRows <= 0) {
                    InkLog.i("InkSpace-PageDao", "Failed to add metadata for page @" + pageId + " [" + metaDataValues.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }else {
                    InkLog.i("InkSpace-PageDao", "Successfully updated metadata for page @" + pageId + " [" + metaDataValues.toString() + "]");
                    // Marked successful only after the edit flags were written. Any throw before
                    // this point makes endTransaction roll back the property change as well.
                    dbHelper.getDB().setTransactionSuccessful();
                    return;
                }

            }

            // insert returns -1 on failure, which the check below treats as an error.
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
            // Only CloudError leaves this method. Any other exception, including an out-of-range
            // sync status index, becomes INTERNAL_ERROR.
            if(e instanceof CloudError){
                throw (CloudError)e;
            }else{
                throw CloudError.INTERNAL_ERROR;
            }
        }finally {
            // endTransaction is called only when a transaction is open. A throw before
            // beginTransactionNonExclusive would otherwise turn into an IllegalStateException
            // here.
            if(dbHelper.getDB().inTransaction()){
                dbHelper.getDB().endTransaction();
            }
        }

    }

    /**
     * Removes one property. The method returns normally only when a row was deleted and the edit
     * flags were written. Deleting a key the page does not have ends in INTERNAL_ERROR, with
     * nothing committed.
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
            // No rows deleted: the transaction is left unmarked, and the method throws after the
            // finally block.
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
        // Reached whenever the success path above did not return. The log text is the same as for
        // a connection failure.
        InkLog.e("InkSpace-PageDao", "Failed to initiate database connection.");
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Returns null when the base table has no such property.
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
     * Returns null when the page has no such local property.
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
     * Falls back from the conflict copy to the base copy. Unlike the two getters above, it throws
     * INTERNAL_ERROR when neither table has the property.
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
     * Looks up the page first in the main database, then in page_base in the sync database. Throws
     * when the page is in neither.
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
            // The status is stored as the enum ordinal, so reordering SyncStatus changes the
            // meaning of stored rows. A stored value outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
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
     * Saves the preview image, then records its path and the edit flags on the page. Returns the
     * saved file path.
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
            // The image is written to storage before the database transaction opens. A later
            // rollback does not go through this file write.
            CacheFile cacheFile = Utilities.savePreviewImage(imageData, isCanvasDocument, pageId);
            InkSpaceFileManager.SyncStatus pageSyncStatus = getPageSyncStatus(pageId);
            if(pageSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING){
                pageSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
            }
            // Opened after getPageSyncStatus, which reassigns the dbHelper field, so the
            // transaction runs on the helper that lookup left in place.
            dbHelper.getDB().beginTransactionNonExclusive();
            //Update Edit Status to Page Table.
            ContentValues pageValues = new ContentValues();
            pageValues.put("preview_image_path",cacheFile.getFilePath());
            pageValues.put("edit_status",1);
            pageValues.put("sync_status",pageSyncStatus.ordinal());
            pageValues.put("local_edit_date",System.currentTimeMillis());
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
     * Writes the page row first, then flags the parent document. Callers open the transaction on
     * the same helper before calling, so both updates share its commit or rollback.
     */
    public int updatePageEditStatusWithValues(InkSpaceDBHelper dbHelper, int docId, int pageId, ContentValues values) throws Exception{
        //The edit status is propagated to the parent document.
        int editStatus;
        // Priority order is edit_status, then page_property_edit_status, then
        // page_child_edit_status. For example, savePreviewImage passes edit_status = 1, so the
        // document gets document_child_edit_status = 1.
        if(values.containsKey("edit_status")){
            editStatus = values.getAsInteger("edit_status");
        }else if(values.containsKey("page_property_edit_status")){
            editStatus = values.getAsInteger("page_property_edit_status");
        }else if(values.containsKey("page_child_edit_status")){
            editStatus = values.getAsInteger("page_child_edit_status");
        }else{
            // Values carrying none of the three keys are rejected before anything is written.
            InkLog.e("InkSpace-PageDao", "Edit Status Not Found");
            throw CloudError.INTERNAL_ERROR;
        }
        DocumentDao documentDao = DocumentDao.getInstance(context);
        InkSpaceFileManager.SyncStatus docSyncStatus = documentDao.getDocumentSyncStatus(docId);
        // Follows the same rule as for pages: a document in SYNCING stays SYNCING, and anything
        // else becomes NOT_SYNCED.
        if(docSyncStatus != InkSpaceFileManager.SyncStatus.SYNCING){
            docSyncStatus = InkSpaceFileManager.SyncStatus.NOT_SYNCED;
        }
        updatePage(dbHelper, values, pageId);
        ContentValues docValues = new ContentValues();
        docValues.put("sync_status",docSyncStatus.ordinal());
        docValues.put("document_child_edit_status",editStatus);
        docValues.put("local_child_edit_date",System.currentTimeMillis());
        // The result is the document update's row count. The page update's count is not returned.
        return documentDao.updateDocumentEditStatusWithValues(dbHelper, docId, docValues);
    }

}
