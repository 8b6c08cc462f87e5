package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.ParseDownloadSyncResponse;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton data access for documents. createDocument works on the shared InkSpaceDBHelper, while
 * the sync methods work only on the InkSpaceSyncDBHelper their caller passes in.
 */
public class DocumentDao {

    private static final String TAG = "InkSpace-DocumentDao";

    private static DocumentDao documentDao;
    private Context context;

    private InkSpaceDBHelper dbHelper;

    private DocumentDao(Context context) {
        this.context =context;
    }

    /**
     * Get an instance of DocumentDao.
     *
     * @param context
     *
     * @return an instance of DocumentDao
     */
    public static DocumentDao getInstance(Context context) {
        // The context from the first call is kept; contexts passed to later calls are ignored.
        if(documentDao == null) {
            documentDao = new DocumentDao(context);
        }
        return documentDao;
    }




    /**
     * Creates a new Zushi document in the database.
     *
     * @param contentValues An object of ContentValues Key/value pairs to be inserted in the
     *                      'document' table.
     * @return The created {@link DocumentEntity} object.
     */
    public DocumentEntity createDocument(ContentValues contentValues) throws CloudError {

        boolean isCanvasDocument;
        Integer documentType = contentValues.getAsInteger("document_type");
        // A missing document_type key yields null and is rejected along with anything outside
        // 0..2, before the database is opened.
        if (documentType == null || documentType < 0 || documentType > 2) {
            throw CloudError.INVALID_DOCUMENT_TYPE;
        } else {
            // Type 1 is a canvas document
            isCanvasDocument = (documentType == 1);
        }

        // Reassigned on every call, and the finally block relies on it being set.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            int documentId = getDocumentIdToInsert();

            dbHelper.getDB().beginTransactionNonExclusive();
            contentValues.put("local_id", documentId);
            contentValues.put("local_edit_date", System.currentTimeMillis());
            // Insert returns the new row id, or -1 on failure. That value replaces documentId for
            // the page link, the log and the returned entity.
            documentId = (int)dbHelper.getDB().insert("document", "", contentValues);
            if (documentId <= 0) {
                InkLog.i(TAG, "Failed to create Document");
                throw CloudError.INTERNAL_ERROR;
            }

            if (isCanvasDocument) {
                //Inserting a blank page for a new document on a canvas creation
                ContentValues pageContentValues = new ContentValues();
                // The page id is reserved before its insert, the same way the document id is
                // reserved above.
                int pageId = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageIdToInsert();
                pageContentValues.put("local_id", pageId);
                pageContentValues.put("document_id", documentId);
                pageContentValues.put("page_index", 1);
                pageContentValues.put("edit_status", 1);
                pageContentValues.put("local_edit_date", System.currentTimeMillis());

                pageId = (int)dbHelper.getDB().insert("page", "", pageContentValues);

                if (pageId <= 0) {
                    InkLog.i(TAG, "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                }

                //Updating the document with the page id
                ContentValues documentContentValues = new ContentValues();
                // Links the document back to its first page. Exactly one row must change, or the
                // whole creation rolls back.
                documentContentValues.put("page_id", pageId);
                int updatedCount = dbHelper.getDB().update("document", documentContentValues, "local_id = ?", new String[]{String.valueOf(documentId)});

                if (updatedCount != 1) {
                    InkLog.i(TAG, "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                }

                dbHelper.getDB().setTransactionSuccessful();
                InkLog.i(TAG, "Successfully created a document of type = " + contentValues.getAsInteger("document_type") + " (doc#" + documentId + " : pag#" + pageId + ")");

                // Runs inside the still-open transaction; endTransaction in finally commits
                // afterwards. If this read throws, the rows are still committed, because the
                // transaction is already marked successful.
                return getDocumentEdited(documentId);
            } else {
                dbHelper.getDB().setTransactionSuccessful();
                InkLog.i(TAG, "Successfully created a document of type = " + contentValues.getAsInteger("document_type") + " (doc#" + documentId + ")");

                return getDocumentEdited(documentId);
            }
        } catch (Exception e) {
            // CloudErrors keep their own code; any other failure is reported as INTERNAL_ERROR.
            if (e instanceof CloudError) {
                throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // Without setTransactionSuccessful this rolls back, so a failed page insert or link
            // leaves no half-created document.
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
    }




    /* |-----------------------------------------------------------------|*
                                Sync related methods
     ------------------------------------------------------------------ */



    /*
    * ---------- Complete document insert from server ----------
    * @param syncDbHelper
    * @param documentEntitySync
    * @param documentNotification : filled with the inserted document and its pages
    * */
    public void insertDocumentFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, NotificationData.Document documentNotification) throws CloudError {
        // A server document that is already deleted is never stored, and documentNotification
        // stays unfilled.
        if(documentEntitySync.isDeleted) return;

        try {

            /*---------- Get unique local id ----------*/
            int documentId = getUniqueDocumentId(syncDbHelper, documentEntitySync.serverId);
            // -1 means no local id is mapped to this server id yet, so a new one is reserved and
            // recorded before the document row is written.
            if(documentId == -1){
                //Unique id creating instance not exists, create new one
                ContentValues contentValues = new ContentValues();
                documentId = getDocumentIdToInsert();
                contentValues.put("id", documentId);
                contentValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                contentValues.put("server_id", documentEntitySync.serverId);
                insertUniqueDocumentId(syncDbHelper, contentValues);
            }

            boolean isInserted = insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentId, true);
            // Server type 2 is the one mapped to local type 1 below, so pages of that type get
            // render type 1.
            int renderType = (documentEntitySync.type == 2) ? 1 : 0;
            // Notification, metadata and pages are processed only when a base row was actually
            // inserted or updated.
            if(isInserted) {
                documentNotification.setDocumentId(documentId);
                documentNotification.setAction((byte) 2);
                ParseDownloadSyncResponse.documentAdded(documentId);

                /*---------- Insert document metadata ----------*/
                Map<String, String> metaData = documentEntitySync.properties;
                if(metaData != null) {
                    String key;
                    String value;
                    // One ContentValues is reused. document_id stays set, and property/value are
                    // overwritten for each entry.
                    ContentValues p_values = new ContentValues();
                    p_values.put("document_id", documentId);
                    for (Iterator i = metaData.keySet().iterator(); i.hasNext(); ) {
                        key = (String) i.next();
                        value = metaData.get(key);
                        // Entries with a null value are skipped rather than stored.
                        if (value != null) {
                            p_values.put("property", key);
                            p_values.put("value", value);
                            syncDbHelper.getDB().insert("document_property_base", "", p_values);
                        }
                    }
                }

                /*---------- processing pages ----------*/
                List<ParseUploadSyncResponse.PageEntitySync> pages = documentEntitySync.pageEntitySyncList;
                // A null page list fails here and surfaces as INTERNAL_ERROR.
                for (ParseUploadSyncResponse.PageEntitySync _page : pages) {
                    NotificationData.Page pageNotification = new NotificationData.Page();
                    documentNotification.addPage(pageNotification);
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertPageFromServer(documentId, syncDbHelper, _page, renderType, true, pageNotification);
                }
            }
        }
        catch (Exception e) {
            // Every failure, including a CloudError with another code, is reported as
            // INTERNAL_ERROR after logging.
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /*
    * ---------- Complete document insert from server, generic method for table insert ----------
    * @param syncDbHelper
    * @param documentEntitySync : If document metadata is null, the operation is used locally to make base and client copy of documents
    * @param localId : local id
    * @param insertToBaseTable : true for the base table, false for the conflict table
    * @return boolean : whether a row was inserted or updated
    * */
    public boolean insertDocumentFromServerToTable(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId, boolean insertToBaseTable) throws CloudError {
        return insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, localId, insertToBaseTable, false);
    }
    /**
     * Upsert keyed on local_id into document_base or document_conflict. When documentEntitySync is
     * null, only user_id, local_id and, for a delete conflict, delete_status are written. Name and
     * previewImageStatus must be non-null, since their lengths are read.
     */
    public boolean insertDocumentFromServerToTable(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId, boolean insertToBaseTable, boolean isDeleteConflict) throws CloudError {
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
        contentValues.put("local_id", localId);

        /*---------- First we are put the current values ----------*/
        if(documentEntitySync != null) {

            DocumentEntity documentEntity = null;
            try {
                documentEntity = getDocument(localId);
            } catch (CloudError cloudError) {
                // Only error code 4000 is tolerated; the value then stays null and its fallback
                // below is skipped.
                if (cloudError.getErrorCode() != 4000) {
                    throw cloudError;
                }
            }

            String documentNameFromBaseDocument = "";
            try {
                documentNameFromBaseDocument = getBaseDocumentName(localId);
            } catch (CloudError cloudError) {
                if (cloudError.getErrorCode() != 4000) {
                    throw cloudError;
                }
            }

            contentValues.put("server_id", documentEntitySync.serverId);

            // Name priority is the server name, then the base table name, then the current
            // document name. If all are empty, no name is written and an update keeps the stored
            // one.
            if (documentEntitySync.name.length() > 0) {
                contentValues.put("name", documentEntitySync.name);
            } else if (documentNameFromBaseDocument.length() > 0) {
                contentValues.put("name", documentNameFromBaseDocument);
            } else if(documentEntity != null) {
                contentValues.put("name", documentEntity.getDocumentName());
            }

            contentValues.put("version", documentEntitySync.version);
            contentValues.put("last_modified_date", documentEntitySync.updateDate);
            contentValues.put("created_date", documentEntitySync.createDate);

            // Server type 1 maps to local type 0, server type 2 to local type 1, anything else to 2
            short document_type;
            // For example, server type 1 is stored as 0, 2 as 1, and 3 or 0 as 2.
            if (documentEntitySync.type == 1) document_type = 0;
            else if (documentEntitySync.type == 2) document_type = 1;
            else document_type = 2;
            contentValues.put("document_type", document_type);

            if (documentEntitySync.previewImageStatus.length() > 0) {
                contentValues.put("preview_image_status", documentEntitySync.previewImageStatus);
            } else if (documentEntity != null) {
                contentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
            }
            contentValues.put("document_update_date", documentEntitySync.documentUpdateDate);
            contentValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            contentValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
            contentValues.put("file_path", documentEntitySync.contentUrl);
            contentValues.put("file_size", documentEntitySync.contentFileSize);
            contentValues.put("delete_status", documentEntitySync.isDeleted ? 1:0);
        }

        // Forces the deleted flag even when the server copy is not deleted or documentEntitySync
        // is null.
        if(isDeleteConflict) {
            contentValues.put("delete_status", 1);
        }

        /*---------- Check if update or insert ----------*/
        boolean isUpdate = false;
        Cursor cursor = null;

        cursor = syncDbHelper.getDB().query(insertToBaseTable?"document_base":"document_conflict",
                new String[]{"COUNT(*)"},
                "local_id = ?",
                new String[]{String.valueOf(localId)},
                null,
                null,
                null);

        // COUNT(*) always returns one row; a count above zero means a row for this local_id
        // exists.
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) > 0) {
                isUpdate = true;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);


        int action = 0;
        boolean isUpdated = false;
        if(isUpdate) {
            /*---------- UPDATING ----------*/
            int newDocID = syncDbHelper.getDB().update(insertToBaseTable ? "document_base" : "document_conflict", contentValues, "local_id = ?", new String[]{String.valueOf(localId)});
            // True when at least one row changed; for an insert, when a positive row id came back.
            isUpdated = newDocID > 0;
        } else {
            /*---------- INSERTING ----------*/
            if(documentEntitySync == null) {
                // In case of deleted we explicitly set this
                contentValues.put("document_type", (short) 2);
            }

            action = (int)syncDbHelper.getDB().insert(insertToBaseTable ? "document_base" : "document_conflict" , "", contentValues);
            isUpdated = action > 0;
        }

        /*---------- Update metadata properties ----------*/
        if(!insertToBaseTable && documentEntitySync != null) {
            updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, localId, false);
        }

        return isUpdated;
    }

    /*
    * ---------- Complete document Update from server ----------
    * @param syncDbHelper
    * @param documentEntitySync
    * @param documentCurrent : the local document
    * @param documentNotification
    * @return UploadResponse : the deletion, page update and conflict state of the operation
    * */
    public ParseUploadSyncResponse.UploadResponse updateDocumentFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, DocumentEntity documentCurrent, NotificationData.Document documentNotification) throws CloudError {

        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        /*---------- If deleted document ----------*/
        if(documentEntitySync.isDeleted) {
            //Delete document locally
            deleteBaseDocumentReferences(syncDbHelper, documentCurrent.getLocalId());
            // A deleted document gets no version update below.
            ParseDownloadSyncResponse.documentDeleted(documentCurrent.getLocalId());
            documentNotification.setAction((byte) 4);
            documentNotification.setDocumentDetailsUpdate((byte) 0);
            uploadResponse.setDocumentDeleted(true);
        } else {
            /*---------- Update main document properties ----------*/
            try {
                // Order is document fields, then base metadata, then pages. Any failure in them
                // becomes INTERNAL_ERROR.
                updateDocumentLevelChangesFromServer(syncDbHelper, documentEntitySync);

                /*---------- Update metadata properties ----------*/
                updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, documentCurrent.getLocalId(), true);

                /*---------- Processing pages ----------*/
                int renderType = (documentCurrent.getDocumentType() == 1) ? 1 : 0;
                ParseUploadSyncResponse.UploadResponse _uploadResponseForDocument = updateChildLevelChangesFromServer(syncDbHelper, documentEntitySync, documentCurrent.getLocalId(), renderType, documentNotification, false);
                uploadResponse.setAnyPagesUpdated(_uploadResponseForDocument.isAnyPagesUpdated());
                // needToRetry is copied only together with a conflict.
                if(_uploadResponseForDocument.isConflicted()) {
                    uploadResponse.setConflicted(_uploadResponseForDocument.isConflicted());
                    uploadResponse.setNeedToRetry(_uploadResponseForDocument.isNeedToRetry());
                }
            }
            catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }

            /*---------- Only if the operation is successful, the version is updated ----------*/
            if(!uploadResponse.isConflicted()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("version", documentEntitySync.version);
                contentValues.put("last_modified_date", documentEntitySync.updateDate);
                syncDbHelper.getDB().update("document_base", contentValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
            }
        }

        return uploadResponse;
    }



    /*---------- Document level method ----------*/
    private void updateDocumentLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync) {
        // Empty server strings mean "unchanged", so only non-empty fields overwrite document_base;
        // document_update_date is always written. Rows are matched by server_id, not local_id.
        ContentValues defaultValues = new ContentValues();
        defaultValues.put("document_update_date", documentEntitySync.documentUpdateDate);
        if(documentEntitySync.name.length() > 0) defaultValues.put("name", documentEntitySync.name);
        if(documentEntitySync.previewImageStatus.length() > 0) defaultValues.put("preview_image_status", documentEntitySync.previewImageStatus);
        // file_size is written only together with a non-empty contentUrl.
        if(documentEntitySync.contentUrl.length() > 0){
            defaultValues.put("file_path", documentEntitySync.contentUrl);
            defaultValues.put("file_size", documentEntitySync.contentFileSize);
        }
        syncDbHelper.getDB().update("document_base", defaultValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
    }


    /**---------- Property level method ----------**/
    private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int documentId, boolean toModifyBase) throws CloudError {        //Sync document metadata
        // Non-null properties replace all of the document's rows in the chosen table, so an empty
        // map clears them.
        if(documentEntitySync.properties != null) {
            //Delete metadata for document if exists
            syncDbHelper.getDB().delete(toModifyBase?"document_property_base":"document_property_conflict", "document_id = ?", new String[]{String.valueOf(documentId)});

            //Insert metadata
            Map<String, String> metaData = documentEntitySync.properties;
            String key;
            String value;
            ContentValues p_values = new ContentValues();
            p_values.put("document_id", documentId);
            for (Iterator i = metaData.keySet().iterator(); i.hasNext(); ) {
                key = (String) i.next();
                value = metaData.get(key);
                if (value != null) {
                    p_values.put("property", key);
                    p_values.put("value", value);
                    syncDbHelper.getDB().insert(toModifyBase?"document_property_base":"document_property_conflict", "", p_values);
                }
            }
        } else if(!toModifyBase) {
            //if the metadata is null, get the values from base and insert to conflict
            List<MetaDataEntity> metaDataListBase = getMetaDataListBase(documentId, syncDbHelper);

            ContentValues p_values = new ContentValues();
            p_values.put("document_id", documentId);
            for (MetaDataEntity metaDataEntity : metaDataListBase) {
                p_values.put("property", metaDataEntity.getProperty());
                p_values.put("value", metaDataEntity.getValue());
                syncDbHelper.getDB().insert("document_property_conflict", "", p_values);
            }
        }

        //If directly changing the base data, update the metadata update version
        if(toModifyBase) {
            ContentValues defaultValues = new ContentValues();
            defaultValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            syncDbHelper.getDB().update("document_base", defaultValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
        }
    }

}
