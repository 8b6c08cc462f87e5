/*
 * Keeps each document's rows consistent across two SQLite databases: an edit database, reached
 * through InkSpaceDBHelper, holds the local working copies in document and document_property, and
 * a sync database, reached through InkSpaceSyncDBHelper, holds the last synced copies in
 * document_base, server copies in document_conflict, and the server-to-local id map in
 * document_ids. Readers merge a base row with its edit row by local_id, and an edit row's fields
 * win only when its local edit date is newer. Local edits first copy the base row into the edit
 * tables, then update the edit row and set its sync_status to NOT_SYNCED unless it is SYNCING.
 * Sync responses are applied straight to the base tables when nothing was edited locally, or
 * written to the conflict tables and flagged when something was. The conflict can then be resolved
 * with the local copy, the server copy, or both; each path rewrites the base rows, clears the
 * flags, and queues or starts an upload through UploadSyncManager.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.ConflictedCanvasDocument;
import com.renreria.zushi.classes.ConflictedInkSpaceDocument;
import com.renreria.zushi.classes.ConflictedInkSpacePage;
import com.renreria.zushi.classes.ConflictedPageDocument;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the shared context and dbHelper fields, so the order of calls matters only
 * through the rows in the two databases. A new local id is always taken from
 * getDocumentIdToInsert, which keeps it above the highest sequence value in both databases.
 */
public class DocumentDao {

    /**
     * Log tag used by the conflict-resolution and bulk-delete methods; most other log calls pass
     * the same text as a literal.
     */
    private static final String TAG = "InkSpace-DocumentDao";

    /**
     * Process-wide single instance, created lazily by getInstance.
     */
    private static DocumentDao documentDao;
    /**
     * Context given to the first getInstance call; every later database helper lookup in this
     * class uses it, though some lookups use CloudInkSpace.getCloudInkSpaceContext instead.
     */
    private Context context;

    /**
     * Edit-database helper shared by every method. Most methods reassign it from
     * InkSpaceDBHelper.getInstance before use, including methods called inside another method's
     * open transaction, such as getDocumentSyncStatus inside updateDeleteStatus, so its value is
     * whatever the latest call set.
     */
    private InkSpaceDBHelper dbHelper;

    /**
     * Private so that instances come only from getInstance; dbHelper stays null until a method
     * fetches it.
     */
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
        // The first caller's context is kept for the life of the process, and the context passed
        // by any later call is ignored.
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
        // getAsInteger returns null when the key is missing or not convertible, and null is
        // rejected here with the out-of-range values. Only 0, 1 and 2 pass: for example, 3 or -1
        // throws INVALID_DOCUMENT_TYPE before any database work.
        Integer documentType = contentValues.getAsInteger("document_type");
        if (documentType == null || documentType < 0 || documentType > 2) {
            throw CloudError.INVALID_DOCUMENT_TYPE;
        } else {
            // Type 1 is a canvas document
            isCanvasDocument = (documentType == 1);
        }

        // Opening the edit database before taking an id means a closed or broken database fails
        // with INTERNAL_ERROR before any row is written.
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if(!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            // Computed before the transaction opens; it reads the sequence tables of both
            // databases, so the new id is above every id already used in document and
            // document_base.
            int documentId = getDocumentIdToInsert();

            // Everything from here to setTransactionSuccessful runs in one transaction, so a
            // failure on the page insert or the page_id update also rolls back the document row.
            dbHelper.getDB().beginTransactionNonExclusive();
            // The explicit local_id overrides any value the caller put in contentValues, and
            // local_edit_date marks the row as edited now, which getDocument later compares
            // against the base row.
            contentValues.put("local_id", documentId);
            contentValues.put("local_edit_date", System.currentTimeMillis());
            // insert returns -1 on failure, so documentId is replaced by the returned row id and a
            // non-positive value aborts; the later page insert and the page_id update use this
            // value as the document's local_id.
            documentId = (int)dbHelper.getDB().insert("document", "", contentValues);
            if (documentId <= 0) {
                InkLog.i(TAG, "Failed to create Document");
                throw CloudError.INTERNAL_ERROR;
            }

            // Only canvas documents get a page created with them; document types 0 and 2 are
            // committed without any page.
            if (isCanvasDocument) {
                //Inserting a blank page for a new document on a canvas creation
                ContentValues pageContentValues = new ContentValues();
                // The page id comes from PageDao rather than from this class's sequence helper,
                // while the insert below still goes through this class's dbHelper inside the open
                // transaction.
                int pageId = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageIdToInsert();
                pageContentValues.put("local_id", pageId);
                pageContentValues.put("document_id", documentId);
                // The blank page starts at index 1 and with edit_status 1, so it counts as a local
                // change waiting to be uploaded with the new document.
                pageContentValues.put("page_index", 1);
                pageContentValues.put("edit_status", 1);
                pageContentValues.put("local_edit_date", System.currentTimeMillis());

                // The returned row id replaces the requested id and is then stored in the
                // document's page_id, so the document points at the row actually written.
                pageId = (int)dbHelper.getDB().insert("page", "", pageContentValues);

                if (pageId <= 0) {
                    InkLog.i(TAG, "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                }

                //Updating the document with the page id
                ContentValues documentContentValues = new ContentValues();
                documentContentValues.put("page_id", pageId);
                // Exactly one row must change: zero means the just-inserted document is not
                // visible by local_id, and any other count aborts the whole creation.
                int updatedCount = dbHelper.getDB().update("document", documentContentValues, "local_id = ?", new String[]{String.valueOf(documentId)});

                if (updatedCount != 1) {
                    InkLog.i(TAG, "Failed to create Document");
                    throw CloudError.INTERNAL_ERROR;
                }

                // Marks the transaction for commit; the commit itself happens in the finally
                // block, after getDocumentEdited has read the row back on the same connection.
                dbHelper.getDB().setTransactionSuccessful();
                InkLog.i(TAG, "Successfully created a document of type = " + contentValues.getAsInteger("document_type") + " (doc#" + documentId + " : pag#" + pageId + ")");

                return getDocumentEdited(documentId);
            } else {
                dbHelper.getDB().setTransactionSuccessful();
                InkLog.i(TAG, "Successfully created a document of type = " + contentValues.getAsInteger("document_type") + " (doc#" + documentId + ")");

                return getDocumentEdited(documentId);
            }
        } catch (Exception e) {
            // CloudError values pass through unchanged, and any other exception, such as a runtime
            // failure inside SQLite, is reported as INTERNAL_ERROR.
            if (e instanceof CloudError) {
                throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // Ending a transaction that was marked successful commits it, and ending one that was
            // not rolls it back; the inTransaction check covers failures thrown before
            // beginTransactionNonExclusive ran.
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
        // A document already deleted on the server is never inserted locally, so no id mapping,
        // row, or notification is produced for it.
        if(documentEntitySync.isDeleted) return;

        try {

            /*---------- Get unique local id ----------*/
            int documentId = getUniqueDocumentId(syncDbHelper, documentEntitySync.serverId);
            if(documentId == -1){
                //Unique id creating instance not exists, create new one
                ContentValues contentValues = new ContentValues();
                // A fresh id is taken from both sequences and stored in document_ids with the
                // current user before the row is written, so a later sync of the same server id
                // finds it.
                documentId = getDocumentIdToInsert();
                contentValues.put("id", documentId);
                contentValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
                contentValues.put("server_id", documentEntitySync.serverId);
                insertUniqueDocumentId(syncDbHelper, contentValues);
            }

            // Writes to document_base; when a base row with this local id already exists it is
            // updated instead, and the result is still true when a row changed.
            boolean isInserted = insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentId, true);
            // Server type 2 is the type mapped to local canvas type 1 by
            // insertDocumentFromServerToTable, so only those documents get render type 1 for their
            // pages.
            int renderType = (documentEntitySync.type == 2) ? 1 : 0;
            // Notification data, metadata and pages are produced only when a base row was written;
            // otherwise the notification object is left as the caller passed it.
            if(isInserted) {
                documentNotification.setDocumentId(documentId);
                // Action 2 is the value this class gives a document inserted from the server, and
                // documentAdded records the local id in ParseDownloadSyncResponse.
                documentNotification.setAction((byte) 2);
                ParseDownloadSyncResponse.documentAdded(documentId);

                /*---------- Insert document metadata ----------*/
                Map<String, String> metaData = documentEntitySync.properties;
                if(metaData != null) {
                    String key;
                    String value;
                    ContentValues p_values = new ContentValues();
                    p_values.put("document_id", documentId);
                    // One ContentValues is reused for every property: document_id stays set while
                    // property and value are overwritten, and a key whose value is null is skipped
                    // instead of stored.
                    for (Iterator i = metaData.keySet().iterator(); i.hasNext(); ) {
                        key = (String) i.next();
                        value = metaData.get(key);
                        if (value != null) {
                            p_values.put("property", key);
                            p_values.put("value", value);
                            syncDbHelper.getDB().insert("document_property_base", "", p_values);
                        }
                    }
                }

                /*---------- processing pages ----------*/
                List<ParseUploadSyncResponse.PageEntitySync> pages = documentEntitySync.pageEntitySyncList;
                // Each server page gets its own notification object, attached to the document
                // before the insert, so the page insert can fill it in.
                for (ParseUploadSyncResponse.PageEntitySync _page : pages) {
                    NotificationData.Page pageNotification = new NotificationData.Page();
                    documentNotification.addPage(pageNotification);
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertPageFromServer(documentId, syncDbHelper, _page, renderType, true, pageNotification);
                }
            }
        }
        catch (Exception e) {
            // Every failure, including a CloudError from the page or id helpers, is logged and
            // reported as INTERNAL_ERROR; rows already written stay unless the caller's
            // transaction rolls back.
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
        // Convenience overload that never forces delete_status.
        return insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, localId, insertToBaseTable, false);
    }
    /**
     * Upserts one document row into document_base or document_conflict, chosen by
     * insertToBaseTable, keyed by local_id. With a null documentEntitySync only user_id and
     * local_id (and the forced delete flag) are written, which callers use to create placeholder
     * rows.
     */
    public boolean insertDocumentFromServerToTable(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId, boolean insertToBaseTable, boolean isDeleteConflict) throws CloudError {
        ContentValues contentValues = new ContentValues();
        // user_id and local_id are written in every case, even when no server data is given.
        contentValues.put("user_id", UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
        contentValues.put("local_id", localId);

        /*---------- First we are put the current values ----------*/
        if(documentEntitySync != null) {

            DocumentEntity documentEntity = null;
            try {
                // The merged base and edit view supplies fallbacks for fields the server left
                // empty; error 4000 is tolerated because a document being inserted for the first
                // time has no rows yet.
                documentEntity = getDocument(localId);
            } catch (CloudError cloudError) {
                if (cloudError.getErrorCode() != 4000) {
                    throw cloudError;
                }
            }

            String documentNameFromBaseDocument = "";
            try {
                // A base-table name is preferred over the merged name below; 4000 again means
                // there is no base row and the empty string stays.
                documentNameFromBaseDocument = getBaseDocumentName(localId);
            } catch (CloudError cloudError) {
                if (cloudError.getErrorCode() != 4000) {
                    throw cloudError;
                }
            }

            contentValues.put("server_id", documentEntitySync.serverId);

            // Name precedence is server name, then base name, then merged name. For example, a
            // server name "" with base name "Notes" stores "Notes"; if all three are empty or
            // absent, name is not put, so an update keeps the stored column.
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
            // For example, server type 2 stores local type 1, and an unknown server type such as 5
            // falls to local type 2.
            if (documentEntitySync.type == 1) document_type = 0;
            else if (documentEntitySync.type == 2) document_type = 1;
            else document_type = 2;
            contentValues.put("document_type", document_type);

            // An empty server preview status keeps the local one; with no local document either,
            // the column is left out of the update.
            if (documentEntitySync.previewImageStatus.length() > 0) {
                contentValues.put("preview_image_status", documentEntitySync.previewImageStatus);
            } else if (documentEntity != null) {
                contentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
            }
            contentValues.put("document_update_date", documentEntitySync.documentUpdateDate);
            contentValues.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            // Rows written from server data are marked SYNCED, and file_path holds the server
            // content URL rather than a local file.
            contentValues.put("sync_status", InkSpaceFileManager.SyncStatus.SYNCED.ordinal());
            contentValues.put("file_path", documentEntitySync.contentUrl);
            contentValues.put("file_size", documentEntitySync.contentFileSize);
            contentValues.put("delete_status", documentEntitySync.isDeleted ? 1:0);
        }

        // Applied after the server values, so a delete conflict marks the row deleted even when
        // the server copy is not deleted.
        if(isDeleteConflict) {
            contentValues.put("delete_status", 1);
        }

        /*---------- Check if update or insert ----------*/
        boolean isUpdate = false;
        Cursor cursor = null;

        // A COUNT query decides between update and insert; the same table choice is reused for the
        // write below.
        cursor = syncDbHelper.getDB().query(insertToBaseTable?"document_base":"document_conflict",
                new String[]{"COUNT(*)"},
                "local_id = ?",
                new String[]{String.valueOf(localId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) > 0) {
                isUpdate = true;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);


        int action = 0;
        boolean isUpdated = false;
        // Update rewrites only the columns put above, so columns not given keep their stored
        // values.
        if(isUpdate) {
            /*---------- UPDATING ----------*/
            int newDocID = syncDbHelper.getDB().update(insertToBaseTable ? "document_base" : "document_conflict", contentValues, "local_id = ?", new String[]{String.valueOf(localId)});
            isUpdated = newDocID > 0;
        } else {
            /*---------- INSERTING ----------*/
            if(documentEntitySync == null) {
                // In case of deleted we explicitly set this
                contentValues.put("document_type", (short) 2);
            }

            // The insert's row id is checked only for success; the row is looked up by local_id
            // everywhere else.
            action = (int)syncDbHelper.getDB().insert(insertToBaseTable ? "document_base" : "document_conflict" , "", contentValues);
            isUpdated = action > 0;
        }

        /*---------- Update metadata properties ----------*/
        if(!insertToBaseTable && documentEntitySync != null) {
            // Only conflict-table writes copy properties here; for the base table, callers such as
            // insertDocumentFromServer and updateDocumentFromServer write the properties
            // themselves.
            updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, localId, false);
        }

        // True when the update changed at least one row or the insert returned a positive row id.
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

        // Fields of the response stay at their defaults unless set below.
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        /*---------- If deleted document ----------*/
        if(documentEntitySync.isDeleted) {
            //Delete document locally
            deleteBaseDocumentReferences(syncDbHelper, documentCurrent.getLocalId());
            // Records the local id as deleted in ParseDownloadSyncResponse; action 4 is the value
            // this class uses for deleted documents.
            ParseDownloadSyncResponse.documentDeleted(documentCurrent.getLocalId());
            documentNotification.setAction((byte) 4);
            documentNotification.setDocumentDetailsUpdate((byte) 0);
            uploadResponse.setDocumentDeleted(true);
        } else {
            /*---------- Update main document properties ----------*/
            try {
                // Document fields, then properties, then pages are written in order, all keyed by
                // the server id or local id of the same document.
                updateDocumentLevelChangesFromServer(syncDbHelper, documentEntitySync);

                /*---------- Update metadata properties ----------*/
                updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, documentCurrent.getLocalId(), true);

                /*---------- Processing pages ----------*/
                int renderType = (documentCurrent.getDocumentType() == 1) ? 1 : 0;
                // The false flag says the document tree is not conflicted, so pages without local
                // edits are updated directly.
                ParseUploadSyncResponse.UploadResponse _uploadResponseForDocument = updateChildLevelChangesFromServer(syncDbHelper, documentEntitySync, documentCurrent.getLocalId(), renderType, documentNotification, false);
                uploadResponse.setAnyPagesUpdated(_uploadResponseForDocument.isAnyPagesUpdated());
                // Conflict and retry flags are copied only when the pages reported a conflict, so
                // a clean page pass leaves them false.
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
        // document_update_date is always written; name, preview status and the file path with its
        // size are written only when the server sent non-empty text, so an empty field keeps the
        // base value.
        ContentValues defaultValues = new ContentValues();
        defaultValues.put("document_update_date", documentEntitySync.documentUpdateDate);
        if(documentEntitySync.name.length() > 0) defaultValues.put("name", documentEntitySync.name);
        if(documentEntitySync.previewImageStatus.length() > 0) defaultValues.put("preview_image_status", documentEntitySync.previewImageStatus);
        if(documentEntitySync.contentUrl.length() > 0){
            defaultValues.put("file_path", documentEntitySync.contentUrl);
            defaultValues.put("file_size", documentEntitySync.contentFileSize);
        }
        // Keyed by server_id, so it changes nothing when no base row has this server id.
        syncDbHelper.getDB().update("document_base", defaultValues, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
    }


    /**---------- Property level method ----------**/
    private void updatePropertyLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int documentId, boolean toModifyBase) throws CloudError {        //Sync document metadata
        // A non-null property map replaces the chosen table's properties for the document. For
        // example, base properties {a, b} and server map {b, c} leave {b, c}, and an empty map
        // leaves none.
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
                // Properties with null values are dropped rather than stored.
                if (value != null) {
                    p_values.put("property", key);
                    p_values.put("value", value);
                    syncDbHelper.getDB().insert(toModifyBase?"document_property_base":"document_property_conflict", "", p_values);
                }
            }
        } else if(!toModifyBase) {
            //if the metadata is null, get the values from base and insert to conflict
            List<MetaDataEntity> metaDataListBase = getMetaDataListBase(documentId, syncDbHelper);

            // These rows are appended without clearing the conflict properties first.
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


    /**
     * All Children (Pages) of a Document will be synced using this method.
     */
    private ParseUploadSyncResponse.UploadResponse updateChildLevelChangesFromServer(InkSpaceSyncDBHelper syncDbHelper,
                                                                                     ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId,
                                                                                     int typeOfParentElement, NotificationData.Document document,
                                                                                     boolean isDocumentTreeConflicted) throws CloudError {

        // Collects whether any page changed and whether any page conflicted; pages are handled one
        // at a time in server order.
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        // -- Starting Sync for Page Child Level --
        ArrayList<ParseUploadSyncResponse.PageEntitySync> pageEntitySyncArrayList = documentEntitySync.pageEntitySyncList;

        Iterator<ParseUploadSyncResponse.PageEntitySync> pageSyncIterator = pageEntitySyncArrayList.iterator();

        while (pageSyncIterator.hasNext()) {

            ParseUploadSyncResponse.PageEntitySync pageEntitySync = pageSyncIterator.next();
            PageEntity pageDetails = null;
            boolean hasPageLevelChanges;
            boolean hasPageLevelUpdates;
            try {
                // Finds the local page by server id; error 4001 means the page is unknown locally
                // and falls through to an insert with pageDetails still null.
                pageDetails = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageEntitySync.serverId);

                // A page whose local last_modified_date is at or after the server's update date is
                // skipped. For example, local 1700 against server 1650 skips it, while local 1600
                // processes it.
                if (pageDetails.getLastModifiedDate() >= pageEntitySync.updateDate) { // To get latest Sync response from Server.
                    InkLog.i("InkSpace-DocumentDao", "Page details are up to date. Skipping Sync for this Page.");
                    continue; // Skip the Page
                }
            } catch (CloudError e) {
                // 4001: page not found locally, it will be inserted below
                if (e.getErrorCode() != 4001) {
                    throw e;
                }
            }

            // Only pages that pass the date check get a notification entry.
            NotificationData.Page pageNotification = new NotificationData.Page();
            document.addPage(pageNotification);

            if (pageDetails == null) {
                // Inserting Page from Server to DB
                boolean isDocumentConflicted = isDocumentTreeConflicted ? false : true;

                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).insertPageFromServer(localId, syncDbHelper, pageEntitySync, typeOfParentElement,
                        isDocumentConflicted, pageNotification);
                uploadResponse.setAnyPagesUpdated(true); // Notifying UI to update the Document
            } else {
                // Updating Page property level changes from Server to DB

                if (pageDetails.getLastModifiedDate() < pageEntitySync.updateDate) { // To check for any changes in Page.
                    uploadResponse.setAnyPagesUpdated(true); // Notifying UI to update the Document if any changes are done in Page Level
                }

                ParseUploadSyncResponse.UploadResponse uploadResponse1 = new ParseUploadSyncResponse.UploadResponse();
                pageNotification.setPageId(pageDetails.getLocalId());
                // Action 1 is the value this class gives pages updated in place.
                pageNotification.setAction((byte) 1);

                // Local page or page-property edits force the conflict path below.
                hasPageLevelChanges = pageDetails.getEditStatus() == 1 || pageDetails.getPagePropertyEditStatus() == 1;

                // Page details count as updated when the server's page date or page-property date
                // is newer than the local one.
                hasPageLevelUpdates = pageEntitySync.pageUpdateDate > pageDetails.getPageUpdateDate() ||
                        pageEntitySync.propertyUpdateDate > pageDetails.getPagePropertyUpdateDate();

                pageNotification.setPageDetailsUpdate(hasPageLevelUpdates ? (byte) 1 : (byte) 0);

                // The direct update runs only when the page has no local page, property or child
                // edits and the document tree is not conflicted; anything else goes to the
                // conflict tables.
                if (!hasPageLevelChanges && pageDetails.getPageChildEditStatus() != 1 && !isDocumentTreeConflicted) {
                    // Checking & Updating Stroke Level Changes from Server
                    uploadResponse1 = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageFromServer(syncDbHelper, pageEntitySync, pageDetails, typeOfParentElement, pageNotification);

                } else {
                    // Inserting Page Details from Server to Conflict DB

                    uploadResponse1 = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateConflictedPageFromServer(syncDbHelper, pageEntitySync, pageDetails, typeOfParentElement, pageNotification, isDocumentTreeConflicted);
                }

                // A page conflict also writes the server document into document_conflict, so the
                // conflict view has its parent document.
                if (uploadResponse1.isConflicted()) {

                    insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, localId, false);
                    // For a canvas document, the conflict row's page_id is pointed at this page so
                    // the conflict copy refers to the conflicted page.
                    if (typeOfParentElement == 1) { // Checking if Current Document is Notebook
                        ContentValues values = new ContentValues();
                        values.put("page_id", pageDetails.getLocalId());
                        syncDbHelper.getDB().update("document_conflict", values, "local_id = ?", new String[]{String.valueOf(localId)});

                    }

                    // Flags the base page and base document as conflicted and queues both ids for
                    // the UI update list.
                    setPageConflictStatus(syncDbHelper, pageDetails.getDocumentId(), pageDetails.getLocalId());

                    uploadResponse.setConflicted(true);
                    // When several pages conflict, the retry flag keeps the value from the last
                    // conflicted page.
                    uploadResponse.setNeedToRetry(uploadResponse1.isNeedToRetry());
                }

            }
        }

        // -- Starting CD Sync for Page Child Level --
        ArrayList<PageEntity> pageEntityArrayList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAllPageList(localId);

        Iterator<PageEntity> pageCDIterator = pageEntityArrayList.iterator();

        while (pageCDIterator.hasNext()) {

            PageEntity pageEntity = pageCDIterator.next();
            // An edited page with server id -1 was created locally and never uploaded; it gets
            // action 3 and is checked first, so such a page that is also deleted still gets action
            // 3.
            if ((pageEntity.getEditStatus() == 1) && (pageEntity.getServerId() == -1)) {

                NotificationData.Page pageNotification = new NotificationData.Page();
                pageNotification.setPageId(pageEntity.getLocalId());
                pageNotification.setAction((byte) 3);
                document.addPage(pageNotification);

            } else if ((pageEntity.getEditStatus() == 1) && (pageEntity.getDeleteStatus() == 1)) {

                NotificationData.Page pageNotification = new NotificationData.Page();
                pageNotification.setPageId(pageEntity.getLocalId());
                pageNotification.setAction((byte) 5);
                document.addPage(pageNotification);

            }
        }

        return uploadResponse;

    }

    /**
     * If a Document is DIRTY and Conflict has occurred with Server DOCUMENT, then
     * all Document details from Server will be added to Conflict Table.
     */
    public ParseUploadSyncResponse.UploadResponse updateConflictedDocumentFromServer(InkSpaceSyncDBHelper syncDbHelper, ParseUploadSyncResponse.DocumentEntitySync documentEntitySync,
                                                                                     DocumentEntity documentEntity,
                                                                                     NotificationData.Document document, boolean isDocumentTreeConflicted) throws CloudError {
        // Starts with no conflict, no retry and no deletion.
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // Deleted on both sides: nothing to do and no conflict is raised.
        if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 1) {
        } else if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 0) {
            // To introduce a conflict here, as there is a change in Document Delete Status

            uploadResponse.setConflicted(true);
            uploadResponse.setNeedToRetry(false);

            // Inserting Updated Document details from Server to Document Conflict Table.
            insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
            // Updating UI Document Details
            uploadResponse.setDocumentDeleted(true);
            document.setAction((byte) 4);
            document.setDocumentDetailsUpdate((byte) 0);

        } else {
            // Checking for DOCUMENT Level Changes & Updating UI
            boolean isInsertedToConflictTable = false;
            // Document details only matter when the server's document date is newer than the local
            // one; equal or older dates skip this block.
            if (documentEntitySync.documentUpdateDate > documentEntity.getDocumentUpdateDate()) {
                // Without local edits and outside a conflicted tree, the server details go
                // straight into document_base.
                if (documentEntity.getEditStatus() != 1 && !isDocumentTreeConflicted) {
                    // No need to introduce conflict as there are no local Changes after conflict from Server
                    updateDocumentLevelChangesFromServer(syncDbHelper, documentEntitySync);
                } else {
                    // Action 1 is set whenever server details go to the conflict table, even when
                    // only the tree was conflicted.
                    document.setAction((byte) 1);
                    // Need to introduce conflict as there are local Changes after conflict from Server.
                    //Add Document Details from Server to Conflict Table
                    isInsertedToConflictTable = insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
                    // A conflict is reported only for a real local edit; a tree conflict alone
                    // stores the server copy without flagging the document.
                    if (documentEntity.getEditStatus() == 1) { // Conflict is introduced in Document details
                        uploadResponse.setConflicted(true);
                        uploadResponse.setDocumentLevelConflicted(true);
                        uploadResponse.setNeedToRetry(false);

                        //Update UI Document Details
                        document.setDocumentDetailsConflict((byte) 1);
                        document.setDocumentDetailsUpdate((byte) 0);
                    }

                }

            }

            // Checking for PROPERTY Level Changes & Updating UI
            if (documentEntitySync.propertyUpdateDate > documentEntity.getDocumentPropertyUpdateDate()) {
                if (documentEntity.getDocumentPropertyEditStatus() != 1 && !isDocumentTreeConflicted) {
                    // No need to introduce conflict as there are no local Changes after conflict from Server
                    updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), true);
                } else {
                    // Need to introduce conflict as there are local Changes after conflict from Server.
                    if (!isInsertedToConflictTable) {
                        if (documentEntity.getDocumentPropertyEditStatus() == 1) { // Conflict is introduced in Document details
                            uploadResponse.setConflicted(true);
                            uploadResponse.setNeedToRetry(false);

                            //Update UI Document Details
                            document.setDocumentDetailsConflict((byte) 1);
                            document.setDocumentDetailsUpdate((byte) 0);
                        }
                        document.setAction((byte) 1);
                        //Add Document Details from Server to Conflict Table
                        insertDocumentFromServerToTable(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
                    }
                    // Writes the server properties, or a copy of the base properties if the server
                    // sent none, into document_property_conflict.
                    updatePropertyLevelChangesFromServer(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), false);
                }
            }

            // Canvas documents pass 1 so their pages are handled as canvas pages.
            int typeOfParentElement = documentEntity.getDocumentType() == 1 ? 1 : 0;

            // Child Level Updates will be done here plus it will update Page Counter details.
            ParseUploadSyncResponse.UploadResponse uploadResponse2 = updateChildLevelChangesFromServer(syncDbHelper, documentEntitySync, documentEntity.getLocalId(), typeOfParentElement, document, isDocumentTreeConflicted);

            uploadResponse.setAnyPagesUpdated(uploadResponse2.isAnyPagesUpdated());

            // In that case, if any conflict has occurred at child levels, it should notify UI about it.
            if (uploadResponse2.isConflicted()) { // To Notify UI of Document & Page Level Conflict

                uploadResponse.setConflicted(uploadResponse2.isConflicted());
                uploadResponse.setNeedToRetry(uploadResponse2.isNeedToRetry());
            }

            // Updating UI Document Properties based on above code conditions
            ContentValues values = new ContentValues();
            // Only canvas documents rewrite page_id, with the value the caller's entity holds.
            if (documentEntity.getDocumentType() == 1) { // If Document is Notebook
                values.put("page_id", documentEntity.getPageId());
            }
            values.put("version", documentEntitySync.version);
            values.put("last_modified_date", documentEntitySync.updateDate);
            // A conflicted tree stores the server version in document_conflict; otherwise
            // document_base gets it. Both are keyed by server_id.
            syncDbHelper.getDB().update(isDocumentTreeConflicted ? "document_conflict" :
                    "document_base", values, "server_id = ?", new String[]{String.valueOf(documentEntitySync.serverId)});
        }
        return uploadResponse;
    }


    /**
     * Checks if DOCUMENT and its CHILDREN are conflicted based on Server's response.
     */
    public ParseUploadSyncResponse.UploadResponse checkIsDocumentConflicted(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync,
                                                                            DocumentEntity documentEntity) throws CloudError {

        // Read-only counterpart of updateConflictedDocumentFromServer: it applies the same date
        // and edit tests and writes nothing.
        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();

        // Deleted on both sides: no conflict.
        if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 1) {

        } else if (documentEntitySync.isDeleted && documentEntity.getDeleteStatus() == 0) {
            // Deleted only on the server: conflict.
            uploadResponse.setConflicted(true);
        } else {
            // A conflict needs both a newer server date and a local edit of the same part; a newer
            // server date alone is not enough.
            if (documentEntitySync.documentUpdateDate > documentEntity.getDocumentUpdateDate() && documentEntity.getEditStatus() == 1) {
                uploadResponse.setConflicted(true);
            }
            if (documentEntitySync.propertyUpdateDate > documentEntity.getDocumentPropertyUpdateDate() && documentEntity.getDocumentPropertyEditStatus() == 1) {
                uploadResponse.setConflicted(true);
            }
            int typeOfParentElement = documentEntity.getDocumentType() == 1 ? 1 : 0;
            // A page-level conflict also marks the document conflicted.
            ParseUploadSyncResponse.UploadResponse uploadResponse1 = checkChildLevelConflicts(documentEntitySync, documentEntity.getLocalId(), typeOfParentElement);
            if (uploadResponse1.isConflicted()) {
                uploadResponse.setConflicted(uploadResponse1.isConflicted());
            }
        }
        return uploadResponse;

    }

    /**
     * Helps to check CHILDREN conflicts.
     */
    private ParseUploadSyncResponse.UploadResponse checkChildLevelConflicts(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, int localId,
                                                                            int typeOfParentElement) throws CloudError {

        ParseUploadSyncResponse.UploadResponse uploadResponse = new ParseUploadSyncResponse.UploadResponse();
        // -- For Page Level
        ArrayList<ParseUploadSyncResponse.PageEntitySync> pageEntitySyncArrayList = documentEntitySync.pageEntitySyncList;

        // Pages are checked in server order, and checking stops only when a lookup error other
        // than 4001 is thrown.
        Iterator<ParseUploadSyncResponse.PageEntitySync> pageSyncIterator = pageEntitySyncArrayList.iterator();

        while (pageSyncIterator.hasNext()) {

            ParseUploadSyncResponse.PageEntitySync pageEntitySync = pageSyncIterator.next();
            PageEntity pageDetails = null;
            try {
                pageDetails = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPageWithServerId(pageEntitySync.serverId);
                // The same up-to-date skip as updateChildLevelChangesFromServer, so both methods
                // consider the same pages.
                if (pageDetails.getLastModifiedDate() >= pageEntitySync.updateDate) { // To get latest Sync response from Server.
                    InkLog.i("InkSpace-DocumentDao", "Page details are up to date. Skipping Sync for this Page.");
                    continue; // Skip the Page
                }
            } catch (CloudError e) {
                // 4001: page not found locally
                if (e.getErrorCode() != 4001) {
                    throw e;
                }
            }
            // A server page unknown locally cannot conflict.
            if (pageDetails != null) {
                ParseUploadSyncResponse.UploadResponse uploadResponse1 = new ParseUploadSyncResponse.UploadResponse();

                // Only pages with some local edit are checked in depth; others keep the default
                // no-conflict response.
                if ((pageDetails.getEditStatus() == 1) || (pageDetails.getPageChildEditStatus() == 1)
                        || (pageDetails.getPagePropertyEditStatus() == 1)) {
                    // Checking further any conflicts at Child Level (Stroke Level)
                    uploadResponse1 = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).checkPageLevelConflicts(pageEntitySync, pageDetails, typeOfParentElement);
                }
                if (uploadResponse1.isConflicted()) {
                    // Conflict is introduced based on Child Strokes Level conflict.
                    uploadResponse.setConflicted(true);
                }
            }
        }
        return uploadResponse;
    }

    /**
     * Set Conflict status to a DOCUMENT and PAGE.
     */
    private void setPageConflictStatus(InkSpaceSyncDBHelper syncDbHelper, int documentId, int pageId) {
        // One value set is reused for both updates: conflict_status 1 on the base page and on its
        // base document.
        ContentValues values = new ContentValues();
        values.put("conflict_status", (short) 1);

        syncDbHelper.getDB().update("page_base", values, "local_id = ?", new String[]{String.valueOf(pageId)});
        syncDbHelper.getDB().update("document_base", values, "local_id = ?", new String[]{String.valueOf(documentId)});

        // Queues both ids so the conflict status is passed on after the sync.
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.DOCUMENT, documentId);
        ParseDownloadSyncResponse.addToUpdateConflictStatusList(ParseDownloadSyncResponse.CONFLICT_TYPE.PAGE, pageId);
    }

    /**
     * Gets a Document for its local id.
     */
    public DocumentEntity getDocument(int localId) throws CloudError {

        // Builds a merged view: the base row supplies synced values, and the edit row overrides
        // them where its local dates are newer.
        DocumentEntity baseDocumentEntity = null;
        InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // localId is an int, so concatenating it into the SQL produces only digits.
        String documentSQL = "select * from document_base where local_id= " + localId;
        Cursor cursor = syncDbHelper.getDB().rawQuery(documentSQL, null);

        // A missing base row is logged, not thrown; a document that exists only locally is still
        // found below.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            baseDocumentEntity = new DocumentEntity(cursor);
            syncDbHelper.closeCursor(cursor);
        } else {
            syncDbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
        }

        DocumentEntity documentEntity = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        documentSQL = "select * from document where local_id= " + localId;
        cursor = dbHelper.getDB().rawQuery(documentSQL, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntity = new DocumentEntity(cursor);
            // Edit-only document: each status is 1 when its local date is set. For example,
            // local_edit_date 5000 gives edit status 1, and -1 gives 0.
            if (baseDocumentEntity == null) {
                InkSpaceDBHelper.closeCursor(cursor);
                if (documentEntity.getLocalEditDate() != -1) {
                    documentEntity.setEditStatus(1);
                } else {
                    documentEntity.setEditStatus(0);
                }
                if (documentEntity.getLocalPropertyEditDate() != -1) {
                    documentEntity.setDocumentPropertyEditStatus(1);
                } else {
                    documentEntity.setDocumentPropertyEditStatus(0);
                }
                if (documentEntity.getLocalChildEditDate() != -1) {
                    documentEntity.setDocumentChildEditStatus(1);
                } else {
                    documentEntity.setDocumentChildEditStatus(0);
                }
                baseDocumentEntity = documentEntity;
            } else {
                // Both rows exist: edit values win only when the edit row's local_edit_date is
                // newer. For example, edit 2000 against base 1500 takes the edit name, preview,
                // file and delete status and sets edit status 1, while equal dates keep the base
                // values with status 0.
                if (documentEntity.getLocalEditDate() > baseDocumentEntity.getLocalEditDate()) {
                    baseDocumentEntity.setDocumentName(documentEntity.getDocumentName());
                    baseDocumentEntity.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                    baseDocumentEntity.setFilePath(documentEntity.getFilePath());
                    baseDocumentEntity.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                    baseDocumentEntity.setDeleteStatus(documentEntity.getDeleteStatus());
                    baseDocumentEntity.setEditStatus(1);
                    // The preview image path is taken from the edit row only for canvas documents.
                    if (baseDocumentEntity.getDocumentType() == 1) { // Document type is "NOTEBOOK"
                        baseDocumentEntity.setPreviewImagePath(documentEntity.getPreviewImagePath());
                    }
                } else {
                    baseDocumentEntity.setEditStatus(0);
                }
                // Property and child edit statuses are decided by their own date pairs, separately
                // from the document fields.
                if (documentEntity.getLocalPropertyEditDate() > baseDocumentEntity.getLocalPropertyEditDate()) {
                    baseDocumentEntity.setDocumentPropertyEditStatus(1);
                } else {
                    baseDocumentEntity.setDocumentPropertyEditStatus(0);
                }
                if (documentEntity.getLocalChildEditDate() > baseDocumentEntity.getLocalChildEditDate()) {
                    baseDocumentEntity.setDocumentChildEditStatus(1);
                } else {
                    baseDocumentEntity.setDocumentChildEditStatus(0);
                }
                // resolve_conflict is always taken from the edit row when one exists.
                baseDocumentEntity.setResolveConflict(documentEntity.getResolveConflict());
                InkSpaceDBHelper.closeCursor(cursor);
            }
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            // DOCUMENT_NOT_FOUND is thrown only when neither database has the document.
            if (baseDocumentEntity == null) {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
        }

        return baseDocumentEntity;
    }

    /**
     * Gets a Document for its server id.
     */
    public DocumentEntity getDocumentWithServerId(long serverId) throws CloudError {

        // Same merge as getDocument, but by server id, and the base row is required.
        DocumentEntity baseDocumentEntity = null;
        InkSpaceSyncDBHelper syncDbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String documentSQL = "select * from document_base where server_id= " + serverId;
        Cursor cursor = syncDbHelper.getDB().rawQuery(documentSQL, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            baseDocumentEntity = new DocumentEntity(cursor);

            syncDbHelper.closeCursor(cursor);

        } else {
            syncDbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");

            // Without a base row the document is reported missing even if an edit row exists.
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        DocumentEntity documentEntity = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        documentSQL = "select * from document where server_id= " + serverId;
        cursor = dbHelper.getDB().rawQuery(documentSQL, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentEntity = new DocumentEntity(cursor);
            // Edit values win under the same newer-local-edit-date rule as getDocument.
            if (documentEntity.getLocalEditDate() > baseDocumentEntity.getLocalEditDate()) {
                baseDocumentEntity.setDocumentName(documentEntity.getDocumentName());
                baseDocumentEntity.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                baseDocumentEntity.setFilePath(documentEntity.getFilePath());
                baseDocumentEntity.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                baseDocumentEntity.setDeleteStatus(documentEntity.getDeleteStatus());
                if (baseDocumentEntity.getDocumentType() == 1) { // Document type is "NOTEBOOK"
                    baseDocumentEntity.setPreviewImagePath(documentEntity.getPreviewImagePath());
                }
                baseDocumentEntity.setEditStatus(1);
            } else {
                baseDocumentEntity.setEditStatus(0);
            }
            if (documentEntity.getLocalPropertyEditDate() > baseDocumentEntity.getLocalPropertyEditDate()) {
                baseDocumentEntity.setDocumentPropertyEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentPropertyEditStatus(0);
            }
            if (documentEntity.getLocalChildEditDate() > baseDocumentEntity.getLocalChildEditDate()) {
                baseDocumentEntity.setDocumentChildEditStatus(1);
            } else {
                baseDocumentEntity.setDocumentChildEditStatus(0);
            }
            baseDocumentEntity.setResolveConflict(documentEntity.getResolveConflict());
            InkSpaceDBHelper.closeCursor(cursor);
        } else {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");

            // A missing base row has already thrown above, so a missing edit row simply returns
            // the base entity unchanged.
            if (baseDocumentEntity == null) {
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
        }
        return baseDocumentEntity;
    }


    /**
     * To get the entire document from the document table.
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getDocumentEdited(int documentId) throws CloudError {
        // Reads the edit table only. Callers in this class treat error code 4000 from this method
        // as "no edited copy".
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            InkSpaceDBHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Edit Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        cursor.moveToFirst();
        DocumentEntity entity = new DocumentEntity(cursor);
        InkSpaceDBHelper.closeCursor(cursor);

        return entity;
    }

    /**
     * To get the entire document (from document_base_table only)
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getBaseDocument(int documentId, InkSpaceSyncDBHelper dbHelper) throws CloudError {
        // Uses the helper the caller passes instead of the shared field, so it works inside a
        // transaction the caller opened on that helper.
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document_base where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        cursor.moveToFirst();
        DocumentEntity entity = new DocumentEntity(cursor);
        dbHelper.closeCursor(cursor);
        return entity;
    }

    /**
     * To get the entire document (from document_conflict table if it exists otherwise from
     * document_base_table)
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getConflictedDocument(int documentId) throws CloudError {
        // Prefers the server copy in document_conflict and falls back to document_base, so
        // manageConflictWithServerVersion and copyDocumentFromConflictToBaseTable also work when
        // no conflict row was written.
        DocumentEntity entity;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document_conflict where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            //Usually, the document_conflict table will have this document
            //if not, just consider the document from document_base
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
            rawQuery = "select * from document_base where local_id= " + documentId;
            cursor = dbHelper.getDB().rawQuery(rawQuery, null);
            if (cursor == null || cursor.getCount() <= 0) {
                dbHelper.closeCursor(cursor);
                InkLog.e("InkSpace-DocumentDao", "Base Document Not found !!!");
                throw CloudError.DOCUMENT_NOT_FOUND;
            }
            else
            {
                cursor.moveToFirst();
                entity = new DocumentEntity(cursor);
                dbHelper.closeCursor(cursor);
            }
        }
        else {
            cursor.moveToFirst();
            entity = new DocumentEntity(cursor);
            dbHelper.closeCursor(cursor);
        }

        return entity;
    }

    /**
     * To get only Conflicted document (from document_Conflict table only)
     * @param documentId
     * @return The DocumentEntity
     * @exception CloudError If any operation is a failure or the document is not found
     */
    public DocumentEntity getConflictedDocumentOnly(int documentId) throws CloudError {
        // Unlike getConflictedDocument there is no fallback: a missing conflict row throws
        // DOCUMENT_NOT_FOUND.
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery = "select * from document_conflict where local_id= " + documentId;
        Cursor cursor = dbHelper.getDB().rawQuery(rawQuery, null);
        if(cursor == null || cursor.getCount() <= 0) {
            dbHelper.closeCursor(cursor);
            InkLog.e("InkSpace-DocumentDao", "Conflicted Document Not found !!!");
            throw CloudError.DOCUMENT_NOT_FOUND;
        }

        cursor.moveToFirst();
        DocumentEntity entity = new DocumentEntity(cursor);
        dbHelper.closeCursor(cursor);
        return entity;
    }

    /**
     * Used to get the list of documents from both document_base_table and document_table
     * @param userId
     * @param sortOrder Order of sort
     * @return The List of document entity, possibly empty
     * @exception CloudError If any operation is a failure
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, InkSpaceFileManager.SortOrder sortOrder) throws CloudError{
        // Passing -1 for both drops the start-id clause and yields "limit -1", which SQLite treats
        // as no limit, so every non-deleted document of the user is listed.
        return getDocumentList(userId, -1, -1, sortOrder);
    }

    /**
     * Used to get the list of documents from both document_base_table and document_table after
     * the last loaded id, limited to the given size
     * @param userId
     * @param sortOrder Order of sort
     * @param lastLoadedId
     * @param size Count of documents
     * @return The List of document entity, possibly empty
     * @exception CloudError If any operation is a failure
     */
    public ArrayList<DocumentEntity> getDocumentList(String userId, int lastLoadedId, int size,
                                                     InkSpaceFileManager.SortOrder sortOrder) throws CloudError {

        Cursor cursor;
        // Paging filters on local_id past the last loaded id and sorts by created_date. For
        // example, lastLoadedId 40, size 20, ascending gives "and local_id > 40 order by
        // created_date ASC limit 20".
        boolean isAscending = sortOrder == InkSpaceFileManager.SortOrder.ASCENDING;
        boolean startIdPresent =  (lastLoadedId > 0);
        // The user id is bound as a parameter, and delete_status = 0 hides documents marked
        // deleted in either table.
        String where = " where user_id = ?";
        String[] whereArgs = {String.valueOf(userId)};
        String deletedDocFilterClause = " and delete_status = 0 ";
        String startFrom = startIdPresent?" and local_id" + ((isAscending)?" > ":" < " ) + lastLoadedId:"";

        String orderBy = " order by created_date" + ((isAscending)?" ASC ":" DESC " );
        String limit = " limit " + size;
        // Keyed by local id in insertion order: base rows keep their position, merged rows stay in
        // place, and edit-only rows are appended after them.
        LinkedHashMap<Integer, DocumentEntity> documentMap = new LinkedHashMap<>();

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        SQLiteDatabase syncDatabase = syncDBHelper.getDB();
        // Each table gets the same filter and limit separately, so one call can return up to twice
        // size entries. For example, size 20 with 20 base and 20 edit rows sharing 5 ids returns
        // 35.
        String rawQuery = "select * from document_base" + where + deletedDocFilterClause + startFrom + orderBy + limit;
        cursor = syncDatabase.rawQuery(rawQuery, whereArgs);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(cursor);
                documentMap.put(entity.getLocalId(), entity);

            } while (cursor.moveToNext());
        }
        syncDBHelper.closeCursor(cursor);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        SQLiteDatabase database = dbHelper.getDB();
        rawQuery = "select * from document" + where + deletedDocFilterClause + startFrom + orderBy + limit;
        cursor = database.rawQuery(rawQuery, whereArgs);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity documentEntity = new DocumentEntity(cursor);
                // Rows present in both tables are merged with the same newer-local-edit-date rules
                // as getDocument.
                if (documentMap.containsKey(documentEntity.getLocalId())) {
                    DocumentEntity baseDocument = documentMap.get(documentEntity.getLocalId());
                    // document details
                    if (documentEntity.getLocalEditDate() > baseDocument.getLocalEditDate()) {
                        baseDocument.setDocumentName(documentEntity.getDocumentName());
                        baseDocument.setPreviewImageStatus(documentEntity.getPreviewImageStatus());
                        baseDocument.setFilePath(documentEntity.getFilePath());
                        baseDocument.setFileUpdatedStatus(documentEntity.getFileUpdatedStatus());
                        baseDocument.setDeleteStatus(documentEntity.getDeleteStatus());
                        if(baseDocument.getDocumentType() == 1)
                            baseDocument.setPreviewImagePath(documentEntity.getPreviewImagePath());

                        baseDocument.setEditStatus(1);
                    } else {
                        baseDocument.setEditStatus(0);
                    }

                    // Document's property list details
                    if(documentEntity.getLocalPropertyEditDate() > baseDocument.getLocalPropertyEditDate()) {
                        baseDocument.setDocumentPropertyEditStatus(1);
                    } else {
                        baseDocument.setDocumentPropertyEditStatus(0);
                    }

                    // Document's children document details
                    if(documentEntity.getLocalChildEditDate() > baseDocument.getLocalChildEditDate()) {
                        baseDocument.setDocumentChildEditStatus(1);
                    } else {
                        baseDocument.setDocumentChildEditStatus(0);
                    }
                    baseDocument.setResolveConflict(documentEntity.getResolveConflict());
                } else {
                    // Edit-only rows are added as read, keeping the status columns stored in the
                    // edit row.
                    documentMap.put(documentEntity.getLocalId(), documentEntity);
                }
            } while (cursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return new ArrayList<>(documentMap.values());
    }

    /**
     * Get the list of documents from both base_document_table & document_table.
     * @return the list of DocumentEntity
     */
    public List<DocumentEntity> getDocumentList(List<Integer> localIds) throws CloudError {
        Cursor cursor;
        LinkedHashMap<Integer, DocumentEntity> documentMap = new LinkedHashMap<>();
        // Joins the ids into a comma-separated list for the IN clause. For example, [3, 7, 9]
        // becomes "3,7,9".
        String localIdStr = "";
        for(int i=0; i< localIds.size(); i++) {
            localIdStr = localIdStr + localIds.get(i);
            if(i+1 < localIds.size())
                localIdStr = localIdStr + ",";
        }
        String where = " where local_id in(" + localIdStr + ")";

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        SQLiteDatabase syncDatabase = syncDBHelper.getDB();
        String rawQuery = "select * from document_base" + where ;
        cursor = syncDatabase.rawQuery(rawQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(cursor);
                documentMap.put(entity.getLocalId(), entity);

            } while (cursor.moveToNext());
            InkSpaceDBHelper.closeCursor(cursor);
        }
        syncDBHelper.closeCursor(cursor);

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String rawQuery1 = "select * from document" + where;
        cursor = dbHelper.getDB().rawQuery(rawQuery1, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity documentEntity = new DocumentEntity(cursor);
                // Here an edit row replaces the base entity whole instead of being merged, while
                // the key keeps the base row's position in the map.
                documentMap.put(documentEntity.getLocalId(), documentEntity);
            } while (cursor.moveToNext());
            InkSpaceDBHelper.closeCursor(cursor);
        }
        InkSpaceDBHelper.closeCursor(cursor);

        return new ArrayList<>(documentMap.values());
    }

    /**
     * Used to update delete status of the document.
     * Marks the document as deleted and edited, keeps the sync status 'SYNCING' if it is syncing
     * and sets it to 'NOT_SYNCED' otherwise, then marks the base document as deleted too.
     * @param userId
     * @param documentId
     * @param forceDeletion
     * @return No.of updated rows
     * @exception CloudError If any operation is a failure
     */
    public Integer updateDeleteStatus(String userId, int documentId, boolean forceDeletion) throws CloudError {
        // Makes sure an edit row exists before it is changed; false from the copy is reported as
        // INTERNAL_ERROR.
        if(!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            dbHelper.getDB().beginTransactionNonExclusive();
            InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
            // A document that is mid-upload stays SYNCING; any other state becomes NOT_SYNCED so
            // the deletion is uploaded.
            syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

            ContentValues values = new ContentValues();
            // force_delete_status is written only on request and otherwise keeps its stored value.
            if(forceDeletion)
                values.put("force_delete_status", 1);
            values.put("delete_status", 1);
            values.put("edit_status", 1);
            values.put("sync_status", syncStatus.ordinal());
            values.put("local_edit_date", System.currentTimeMillis());
            // updateDocument throws DOCUMENT_NOT_FOUND itself when no row changes, which the catch
            // below passes through.
            int mainDocDeletedCount = updateDocument(dbHelper, documentId, values);
            InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected = " + mainDocDeletedCount);
            if(mainDocDeletedCount == 0)
                throw CloudError.DOCUMENT_NOT_FOUND;
            else {
                InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                // The base row is marked deleted on the sync database, outside the edit-database
                // transaction opened above; a sync database that fails to open leaves the base row
                // unchanged.
                if(syncDBHelper.initDB()) {
                    values = new ContentValues();
                    values.put("delete_status", 1);
                    int baseDocDeletedCount = syncDBHelper.getDB().update("document_base", values,
                                                                          "local_id =?",
                                                                          new String[] {String.valueOf(documentId)});
                    InkLog.i("InkSpace-DocumentDao", "Delete Documents - No.of rows affected in base document = " + baseDocDeletedCount);
                }
            }

            dbHelper.getDB().setTransactionSuccessful();
            return mainDocDeletedCount;
        } catch (Exception e) {
            // CloudError passes through unchanged; anything else becomes INTERNAL_ERROR and the
            // edit transaction rolls back in finally.
            throw (e instanceof CloudError? (CloudError)e : CloudError.INTERNAL_ERROR);
        } finally {
            if (dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Get the overall count of the documents marked as some other status than 'SYNCED'
     * @param userId
     * @return count of rows that are not in sync
     */
    public int getOverallSyncStatus(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String userWhereClause = " where user_id= ?";
        // Counts only edit-table rows of this user whose sync_status differs from 2; documents
        // present only in document_base are not counted.
        String syncWhereClause = " and sync_status != 2";
        Cursor cursor = dbHelper.getDB().rawQuery("select count(*) from document" + userWhereClause + syncWhereClause,
                                                  new String[] {String.valueOf(userId)});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(cursor);
        return count;
    }

    /**
     * Add Meta data for the document
     * @param userId
     * @param documentId
     * @param name
     * @param value
     * @exception CloudError. In case of any failure during the transaction.
     */
    public void addMetaData(String userId, int documentId, String name, String value) throws CloudError {
        // Copying first puts the base properties into document_property, so the update below finds
        // an existing property instead of duplicating it.
        if(!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
            // Read before the transaction opens, from the edit row the copy just ensured.
            syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

            ContentValues values = new ContentValues();
            values.put("document_id", documentId);
            values.put("property", name);
            values.put("value", value);
            String udpateIdWhere = "document_id = ? AND property = ? ";
            String[] args = {String.valueOf(documentId), name};
            dbHelper.getDB().beginTransactionNonExclusive();
            // Update-then-insert: an existing property of the same name gets the new value, and
            // otherwise a new row is added. For example, setting "color" twice leaves one row with
            // the second value.
            int rowsUpdated = dbHelper.getDB().update("document_property", values, udpateIdWhere, args);
            if (rowsUpdated > 0) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated metadata for document @" + documentId + " [" + values.toString() + "]");
                ContentValues docValues = new ContentValues();
                docValues.put("sync_status", syncStatus.ordinal());
                docValues.put("document_property_edit_status", 1);
                // Either path marks the document's properties as edited now, which getDocument
                // compares with the base row's property date.
                docValues.put("local_property_edit_date", System.currentTimeMillis());

                int affected = updateDocumentEditStatusWithValues(dbHelper, documentId, docValues);
                if(affected <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for document @" + documentId + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                }
            } else {
                long rowInserted = dbHelper.getDB().insert("document_property", "", values);
                if(rowInserted <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for document @" + documentId + " [" + values.toString() + "]");
                    throw CloudError.INTERNAL_ERROR;
                } else {
                    InkLog.i("InkSpace-DocumentDao", "Successfully added metadata for document @" + documentId + " [" + values.toString() + "]");
                    ContentValues docValues = new ContentValues();
                    docValues.put("sync_status", syncStatus.ordinal());
                    docValues.put("document_property_edit_status", 1);
                    docValues.put("local_property_edit_date", System.currentTimeMillis());
                    int affected = updateDocumentEditStatusWithValues(dbHelper, documentId, docValues);
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back the inserted property row.
                    if(affected <= 0)
                        return;
                }
            }
            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            throw (e instanceof CloudError? (CloudError)e : CloudError.INTERNAL_ERROR);
        } finally {
            if (dbHelper.getDB().inTransaction())
                dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Delete Meta data for the document
     * @param userId
     * @param documentId
     * @param name
     * @exception CloudError. In case of any failure during the transaction.
     */
    public void deleteMetaData(String userId, int documentId, String name) throws CloudError {
        if(!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            dbHelper.getDB().beginTransactionNonExclusive();
            String deleteIdWhere = "document_id = ? AND property = ? ";
            String[] args = {String.valueOf(documentId), name};
            // Deleting a property name that is not stored is reported as INTERNAL_ERROR rather
            // than treated as done.
            int count = dbHelper.getDB().delete("document_property", deleteIdWhere, args);
            if (count > 0) {
                // The sync status is read inside the open transaction, after the delete.
                InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
                syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING)? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

                ContentValues values = new ContentValues();
                values.put("sync_status", syncStatus.ordinal());
                values.put("document_property_edit_status", 1);
                values.put("local_property_edit_date", System.currentTimeMillis());

                int affected = updateDocumentEditStatusWithValues(dbHelper, documentId, values);
                if(affected <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + documentId + ") name : " + name);
                    throw CloudError.INTERNAL_ERROR;
                } else
                    InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from document (document_id = " + documentId + ") name : " + name);
            } else {
                InkLog.i("InkSpace-DocumentDao", "Failed to delete metadata from document (document_id = " + documentId + ") name : " + name);
                throw CloudError.INTERNAL_ERROR;
            }
            dbHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            throw (e instanceof CloudError? (CloudError)e : CloudError.INTERNAL_ERROR);
        } finally {
            dbHelper.getDB().endTransaction();
        }
    }



    public List<MetaDataEntity> getMetaDataList(int docId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Reads the edit database's properties only; an empty list means no properties or no edit
        // copy.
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
     * Convenience overload that opens the sync database with the application context before
     * reading the base properties.
     */
    public List<MetaDataEntity> getMetaDataListBase(int docId) throws CloudError {
        InkSpaceSyncDBHelper dbSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!dbSyncHelper.initDB())
            throw CloudError.INTERNAL_ERROR;
        return getMetaDataListBase(docId, dbSyncHelper);
    }

    /**
     * Initializes the given helper again before querying, so callers may pass a helper that is not
     * open yet.
     */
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
     * Expects the caller to have opened the helper; unlike the base variant it does not call
     * initDB.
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
     * Returns null, not an error, when the edit table has no property of this name.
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
     * Returns null when the base table has no property of this name.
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
     * Looks in the conflict table first and falls back to the base table, matching
     * getConflictedDocument; null when neither holds the property.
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

    public int updateDocumentName(String userId, int documentId, String name) throws CloudError {
        // Ensures an edit row exists, then rewrites the name in it and marks the document edited
        // now; the base row is left as it is until the next sync.
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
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
     * Same pattern as updateDocumentName for the preview image status.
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
     * Synchronized on this instance, so concurrent updates through it are serialized; zero
     * affected rows becomes DOCUMENT_NOT_FOUND.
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
     * Unlike updateDocument, zero affected rows is returned rather than thrown;
     * copyDocumentFromBaseToMain checks for exactly one.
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
     * The edit row's status wins; the base row is read only when no edit row exists.
     */
    public InkSpaceFileManager.SyncStatus getDocumentSyncStatus(int documentId) throws CloudError {

        Cursor syncCursor = null;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        String selectQuery = "select sync_status from document where local_id = " + documentId;
        syncCursor = dbHelper.getDB().rawQuery(selectQuery, null);

        if (syncCursor.moveToFirst()) {
            // The stored integer indexes SyncStatus.values(), so the column must hold a valid
            // ordinal; a value outside the enum's range throws ArrayIndexOutOfBoundsException.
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
     * Thin pass-through to updateDocument, used by the metadata methods.
     */
    public int updateDocumentEditStatusWithValues(InkSpaceDBHelper dbHelper, int documentId, ContentValues values)
            throws CloudError {
        return updateDocument(dbHelper, documentId, values);
    }

    /**
     * Writes the bytes to storage first and then records the path, size and file_updated_status 1
     * on the edit row.
     */
    public synchronized String saveData(byte[] data, int documentId) throws CloudError {
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;
        CacheFile cacheFile = Utilities.saveDataToStorageSpace(data, false, documentId, true);
        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
        syncStatus = (syncStatus == InkSpaceFileManager.SyncStatus.SYNCING) ? syncStatus : InkSpaceFileManager.SyncStatus.NOT_SYNCED;

        ContentValues values = new ContentValues();
        values.put("file_path", cacheFile.getFilePath());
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
     * Saves the preview file first, then stores its path with preview_image_status 1 on the edit
     * row.
     */
    public synchronized String savePreviewImage(byte[] data, boolean isNote, int documentId) throws Exception {
        if (!copyDocumentFromBaseToMain(documentId))
            throw CloudError.INTERNAL_ERROR;

        CacheFile cacheFile = Utilities.savePreviewImage(data, isNote, documentId);
        InkSpaceFileManager.SyncStatus syncStatus = getDocumentSyncStatus(documentId);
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

    /**
     * Delegates directly to Utilities; nothing is read from or written to the database.
     */
    public byte[] fetchData(String filePath, boolean canDeleteAfterRead) {
        return Utilities.fetchDataFromStorageSpace(filePath, canDeleteAfterRead);
    }

    /**
     * Returns 0 when the document has no base row, meaning it has not been synced yet.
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
     * Reads the edit table only; a missing edit row throws DOCUMENT_NOT_FOUND.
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
     * A missing base row throws DOCUMENT_NOT_FOUND, which insertDocumentFromServerToTable
     * tolerates as error 4000.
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
     * Edit table only; a missing row is reported as INTERNAL_ERROR rather than DOCUMENT_NOT_FOUND.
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

    /**
     * Update the status of the document to ERROR.
     *
     * @param documentId Document ID
     * @throws CloudError DB not found error type.
     */
    public void setSynError(int documentId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            dbHelper.getDB().beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.ERROR.ordinal());
            // Only rows still SYNCING move to ERROR, so rows that already finished or were never
            // sent keep their status.
            String selectionQuery = "local_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            String[] selectionArguments = new String[] { String.valueOf(documentId) };
            int affectedRowCount = dbHelper.getDB().update("document", values, selectionQuery, selectionArguments);

            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + documentId + " [document_sync_error] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            // The same argument array is reused: its only value, the document id, now matches
            // document_id on pages and elements.
            selectionQuery = "document_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            affectedRowCount = dbHelper.getDB().update("page", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID" + documentId + " [page_sync_error] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            affectedRowCount = dbHelper.getDB().update("element", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId" + documentId + " [element_sync_error] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                // Anything that is not a CloudError can only be unchecked here, so it is rethrown
                // as is.
                throw e;
            }
        } finally {
            dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Update the status of the document to NOT_SYNCED.
     *
     * @param documentId Document ID
     * @throws CloudError DB not found error type.
     */
    public void setSynStatusNotSynced(int documentId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            throw CloudError.INTERNAL_ERROR;
        }
        try {
            dbHelper.getDB().beginTransactionNonExclusive();

            ContentValues values = new ContentValues();
            values.put("sync_status", InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal());
            // Same scope as setSynError, but SYNCING rows of the document, its pages and its
            // elements go back to NOT_SYNCED.
            String selectionQuery = "local_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            String[] selectionArguments = new String[] { String.valueOf(documentId) };
            int affectedRowCount = dbHelper.getDB().update("document", values, selectionQuery, selectionArguments);

            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ document#" + documentId + " [document_not_synced] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            selectionQuery = "document_id = ? AND sync_status = " + InkSpaceFileManager.SyncStatus.SYNCING.ordinal();
            affectedRowCount = dbHelper.getDB().update("page", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ page#documentID" + documentId + " [page_not_synced] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            affectedRowCount = dbHelper.getDB().update("element", values, selectionQuery, selectionArguments);
            InkLog.i("InkSpace-DocumentDao", "No.of rows affected with update query @ element#documentId" + documentId + " [element_not_synced] = " + affectedRowCount + " Values : [" + values.toString() + "]");

            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw e;
            }
        } finally {
            dbHelper.getDB().endTransaction();
        }
    }

    /**
     * Returns the list of document details which needs to sync.
     *
     * @param userId The authenticated user id.
     * @throws CloudError DB not found error type.
     */
    public ArrayList<DocumentEntity> getDocumentsToSync(String userId) throws CloudError {
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Documents waiting to upload are NOT_SYNCED or ERROR; SYNCING and SYNCED rows are left
        // out.
        String selectionQuery = "user_id = ? AND (sync_status = ? OR sync_status = ?)";
        String[] selectionArguments = new String[] { userId, String.valueOf(InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal()), String.valueOf(InkSpaceFileManager.SyncStatus.ERROR.ordinal()) };

        ArrayList<DocumentEntity> documentList = new ArrayList<>();

        Cursor listCursor = dbHelper.getDB().query("document", null, selectionQuery, selectionArguments, null, null, null);

        if (listCursor != null && listCursor.getCount() > 0) {
            listCursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(listCursor);
                documentList.add(entity);
            } while (listCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(listCursor);

        return documentList;
    }

    /**
     * Delete the locally edited document and its references.
     *
     * @param documentId Document ID
     * @return Result of the deletion, 0 on failure.
     * @throws CloudError DB not found error type.
     */
    public synchronized int deleteDocument(int documentId) throws CloudError {

        // Removes the edit copy regardless of its edit flags; the base row stays and gets
        // edit_status 0.
        dbHelper = InkSpaceDBHelper.getInstance(context);

        /** Local variables **/
        int status;

        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            /** Beginning transaction **/
            dbHelper.getDB().beginTransactionNonExclusive();

            status = deleteEditedDocumentReferencesForceFully(dbHelper, documentId);

            dbHelper.getDB().setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            status = 0;
        } finally {
            if (dbHelper.getDB().inTransaction()) {
                dbHelper.getDB().endTransaction();
            }
        }
        return status;
    }

    /**
     * Delete the base document and its references.
     *
     * @param documentId Document ID
     * @return No.of rows deleted
     * @throws CloudError DB not found error type, or document not found.
     */
    public int deleteDocumentBase(int documentId) throws CloudError {
        // Deletes the synced copy with its pages, files and properties in one sync-database
        // transaction.
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!inkSpaceSyncDBHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        int affectedRowCount;
        try {
            /** Beginning transaction **/
            inkSpaceSyncDBHelper.getDB().beginTransactionNonExclusive();

            affectedRowCount = deleteBaseDocumentReferences(inkSpaceSyncDBHelper, documentId);

            // Zero deleted rows means there was no base document; DOCUMENT_NOT_FOUND is thrown and
            // the page deletions roll back.
            if (affectedRowCount <= 0) {
                InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_base#" + documentId);
                throw CloudError.DOCUMENT_NOT_FOUND;
            } else {
                InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT_BASE " + String.format("local_id=%s", documentId) + " is #" + affectedRowCount);
            }

            inkSpaceSyncDBHelper.getDB().setTransactionSuccessful();
        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        } finally {
            if (inkSpaceSyncDBHelper.getDB().inTransaction()) {
                inkSpaceSyncDBHelper.getDB().endTransaction();
            }
        }
        return affectedRowCount;
    }

    /**
     * Returns the content path of the document, looked up in the edit table first and then in the base table.
     *
     * @param documentId Document ID
     * @throws CloudError DB not found error type.
     */
    public String getContentPath(int documentId) throws CloudError {
        /** Local variables **/
        String contentPath;
        // The edit row's file path is preferred, since it points at local content.
        Cursor cur = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        /** Query for "file_path" in "edit table" **/
        String query =
                "select file_path from document where local_id = " + documentId;

        cur = dbHelper.getDB().rawQuery(query, null);

        if (cur != null && cur.moveToFirst()) {
            contentPath = cur.getString(0);
            InkSpaceDBHelper.closeCursor(cur);
        } else {
            InkLog.e("InkSpace-DocumentDao", "Content path not found in EDIT TABLE !");
            InkSpaceDBHelper.closeCursor(cur);

            // Falls back to the base row's path; with neither row present the method throws
            // INTERNAL_ERROR.
            InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (!inkSpaceSyncDBHelper.initDB()) {
                InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
                throw CloudError.INTERNAL_ERROR;
            }
            query =
                    "select file_path from document_base where local_id = " + documentId;

            cur = inkSpaceSyncDBHelper.getDB().rawQuery(query, null);

            if (cur != null && cur.moveToFirst()) {
                contentPath = cur.getString(0);
                inkSpaceSyncDBHelper.closeCursor(cur);
            } else {
                InkLog.e("InkSpace-DocumentDao", "Content path not found in BASE TABLE !");
                inkSpaceSyncDBHelper.closeCursor(cur);
                throw CloudError.INTERNAL_ERROR;
            }
        }
        return contentPath;
    }

    /**
     * Returns the number of edited pages of the given document in EDIT database.
     *
     * @param documentId Document ID
     * @return Number of edited pages for the given document.
     * @throws CloudError DB not found error type.
     */
    public int getEditedChildCount(int documentId) throws CloudError {

        int editedPagesCount = 0;
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        String[] countProjection = { "COUNT(*)" };
        // A page counts as edited when any of its three edit flags is non-zero.
        String selectionQuery = "document_id = ? AND (edit_status != 0 OR page_child_edit_status != 0 OR page_property_edit_status != 0)";
        String[] selectionArguments = new String[] { String.valueOf(documentId) };


        Cursor cursor = dbHelper.getDB().query("page", countProjection, selectionQuery, selectionArguments, null, null, null);

        if (cursor.moveToFirst()) {
            editedPagesCount = cursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(cursor);

        return editedPagesCount;
    }

    /**
     * Returns the list of deleted notebook.
     *
     * @param userId UserID
     * @return List of documents marked as deleted
     * @throws CloudError DB not found error type.
     */
    public ArrayList<DocumentEntity> getDeletedDocumentList(String userId) throws CloudError {

        /** Local variables **/
        String userIdCondition;
        String deleteStatusCondition;
        Cursor listCursor;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        userIdCondition = " where user_id = ?";
        // Lists edit rows marked deleted for the user; deletions held only in document_base are
        // not included.
        deleteStatusCondition = " and delete_status = 1 ";

        ArrayList<DocumentEntity> documentList = new ArrayList<>();

        listCursor = dbHelper.getDB().rawQuery("select * from document" + userIdCondition + deleteStatusCondition, new String[] { String.valueOf(userId) });

        if (listCursor != null && listCursor.getCount() > 0) {
            listCursor.moveToFirst();
            do {
                DocumentEntity entity = new DocumentEntity(listCursor);
                documentList.add(entity);
            } while (listCursor.moveToNext());
        }

        InkSpaceDBHelper.closeCursor(listCursor);

        return documentList;
    }

    /**
     * Returns No.of deleted documents in Edit DB.
     *
     * @return No.of deleted documents
     * @throws CloudError DB not found error type.
     */
    public int getDeleteDocumentCount() throws CloudError {

        /** Local variables **/
        String deleteStatusCondition;
        String documentIdCondition;
        Cursor listCursor;
        int count = 0;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao","Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        deleteStatusCondition = " where delete_status = 1 ";
        // Counts deleted edit rows across all users, but only those with a positive server id,
        // that is documents the server already knows.
        documentIdCondition = " and server_id > 0 ";

        listCursor = dbHelper.getDB().rawQuery("select count(*) from document" + deleteStatusCondition + documentIdCondition, null);

        if (listCursor != null && listCursor.getCount() > 0) {
            listCursor.moveToFirst();
            count = listCursor.getInt(0);
        }

        InkSpaceDBHelper.closeCursor(listCursor);

        return count;
    }
    /**
     * Returns the document id to insert in EDIT database.
     *
     * @return Current DocumentID
     * @throws CloudError DB not found error type.
     */
    public int getDocumentIdToInsert() throws CloudError {

        // Both counters default to 0 when a table has no sequence row yet, so an empty pair of
        // databases yields id 1.
        int editDocCount = 0;
        int baseDocCount = 0;
        Cursor cursor = null;

        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao","Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        /** Querying the last sequence value of the document table in EDIT database **/
        String query = "select seq from SQLITE_SEQUENCE where name='document'";
        cursor = dbHelper.getDB().rawQuery(query, null);
        if (cursor.moveToFirst())
            editDocCount = cursor.getInt(0);
        InkSpaceDBHelper.closeCursor(cursor);

        /** Querying the last sequence value of the document_base table in BASE database **/
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!inkSpaceSyncDBHelper.initDB()){
            InkLog.e("InkSpace-DocumentDao","Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        query = "select seq from SQLITE_SEQUENCE where name='document_base'";
        cursor = inkSpaceSyncDBHelper.getDB().rawQuery(query, null);
        if (cursor.moveToFirst())
            baseDocCount = cursor.getInt(0);
        inkSpaceSyncDBHelper.closeCursor(cursor);

        /** Proceeding with greater sequence value "+1" **/
        if (baseDocCount < editDocCount) {
            return editDocCount + 1;
        } else {
            return baseDocCount + 1;
        }
    }

    /**
     * Insert downloaded document/barebone details, metadata info from base table into main tables (document/document_property tables)
     * <p>
     *
     * @param documentId Document ID
     */
    public synchronized boolean copyDocumentFromBaseToMain(int documentId) throws CloudError {
        // Ensures the edit database holds the document before a local change: when it is absent,
        // the base row and its properties are copied into the edit tables.
        boolean isDocumentPresentInEditTable;
        /** Initiating **/
        dbHelper = InkSpaceDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.e("InkSpace-DocumentDao", "Failed to initiate database connection.");
            throw CloudError.INTERNAL_ERROR;
        }
        String selectQuery = "local_id = ?";
        String[] selectQueryParams = new String[] { String.valueOf(documentId) };
        String []selectedColumns = new String[]{"COUNT (*)"};
        Cursor cursor = dbHelper.getDB().query("document", selectedColumns, selectQuery, selectQueryParams, null, null, null);
        try {
            // The COUNT query returns one row; a non-zero count means an edit copy exists and
            // nothing is copied.
            if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
                isDocumentPresentInEditTable = true;
            } else {
                isDocumentPresentInEditTable = false;
            }
            InkLog.i("InkSpace-DocumentDao", "Is Document Present In Edit Table : " + isDocumentPresentInEditTable);
            if (!isDocumentPresentInEditTable) {
                InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
                if (!inkSpaceSyncDBHelper.initDB()) {
                    InkLog.e("InkSpace-DocumentDao", "Failed to initiate sync-database connection.");
                    throw CloudError.INTERNAL_ERROR;
                }
                DocumentEntity documentEntity;
                try {
                    documentEntity = getBaseDocument(documentId, inkSpaceSyncDBHelper);
                } catch (CloudError e) {
                    // With no base row there is nothing to copy, so true is returned and the
                    // caller's later update fails on its own if no edit row exists.
                    if (e.getErrorCode() == 4000) {
                        return true;
                    } else {
                        throw e;
                    }
                }
                try {
                    // The edit row and its properties are inserted in one edit-database
                    // transaction.
                    dbHelper.getDB().beginTransactionNonExclusive();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("local_id", documentEntity.getLocalId());
                    contentValues.put("server_id", documentEntity.getServerId());
                    contentValues.put("user_id", documentEntity.getUserId());
                    contentValues.put("version", documentEntity.getVersion());
                    contentValues.put("document_type", documentEntity.getDocumentType());
                    contentValues.put("name", documentEntity.getDocumentName());
                    contentValues.put("edit_status", documentEntity.getEditStatus());
                    contentValues.put("delete_status", documentEntity.getDeleteStatus());
                    contentValues.put("sync_status", documentEntity.getSyncStatus());
                    contentValues.put("conflict_status", documentEntity.getConflictStatus());
                    contentValues.put("upload_status", documentEntity.getUploadStatus());
                    contentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
                    contentValues.put("preview_image_path", documentEntity.getPreviewImagePath());
                    contentValues.put("file_size", documentEntity.getFileSize());
                    contentValues.put("file_path", documentEntity.getFilePath());
                    contentValues.put("last_sync_date", documentEntity.getLastSyncDate());
                    contentValues.put("created_date", documentEntity.getCreatedDate());
                    contentValues.put("last_modified_date", documentEntity.getModifiedDate());
                    contentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());
                    contentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());
                    contentValues.put("page_id", documentEntity.getPageId());
                    contentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());
                    contentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                    contentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                    contentValues.put("resolve_conflict", documentEntity.getResolveConflict());

                    // Local edit dates are copied unchanged, so getDocument's date comparison
                    // still sees the two rows as equal until a real edit.
                    contentValues.put("local_edit_date", documentEntity.getLocalEditDate());
                    contentValues.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
                    contentValues.put("local_child_edit_date", documentEntity.getLocalChildEditDate());

                    int currentLocalDocumentId = (int) dbHelper.getDB().insert("document", "", contentValues);
                    if (currentLocalDocumentId > 0) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully copied a document from base table to main table , document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                        // Each base property is copied to document_property; a failed insert
                        // aborts and rolls back the edit row too.
                        List<MetaDataEntity>  metaDataList = getMetaDataListBase(documentId, inkSpaceSyncDBHelper);
                        for (MetaDataEntity metadata : metaDataList) {
                            contentValues.clear();
                            contentValues.put("document_id", documentId);
                            contentValues.put("property", metadata.getProperty());
                            contentValues.put("value", metadata.getValue());

                            long result = dbHelper.getDB().insert("document_property", "", contentValues);
                            if (result < 0) {
                                InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + documentId + " ["+ contentValues.toString() +"]");
                                throw CloudError.INTERNAL_ERROR;
                            }
                        }
                        contentValues.clear();
                        contentValues.put("edit_status", 1);
                        // Marks the base row as having an edit copy; that update is on the sync
                        // database, outside this transaction.
                        int rowCount = updateBaseDocument(documentId, contentValues, inkSpaceSyncDBHelper);

                        // Exactly one base row must change; false leaves the transaction unmarked,
                        // so the finally block rolls back the copy.
                        if (rowCount == 1) {
                            dbHelper.getDB().setTransactionSuccessful();
                            return true;
                        } else {
                            return false;
                        }

                    } else {
                        InkLog.i("InkSpace-DocumentDao", "Failed to copy a document from base table to main table");
                        throw CloudError.INTERNAL_ERROR;
                    }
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
            } else {
                return true;
            }
        } catch (CloudError e) {
            throw e;
        } finally {
            // The COUNT cursor is closed on every path, including early returns and thrown errors.
            InkSpaceDBHelper.closeCursor(cursor);
        }
    }

    /**
     * Mirrors the edit copy of an uploaded document, with its pages and elements, into the base
     * tables of the sync database, using the server response for ids and versions. The edit rows
     * of unedited, fully synced items are then deleted, and the server-to-local id maps are filled
     * in.
     */
    public void copyValuesFromMainToBaseTable(ParseUploadSyncResponse.DocumentEntitySync documentEntitySync, InkSpaceSyncDBHelper syncDBHelper, boolean canUpdateVersion) throws CloudError {
        try {
            DocumentEntity documentEntity;
            try {
                documentEntity = getDocumentEdited(documentEntitySync.localId);
            } catch (CloudError e) {
                // Error 4000 means the edit copy was removed meanwhile, so there is nothing to
                // mirror.
                if (e.getErrorCode() == 4000) {
                    // Document no longer exists.
                    return;
                } else {
                    throw e;
                }
            }

            // Add document to the base table.
            ContentValues values = new ContentValues();
            // Server version and dates are written only when the caller allows it; otherwise the
            // base row keeps the ones it has.
            if (canUpdateVersion) {
                values.put("version", documentEntitySync.version);
                values.put("created_date", documentEntitySync.createDate);
                values.put("last_modified_date", documentEntitySync.updateDate);
                values.put("document_update_date", documentEntitySync.documentUpdateDate);
                values.put("document_property_update_date", documentEntitySync.propertyUpdateDate);
            }
            values.put("local_id", documentEntity.getLocalId());
            values.put("server_id", documentEntitySync.serverId);
            values.put("user_id", documentEntity.getUserId());
            values.put("document_type", documentEntity.getDocumentType());
            // An empty or null server name keeps the base name.
            if (documentEntitySync.name != null && documentEntitySync.name.length() > 0) {
                values.put("name", documentEntitySync.name);
            }
            // The base row is marked unedited only when the edit copy has no document, property or
            // child edits and is SYNCED.
            if ((documentEntity.getEditStatus() == 0) && (documentEntity.getDocumentPropertyEditStatus() == 0) && (documentEntity.getDocumentChildEditStatus() == 0) && (documentEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())) {
                values.put("edit_status", (short) 0);
            } else {
                values.put("edit_status", (short) 1);
            }
            values.put("delete_status", documentEntity.getDeleteStatus());
            values.put("sync_status", documentEntity.getSyncStatus());
            values.put("upload_status", documentEntity.getUploadStatus());

            if (documentEntitySync.previewImageStatus != null && documentEntitySync.previewImageStatus.length() > 0) {
                values.put("preview_image_status", documentEntitySync.previewImageStatus);
            }
            values.put("preview_image_path", documentEntity.getPreviewImagePath());

            values.put("file_size", documentEntity.getFileSize());
            values.put("file_path", documentEntity.getFilePath());
            values.put("last_sync_date", documentEntity.getLastSyncDate());
            values.put("file_updated_status", documentEntity.getFileUpdatedStatus());
            values.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());
            values.put("page_id", documentEntity.getPageId());
            values.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());

            // The local edit date is copied only for parts not still edited, so for a pending edit
            // the base keeps its older date and getDocument still finds the edit row newer.
            if (documentEntity.getEditStatus() != 1) {
                values.put("local_edit_date", documentEntity.getLocalEditDate());
            }
            if (documentEntity.getDocumentPropertyEditStatus() != 1) {
                values.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
            }
            if (documentEntity.getDocumentChildEditStatus() != 1) {
                values.put("local_child_edit_date", documentEntity.getLocalChildEditDate());
            }
            String selection = "local_id = ? ";
            String[] selectionArgs = {String.valueOf(documentEntitySync.localId)};
            // Update first, insert when no base row has this local id.
            if (syncDBHelper.getDB().update("document_base", values, selection, selectionArgs) == 1) {
                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a main table, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
            } else {
                int insertId = (int) syncDBHelper.getDB().insert("document_base", "", values);
                if (insertId <= 0) {
                    InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from main table.");
                    throw CloudError.INTERNAL_ERROR;
                }
                InkLog.i("InkSpace-DocumentDao", "Successfully inserted a document into base table from main table with values, document of type = " + documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
            }
            // When the server sent a property map, even an empty one, the base properties are
            // replaced with it.
            if ((documentEntitySync.properties != null) && (documentEntitySync.properties.size() >= 0)) {
                selection = "document_id =? ";
                selectionArgs = new String[]{String.valueOf(documentEntitySync.localId)};
                long deleteCount = syncDBHelper.getDB().delete("document_property_base",
                        selection,
                        selectionArgs);
                InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base document (document_id = " + documentEntitySync.localId + ")" + " deleted Count : " + deleteCount);
                for (String key : documentEntitySync.properties.keySet()) {
                    ContentValues documentPropertyValues = new ContentValues();
                    documentPropertyValues.put("document_id", documentEntitySync.localId);
                    documentPropertyValues.put("property", key);
                    documentPropertyValues.put("value", documentEntitySync.properties.get(key));
                    long insertCheck = syncDBHelper.getDB().insert("document_property_base", "", documentPropertyValues);
                    if (insertCheck < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @" + documentEntitySync.localId + " [" + documentPropertyValues.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }
            }
            // fill page info
            for (ParseUploadSyncResponse.PageEntitySync pageEntitySync : documentEntitySync.pageEntitySyncList) {
                // Pages deleted on the server are skipped, and error 4001 means the local page is
                // gone.
                if (!pageEntitySync.isDeleted) {
                    PageEntity pageEntity;
                    try{
                        pageEntity = PageDao.getInstance(context).getPageEdited(pageEntitySync.localId);
                    }catch(CloudError e){
                        if(e.getErrorCode() == 4001){
                            // Page no longer exists.
                            continue;
                        }else{
                            throw e;
                        }
                    }

                    ContentValues pageValues = new ContentValues();
                    pageValues.put("local_id", pageEntity.getLocalId());
                    pageValues.put("server_id", pageEntity.getServerId());
                    pageValues.put("document_id", pageEntity.getDocumentId());
                    pageValues.put("page_index", pageEntity.getPageIndex());
                    pageValues.put("version", pageEntity.getVersion());
                    pageValues.put("preview_image_path", pageEntity.getPreviewImagePath());
                    // Same unedited-and-SYNCED rule as for the document.
                    if ((pageEntity.getEditStatus() == 0) && (pageEntity.getPagePropertyEditStatus() == 0) && (pageEntity.getPageChildEditStatus() == 0) && (pageEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())) {
                        pageValues.put("edit_status", (short) 0);
                    } else {
                        pageValues.put("edit_status", (short) 1);
                    }
                    pageValues.put("delete_status", pageEntity.getDeleteStatus());
                    pageValues.put("sync_status", pageEntity.getSyncStatus());
                    pageValues.put("conflict_status", pageEntity.getConflictStatus());
                    pageValues.put("upload_status", pageEntity.getUploadStatus());
                    pageValues.put("last_sync_date", pageEntity.getLastSyncDate());
                    pageValues.put("created_date", pageEntity.getCreatedDate());
                    pageValues.put("last_modified_date", pageEntity.getLastModifiedDate());
                    pageValues.put("page_property_edit_status", pageEntity.getPagePropertyEditStatus());
                    pageValues.put("page_child_edit_status", pageEntity.getPageChildEditStatus());
                    pageValues.put("page_update_date", pageEntity.getPageUpdateDate());
                    pageValues.put("page_property_update_date", pageEntity.getPagePropertyUpdateDate());

                    // Same partial copying of local dates as for the document, for the same
                    // reason.
                    if (pageEntity.getEditStatus() != 1) {
                        pageValues.put("local_edit_date", pageEntity.getLocalEditDate());
                    }
                    if (pageEntity.getPagePropertyEditStatus() != 1) {
                        pageValues.put("local_property_edit_date", pageEntity.getLocalPropertyEditDate());
                    }
                    if (pageEntity.getPageChildEditStatus() != 1) {
                        pageValues.put("local_child_edit_date", pageEntity.getLocalChildEditDate());
                    }

                    selection = "local_id = ? ";
                    selectionArgs = new String[]{String.valueOf(pageEntitySync.localId)};
                    if (syncDBHelper.getDB().update("page_base", pageValues, selection, selectionArgs) == 1) {
                        InkLog.i("InkSpace-DocumentDao", "Successfully updated a base page with values from a main table, pageID#" + pageEntity.getLocalId() + " : of document#" + pageEntity.getDocumentId() + ")");
                    } else {
                        int insertId = (int) syncDBHelper.getDB().insert("page_base", "", pageValues);
                        if (insertId <= 0) {
                            InkLog.e("InkSpace-DocumentDao", "Failed to insert page into base table from main table");
                            throw CloudError.INTERNAL_ERROR;
                        }
                        InkLog.i("InkSpace-DocumentDao", "Successfully inserted a page into base table from main table with values, pageID#" + pageEntity.getLocalId() + " : document#" + pageEntity.getDocumentId() + ")");
                    }
                    if ((pageEntitySync.properties != null) && (pageEntitySync.properties.size() >= 0)) {
                        selection = "page_id =? ";
                        selectionArgs = new String[]{String.valueOf(pageEntitySync.localId)};

                        long deleteCount = syncDBHelper.getDB().delete("page_property_base",
                                selection,
                                selectionArgs);
                        InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from base page (page_id = " + pageEntitySync.localId + ")" + " deleted Count : " + deleteCount);
                        for (String key : pageEntitySync.properties.keySet()) {
                            ContentValues pagePropertyValues = new ContentValues();
                            pagePropertyValues.put("page_id", pageEntitySync.localId);
                            pagePropertyValues.put("property", key);
                            pagePropertyValues.put("value", pageEntitySync.properties.get(key));
                            long insertCheck = syncDBHelper.getDB().insert("page_property_base", "", pagePropertyValues);
                            if (insertCheck < 0) {
                                InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base page @" + pageEntitySync.localId + " [" + pagePropertyValues.toString() + "]");
                                throw CloudError.INTERNAL_ERROR;
                            }
                        }
                    }

                    // fill element info
                    for (ParseUploadSyncResponse.ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {
                        // Elements deleted on the server are skipped; error 4002 means the local
                        // element is gone.
                        if (!elementEntitySync.isDeleted) {
                            ElementDao elementDao = ElementDao.getInstance(context);
                            ElementEntity elementEntity;
                            try{
                                elementEntity = elementDao.getElementEdited(elementEntitySync.localId);
                            } catch(CloudError e) {
                                if(e.getErrorCode() == 4002) {
                                    // Do nothing
                                    continue;
                                }else {
                                    throw e;
                                }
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
                            // Elements carry only the one edit flag, so only it and the sync
                            // status decide the base edit status.
                            if ((elementEntity.getEditStatus() == 0) && (elementEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal())) {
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

                            // The element's local edit date is copied only when it is not still
                            // edited.
                            if (elementEntity.getEditStatus() != 1) {
                                elementValues.put("local_edit_date", elementEntity.getLocalEditDate());
                            }

                            selection = "local_id = ? ";
                            selectionArgs = new String[]{String.valueOf(elementEntitySync.localId)};

                            if (syncDBHelper.getDB().update("element_base", elementValues, selection, selectionArgs) == 1) {
                                InkLog.i("InkSpace-DocumentDao", "Successfully updated a base element with values from a main table, pageID#" + elementEntity.getLocalId() + " : of document#" + elementEntity.getDocumentId() + ")");
                            } else {
                                int insertId = (int) syncDBHelper.getDB().insert("element_base", "", elementValues);
                                if (insertId <= 0) {
                                    InkLog.e("InkSpace-DocumentDao", "Failed to inserted a element into base table from main table.");
                                    throw CloudError.INTERNAL_ERROR;
                                }
                                InkLog.i("InkSpace-DocumentDao", "Successfully inserted a element into base table from main table with values, elementID#" + elementEntity.getLocalId() + " : pageID#" + elementEntity.getPageId() + " : documentID#" + elementEntity.getDocumentId() + ")");
                            }

                            // Element properties are replaced in element_property_base when the
                            // server sent a map.
                            if ((elementEntitySync.properties != null) && (elementEntitySync.properties.size() >= 0)) {
                                selection = "element_id =? ";
                                selectionArgs = new String[]{String.valueOf(elementEntitySync.localId)};
                                long deleteCount = syncDBHelper.getDB().delete("element_property_base",
                                        selection,
                                        selectionArgs);
                                InkLog.i("InkSpace-DocumentDao", "Successfully deleted metadata from element (element_id = " + elementEntitySync.localId + ")" + " deleted Count : " + deleteCount);
                                for (String key : elementEntitySync.properties.keySet()) {
                                    ContentValues elementPropertyValues = new ContentValues();
                                    elementPropertyValues.put("element_id", elementEntitySync.localId);
                                    elementPropertyValues.put("property", key);
                                    elementPropertyValues.put("value", elementEntitySync.properties.get(key));
                                    long insertCheck = syncDBHelper.getDB().insert("element_property_base", "", elementPropertyValues);
                                    if (insertCheck < 0) {
                                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for element @" + elementEntitySync.localId + " [" + elementPropertyValues.toString() + "]");
                                        throw CloudError.INTERNAL_ERROR;
                                    }
                                }
                            }

                            // Delete the element when it is unedited and its sync status is 2.
                            if (elementEntity.getEditStatus() == 0 && elementEntity.getSyncStatus() == 2) {
                                // The base row for the element is already written above, so
                                // deleting the edit copy keeps a synced record.
                                elementDao.deleteElement(elementEntity.getLocalId());
                            }

                            // Records the server-to-local mapping for the element when it is
                            // missing, using the document's user id.
                            int elementId = elementDao.getUniqueElementId(syncDBHelper, elementEntitySync.serverId);
                            if (elementId == -1) {
                                ContentValues elementIdValue = new ContentValues();
                                elementIdValue.put("id", elementEntity.getLocalId());
                                elementIdValue.put("server_id", elementEntitySync.serverId);
                                elementIdValue.put("user_id", documentEntity.getUserId());
                                elementDao.insertUniqueElementId(syncDBHelper, elementIdValue);
                            }
                        }
                    }

                    // Delete the page when it and its properties are unedited and its sync status is 2.
                    if (pageEntity.getEditStatus() == 0 && pageEntity.getPagePropertyEditStatus() == 0
                            && pageEntity.getSyncStatus() == 2) {
                        PageDao.getInstance(context).deletePage(pageEntity.getLocalId());
                    }

                    // Same mapping step for the page, after its elements are handled.
                    int pageId = PageDao.getInstance(context).getUniquePageId(syncDBHelper, pageEntitySync.serverId);
                    if (pageId == -1) {
                        ContentValues pageIdValue = new ContentValues();
                        pageIdValue.put("id", pageEntity.getLocalId());
                        pageIdValue.put("server_id", pageEntitySync.serverId);
                        pageIdValue.put("user_id", documentEntity.getUserId());
                        PageDao.getInstance(context).insertUniquePageId(syncDBHelper, pageIdValue);
                    }

                } // end of if !pageEntitySync.isDeleted
            } // end of for pageEntitySync

            // Delete the document when it and its properties are unedited and its sync status is 2.
            if (documentEntity.getEditStatus() == 0 &&
                    documentEntity.getDocumentPropertyEditStatus() == 0 &&
                    documentEntity.getSyncStatus() == 2) {
                // Uses the force delete, which also resets the base row's edit_status to 0.
                deleteDocument(documentEntity.getLocalId());
            }

            // Records the document's server-to-local mapping if it is not there yet; later syncs
            // reuse the local id through getUniqueDocumentId.
            int documentId = getUniqueDocumentId(syncDBHelper, documentEntitySync.serverId);
            if (documentId == -1) {
                ContentValues documentIdValue = new ContentValues();
                documentIdValue.put("id", documentEntity.getLocalId());
                documentIdValue.put("server_id", documentEntitySync.serverId);
                documentIdValue.put("user_id", documentEntity.getUserId());
                documentDao.insertUniqueDocumentId(syncDBHelper, documentIdValue);
            }
        }catch(CloudError e){
            throw e;
        }catch(Exception e){
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
    * Dao class to perform all the database related operations
    */
    /**
     * Deletes all documents from the base, conflict and edit tables along with the processed upload data.
     */
    public void deleteAllDocuments() throws CloudError {

        // A sync database that fails to open makes this a no-op that returns normally.
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB()) {
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(context);
            try {
                // The base and conflict deletions run in a sync-database transaction, and the edit
                // deletions and processed-data cleanup in an edit-database transaction.
                syncDBHelper.getDB().beginTransactionNonExclusive();
                int deletedRowCount = clearBaseDocuments(syncDBHelper);
                InkLog.i(TAG, "Document Base Table - Deleted rows count =" + deletedRowCount);
                deletedRowCount = clearConflictDocuments(syncDBHelper);
                InkLog.i(TAG, "Document Conflict Table - Deleted rows count =" + deletedRowCount);
                dbHelper = InkSpaceDBHelper.getInstance(context);
                // If the edit database fails to open, neither transaction is marked successful, so
                // the base and conflict deletions roll back and the method returns without an
                // error.
                if (dbHelper.initDB()) {
                    dbHelper.getDB().beginTransactionNonExclusive();
                    deletedRowCount = clearEditDocuments(dbHelper);
                    InkLog.i(TAG, "Document Edit Table - Deleted rows count =" + deletedRowCount);
                    UploadSyncManager.getInstance(context).deleteProcessedDataEntriesFromDB(dbHelper);
                    // The edit transaction is marked before the sync one; both commit in the
                    // finally block.
                    dbHelper.getDB().setTransactionSuccessful();
                    syncDBHelper.getDB().setTransactionSuccessful();
                }
            } catch (Exception e) {
                // Exceptions are logged and reported to the caller as INTERNAL_ERROR, and the
                // clear is rolled back.
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            } finally {
                // The edit transaction ends first, then the sync one; each is only ended if still
                // open.
                if (dbHelper.getDB() != null && dbHelper.getDB().inTransaction()) {
                    dbHelper.getDB().endTransaction();
                }
                if (syncDBHelper.getDB().inTransaction()) {
                    syncDBHelper.getDB().endTransaction();
                }
            }
        }
    }

    /**
     * check if a document has been marked as conflict.
     *
     * @param localId
     * @throws CloudError
     */
    public boolean isDocumentConflicted(int localId) throws CloudError {
        boolean isConflicted = false;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);

        if (!dbHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // Reads the flag from document_base only; a missing base row gives false.
        String sqlQuery = "select conflict_status from document_base where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) == 1) {
                isConflicted = true;
            } else {
                isConflicted = false;
            }
        } else {
            InkLog.d(TAG, "Base Document Not Found !!!");
        }

        dbHelper.closeCursor(cursor);
        return isConflicted;
    }

    public boolean isDocumentConflictResolvingInProgress(int documentId) throws CloudError {
        boolean isPageConflictResolvingInProgress = false;

        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(context);
        if (!dBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        // Any non-zero resolve_conflict on the edit row counts as in progress; a missing edit row
        // gives false.
        Cursor cursor = dBHelper.getDB().query("document",
                new String[]{"resolve_conflict"},
                "local_id = ?",
                new String[]{String.valueOf(documentId)},
                null,
                null,
                null);

        boolean isDataAvailable = cursor.moveToFirst();
        if (isDataAvailable == true) {
            int resolveConflictStatus = cursor.getInt(0);
            if (resolveConflictStatus != 0) {
                isPageConflictResolvingInProgress = true;
            } else {
                isPageConflictResolvingInProgress = false;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return isPageConflictResolvingInProgress;
    }

    public boolean isPageConflictResolvingInProgress(int documentId) throws CloudError {
        boolean isPageConflictResolvingInProgress = false;

        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(context);
        if (!dBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        // Counts the document's pages that are SYNCING with a non-zero resolve_conflict; one such
        // page is enough.
        Cursor cursor = dBHelper.getDB().query("page",
                new String[]{"COUNT(*)"},
                "document_id = ? AND sync_status = ? AND resolve_conflict != ?",
                new String[]{String.valueOf(documentId),
                        String.valueOf(InkSpaceFileManager.SyncStatus.SYNCING.ordinal()),
                        String.valueOf(0)},
                null,
                null,
                null);

        boolean isDataAvailable = cursor.moveToFirst();
        if (isDataAvailable == true) {
            int count = cursor.getInt(0);
            if (count != 0) {
                isPageConflictResolvingInProgress = true;
            } else {
                isPageConflictResolvingInProgress = false;
            }
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return isPageConflictResolvingInProgress;
    }

    public void resetResolveConflictFlag(int documentId) throws CloudError {
        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (!editDBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        ContentValues values = new ContentValues();
        values.put("resolve_conflict", (short) 0);
        // Only a flag of exactly 1 is reset to 0; other non-zero values, such as the 2 set by
        // manageConflictInsertAsNewRecord, are left unchanged.
        int updateCount = editDBHelper.getDB().update("document", values, "local_id = ? AND resolve_conflict = ?",
                new String[]{String.valueOf(documentId), String.valueOf(1)});
        if (updateCount > 0) {
            InkLog.i(TAG, "Reset document conflict flag from KEEP_LOCAL to NOT_SET @DOCUMENT[" + documentId + "]");
        }
    }

    public int getResolveConflictFlag(int documentId) throws CloudError {
        // 0 is returned both for an unset flag and for a missing edit row.
        int resolveConflictFlag = 0;
        InkSpaceDBHelper dBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());

        if (!dBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        Cursor cursor = dBHelper.getDB().query("document",
                new String[]{"resolve_conflict"},
                "local_id = ?",
                new String[]{String.valueOf(documentId)},
                null,
                null,
                null);

        boolean isDataAvailable = cursor.moveToFirst();
        if (isDataAvailable == true) {
            resolveConflictFlag = cursor.getInt(0);
        }
        InkSpaceDBHelper.closeCursor(cursor);
        return resolveConflictFlag;
    }

    /**
     * Returns the latest down-sync done date for the document.
     *
     * @param localId : local id of the document
     * @throws CloudError
     */
    public long getLastSyncDateOfDocument(int localId) throws CloudError {
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);

        long lastUpdatedDate = -1;

        if (!dbHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // Reads last_modified_date from document_base; -1 means no base row.
        String sqlQuery = "select last_modified_date from document_base where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            lastUpdatedDate = cursor.getLong(0);
        } else {
            InkLog.d(TAG, "Base Document Not Found !!!");
        }
        dbHelper.closeCursor(cursor);
        return lastUpdatedDate;
    }

    /**
     * Return the document version with respect to base document
     *
     * @param localId
     * @throws CloudError
     */
    public int getBaseVersionOfDocument(int localId) throws CloudError {

        // -1 is the not-found marker for both lookups, so a base row storing -1 also falls through
        // to the edit table.
        int version = -1;
        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!dbHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }
        String sqlQuery = "select version from document_base where local_id = " + localId;
        Cursor cursor = dbHelper.getDB().rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            version = cursor.getInt(0);
        } else {
            InkLog.d(TAG, "Base Document Not Found !!!");
        }
        InkSpaceDBHelper.closeCursor(cursor);

        // A document that was never synced has no base row, so its version comes from the edit
        // table; -1 when neither has it.
        if (version == -1) { //If its not available in base, check in edit.
            InkSpaceDBHelper dbHelper1 = InkSpaceDBHelper.getInstance(context);
            if (!dbHelper1.initDB()) {
                InkLog.d(TAG, "InkSpace - Failed to initiate database");
                throw CloudError.INTERNAL_ERROR;
            }
            sqlQuery = "select version from document where local_id = " + localId;
            cursor = dbHelper1.getDB().rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            } else {
                InkLog.d(TAG, "Edit Document Not Found !!!");
            }

            InkSpaceDBHelper.closeCursor(cursor);
        }

        return version;
    }

    /**
     * Manages document conflict with server
     *
     * @param serverDocumentId
     * @throws CloudError
     */
    public void resolveConflictOnDocument(long serverDocumentId, InkSpaceSyncDBHelper syncDBHelper) throws CloudError {

        try {
            // Resolves by server id: the merged entity provides the local id that all following
            // updates and deletions use.
            DocumentEntity documentEntity = getDocumentWithServerId(serverDocumentId);

            //Update the conflict status from base entries
            //Set Element base entry conflict status
            ContentValues cValues = new ContentValues();
            cValues.put("conflict_status", (short) 0);
            syncDBHelper.getDB().update("element_base", cValues, "document_id = ?",
                    new String[]{String.valueOf(documentEntity.getLocalId())});

            //Set Page base entry conflict status
            syncDBHelper.getDB().update("page_base", cValues, "document_id = ?",
                    new String[]{String.valueOf(documentEntity.getLocalId())});

            //Set  document base entry  status
            cValues.put("document_conflict_status", (short) 0);
            syncDBHelper.getDB().update("document_base", cValues, "local_id = ?",
                    new String[]{String.valueOf(documentEntity.getLocalId())});


            //Delete the records from document conflict table.
            int rowCount = deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());
            InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT_CONFLICT table.");

            //Delete the records from document edit table.
            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (dbHelper.initDB()) {
                // Unlike the overload below, the edit copy is removed only when it has no
                // document, property or child edits.
                rowCount = deleteEditedDocumentReferences(dbHelper, documentEntity.getLocalId());
                InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT edit table.");
            }

            //Remove the pending notifications of the document.
            NotificationDao notificationDao = NotificationDao.getInstance(context);
            // Pending notifications for the document are dropped once its conflict is resolved.
            notificationDao.deletePendingDocumentNotifications(syncDBHelper, documentEntity.getLocalId());

        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Same flag clearing and conflict deletion as the overload above, but the edit copy is deleted
     * regardless of its edits, and pending notifications are left as they are.
     */
    public void resolveConflictOnDocument(InkSpaceSyncDBHelper syncDBHelper, DocumentEntity documentEntity) throws CloudError {

        //Update the conflict status from base entries
        //Set Element base entry conflict status
        ContentValues cValues = new ContentValues();
        cValues.put("conflict_status", (short) 0);
        syncDBHelper.getDB().update("element_base", cValues, "document_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        //Set Page base entry conflict status
        syncDBHelper.getDB().update("page_base", cValues, "document_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});

        //Set  document base entry  status
        cValues.put("document_conflict_status", (short) 0);
        syncDBHelper.getDB().update("document_base", cValues, "local_id = ?",
                new String[]{String.valueOf(documentEntity.getLocalId())});


        //Delete the records from document conflict table.
        int rowCount = deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());
        InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT_CONFLICT table.");

        //Forcefully delete the records from document edit table.
        InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (dbHelper.initDB()) {
            rowCount = deleteEditedDocumentReferencesForceFully(dbHelper, documentEntity.getLocalId());
            InkLog.i(TAG, "Deleted #" + rowCount + " records from DOCUMENT edit table.");
        }
    }

    /**
     * Method to resolve document conflict with local copy
     *
     * @param localId
     * @throws CloudError
     */
    public void manageConflictWithLocalVersion(int localId) throws CloudError {

        InkSpaceDBHelper editDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!editDBHelper.initDB()) {
            InkLog.d(TAG, "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        ContentValues cValues = new ContentValues();
        // resolve_conflict 1 marks the edit row as resolving toward the local copy; a missing edit
        // row means nothing changes and nothing is queued.
        cValues.put("resolve_conflict", (short) 1);

        int rowsAffected = editDBHelper.getDB().update("document",
                cValues,
                "local_id = ?",
                new String[]{String.valueOf(localId)});

        if (rowsAffected > 0) {

            // When a version update is required, the request is stored as processed data for a
            // forced upload and the caller gets VERSION_UPDATE_REQUIRED; otherwise the resolving
            // upload starts now.
            if (UploadSyncManager.isVersionUpdateRequired()) {
                UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                data.setDocumentId(localId);
                data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                data.setForceUploadRequest(true);
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(data, false);
                throw CloudError.VERSION_UPDATE_REQUIRED;
            } else {
                //Initiate document sync to resolve the conflict
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(localId, false, true, false);
            }
        }
    }

    /**
     * Resolves the document conflict with the server copy and sends a download sync
     * completed notification for the document.
     *
     * @param conflictedDocument
     * @throws CloudError
     */
    public void manageConflictWithServerVersion(ConflictedInkSpaceDocument conflictedDocument, boolean syncAfterResolve) throws CloudError {

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d(TAG, "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        try {
            // All notification and base-table changes happen in one sync-database transaction.
            syncDBHelper.getDB().beginTransactionNonExclusive();
            NotificationDao notificationDao = NotificationDao.getInstance(context);
            notificationDao.deletePendingDocumentNotifications(syncDBHelper, conflictedDocument.getId());

            NotificationData.Document notificationDocument = new NotificationData.Document();

            manageConflictWithServerVersion(syncDBHelper, conflictedDocument, syncAfterResolve, notificationDocument);

//          ArrayList of DOCUMENTS for Notification
            ArrayList<NotificationData.Document> documents = new ArrayList<>();
            documents.add(notificationDocument);

            // The single document's notification is stored and its id sent in the download-sync
            // notification before the transaction is marked successful.
            int notificationId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDBHelper, documents, new ArrayList<>());

            NotificationManager nm = NotificationManager.getInstance();
            nm.sendDownloadSyncCompletedNotification(notificationId);

            // Only reached when every step succeeded; any CloudError ends the transaction
            // unmarked, so it rolls back.
            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError cloudError) {
            throw cloudError;
        } finally {
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }
    }

    /**
    * DAO for document records and their conflict resolution.
    */
    public void manageConflictWithServerVersion(InkSpaceSyncDBHelper syncDBHelper,
                                                ConflictedInkSpaceDocument conflictedServerCopy, boolean syncAfterResolve, NotificationData.Document notificationPackage) throws CloudError {
        DocumentEntity conflictedDocument = null;
        String docDeleteWhereClause = null;
        String[] docWhereArguments = null;
        // Falls back to the base row when no conflict row exists, so this also works for documents
        // that only had page conflicts.
        conflictedDocument = getConflictedDocument(conflictedServerCopy.getId());
        try {

            // A server copy marked deleted clears the conflict, removes the base copy and notifies
            // a deletion; the return skips the page and element restoring below and the optional
            // sync.
            if (conflictedDocument.getDeleteStatus() == 1) {
                resolveConflictOnDocument(syncDBHelper, conflictedDocument);
                // delete base document reference
                int deleteStatus = deleteBaseDocumentReferences(syncDBHelper, conflictedDocument.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deleteStatus + " records from DOCUMENT_BASE table.");

                // prepare notfication data
                notificationPackage.setDocumentId(conflictedDocument.getLocalId());
                notificationPackage.setDocumentDetailsUpdate((byte) 0);
                notificationPackage.setDocumentDetailsConflict((byte) 0);
                notificationPackage.setAction((byte) 4);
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
                if (conflictedDocument.getDocumentName() != null
                        && conflictedDocument.getDocumentName().length() > 0) {
                    values.put("name", conflictedDocument.getDocumentName());
                }


                //set edit status

                //reset edited status only if nothing is edited and the document is synced
                if (conflictedDocument.getEditStatus() == 0 && conflictedDocument.getDocumentPropertyEditStatus() == 0 && conflictedDocument.getDocumentChildEditStatus() == 0 && conflictedDocument.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {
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
                // All three local edit dates are set to now on the base row.
                values.put("local_edit_date", System.currentTimeMillis());
                values.put("local_property_edit_date", System.currentTimeMillis());
                values.put("local_child_edit_date", System.currentTimeMillis());
                docDeleteWhereClause = "local_id = ? ";
                docWhereArguments =
                        new String[]{String.valueOf(conflictedDocument.getLocalId())};
                int result =
                        syncDBHelper.getDB().update("document_base", values,
                                docDeleteWhereClause, docWhereArguments);
                // Update first, insert when no base row has this local id.
                if (result == 1) {
                    InkLog.i(
                            "InkSpace-DocumentDao",
                            "Successfully updated a base document with values from a conflict table, document of type = "
                                    + conflictedDocument.getDocumentType() + " (doc#"
                                    + conflictedDocument.getLocalId() + " : page#"
                                    + conflictedDocument.getPageId() + ")");
                } else {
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

                // Document details are flagged for the UI when the server copy has a newer
                // document or property date, or the edit copy has edits or edit dates after the
                // old base row's local edit date.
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
                // The subclass of the server copy decides the page handling: a page document
                // resolves every conflicted page, a canvas document only the page its page_id
                // names.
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
                    if (conflictedPageEntity != null) {

                        NotificationData.Page notificationPackagePage = new NotificationData.Page();
                        ConflictedInkSpacePage conflictedInkSpacePage= new ConflictedInkSpacePage(conflictedPageEntity);
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(syncDBHelper,conflictedInkSpacePage,true,notificationPackagePage);
                        notificationPackage.addPage(notificationPackagePage);
                    }

                }

                // Edited local pages get notification actions too. A server page deleted locally
                // gets 2, a page never uploaded gets 5, and any other page gets 1, with a details
                // update when its properties were edited or it has a preview path.
                pageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPagesEdited(conflictedDocument.getLocalId());
                for (PageEntity pageEntity :pageEntityList){
                    NotificationData.Page notificationPackagePage = new NotificationData.Page();
                    notificationPackagePage.setPageId(pageEntity.getLocalId());
                    if(pageEntity.getServerId() != -1L && pageEntity.getDeleteStatus()== 1){
                        //server
                        notificationPackagePage.setAction((byte) 2);
                    }else if(pageEntity.getServerId() == -1L){
                        notificationPackagePage.setAction((byte) 5);
                    }else{
                        //local page
                        notificationPackagePage.setAction((byte) 1);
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
                Cursor pageIndexCursor = syncDBHelper.getDB().query("page_base",
                        new String[]{"local_id"},
                        pageIndexWhereClause,
                        pageIndexWhereArguments, null, null, "server_id");
                if (pageIndexCursor.moveToFirst()) {
                    int pageUpdateId = 0;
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
            throw e;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

        // Runs outside the try block, only after every resolution step succeeded, and only when
        // the caller asked for it.
        if (syncAfterResolve) {
            syncDocumentAfterResolveConflict(conflictedDocument.getLocalId());
        }
    }

    public void syncDocumentAfterResolveConflict(int localDocumentId) throws CloudError {
        // The upload starts only when the user's auto-upload status is 1; otherwise the resolved
        // document waits for the next upload.
        int autoUploadStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus();
        if (autoUploadStatus == 1) {
            UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocument(localDocumentId, false);
        }
    }


    public int manageConflictInsertAsNewRecord(InkSpaceDBHelper editDBHelper, int conflictedDocumentLocalId) throws CloudError {
        // Copies the merged view of the conflicted document into a new edit row under a fresh
        // local id, then copies its properties and pages to that id.
        DocumentEntity docEntity = getDocument(conflictedDocumentLocalId);
        try {
            ContentValues values = new ContentValues();
            int returnValue;
            int rowIdDocument = getDocumentIdToInsert();
            values.put("local_id", rowIdDocument);
            values.put("server_id", docEntity.getServerId());
            values.put("user_id", docEntity.getUserId());
            values.put("document_type", docEntity.getDocumentType());
            values.put("name", docEntity.getDocumentName());
            values.put("version", docEntity.getVersion());
            // The new copy is fully marked as edited, and resolve_conflict 2 tags it as the copy
            // made when keeping both versions.
            values.put("edit_status", (short) 1);
            values.put("preview_image_status", docEntity.getPreviewImageStatus());
            values.put("file_size", docEntity.getFileSize());
            values.put("file_path", docEntity.getFilePath());
            values.put("file_updated_status", docEntity.getFileUpdatedStatus());
            values.put("document_property_edit_status", (short) 1);
            // Document type 2 gets no child edit flag; other types get 1, so their copied pages
            // are uploaded with them.
            if (docEntity.getDocumentType() == 2) {
                values.put("document_child_edit_status", (short) 0);
            } else {
                values.put("document_child_edit_status", (short) 1);
            }
            values.put("resolve_conflict", (short) 2);
            values.put("local_edit_date", System.currentTimeMillis());
            values.put("local_property_edit_date", System.currentTimeMillis());
            values.put("local_child_edit_date", System.currentTimeMillis());

            if (docEntity.getPreviewImagePath() != null
                    && docEntity.getPreviewImagePath().length() > 0) {
                try {
                    // The preview file is moved, not copied, to a name ending in the new id. For
                    // example, new id 13 gives "CVSPreview13_l" in the same folder; if the old
                    // file does not exist, the new row gets no preview path.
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
            if (docEntity.getFilePath() != null && docEntity.getFilePath().length() > 0) {
                try {
                    // The content file is moved the same way. For example, new id 13 gives
                    // "d13_l"; without an existing file, file_path keeps the original path set
                    // above.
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
            // Properties come from the edit table when they were edited locally, otherwise from
            // the base table.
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

            // Every local page is copied under the new document id; pageId ends as the id returned
            // for the last page, or -1 when there are none.
            ArrayList<PageEntity> locakPageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                    .getPageList(docEntity.getLocalId());
            int pageId = -1;

            for (PageEntity pageEntity : locakPageEntityList) {
                pageId = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .manageConflictInsertAsNewRecord(editDBHelper, pageEntity, rowIdDocument,
                                false);
            }

            //for a document of type 1 store the id of the last inserted page as the page id of the new document
            if (docEntity.getDocumentType() == 1) {

                ContentValues documentValue = new ContentValues();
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

    /**
    * DAO class for data manipulation in InkSpace Document tables
    *
    */
    public void manageConflictWithBothVersion(ConflictedInkSpaceDocument serverCopyDocument) throws CloudError {

        // initialize InkSpace application database
        InkSpaceDBHelper editDbHelper = InkSpaceDBHelper.getInstance(context);
        // Both databases must open before either transaction starts.
        if (!editDbHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // initialize InkSpace application sync database
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (!syncDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpaceSync - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        // Stays 0 when creating the new copy fails, so no upload is queued or started below.
        int latestConflictDocumentId = 0;
        try {

            // start transaction of sync database
            syncDBHelper.getDB().beginTransactionNonExclusive();

            // start transaction of InkSpace edit db
            editDbHelper.getDB().beginTransactionNonExclusive();


            // now create a new copy of conflicted document
            latestConflictDocumentId = manageConflictInsertAsNewRecord(editDbHelper, serverCopyDocument.getId());

            NotificationDao notificationDao = NotificationDao.getInstance(this.context);
            // delete all pending document notifications from sync db for this document
            notificationDao.deletePendingDocumentNotifications(syncDBHelper, serverCopyDocument.getId());


            NotificationData.Document newlyAddedNotificationDocument = new NotificationData.Document();
            newlyAddedNotificationDocument.setDocumentId(latestConflictDocumentId);
            newlyAddedNotificationDocument.setDocumentDetailsUpdate((byte)0);
            // Action 3 is the value this class gives the newly created copy; the original
            // document's notification is filled in by the server-version resolution.
            newlyAddedNotificationDocument.setAction((byte)3);

            NotificationData.Document updatedNotificationDocument = new NotificationData.Document();
            // apply the server version to the original document
            manageConflictWithServerVersion(syncDBHelper, serverCopyDocument, false, updatedNotificationDocument);

            //notification
            ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<NotificationData.Document>();
            updatedDocuments.add(newlyAddedNotificationDocument);
            updatedDocuments.add(updatedNotificationDocument);
            // One download-sync notification covers both documents.
            int downloadSyncId = ParseDownloadSyncResponse.addDocumentToNotificationTable(syncDBHelper, updatedDocuments, new ArrayList<>());
            NotificationManager nm = NotificationManager.getInstance();
            nm.sendDownloadSyncCompletedNotification(downloadSyncId);

            // set transaction of editDb as successful
            editDbHelper.getDB().setTransactionSuccessful();
            // set transaction of syncDb as successful
            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            // Non-CloudError failures become INTERNAL_ERROR and both transactions roll back.
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // end transaction
            if (editDbHelper.getDB().inTransaction()) {
                editDbHelper.getDB().endTransaction();
            }

            // end transaction
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
        }
        if (latestConflictDocumentId > 0) {
            // The new copy is uploaded as a new document: either queued as SAVE_AS_NEW with
            // VERSION_UPDATE_REQUIRED thrown, or sent now.
            if (UploadSyncManager.isVersionUpdateRequired()) {

                // create a processed ids for future synchronization
                UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                processedData.setDocumentId(latestConflictDocumentId);
                processedData.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                processedData.setAPIAction(UploadSyncManager.ProcessedData.API_ACTION.SAVE_AS_NEW);
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(processedData, false);

                throw CloudError.VERSION_UPDATE_REQUIRED;
            } else {
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentResolveConflict(latestConflictDocumentId, false, false, true);
            }
        }
    }

    /**
     * Delete all edit document records and its respectively referenced pages and its strokes,
     * regardless of their edit status.
     */
    public int deleteEditedDocumentReferencesForceFully(InkSpaceDBHelper inkSpaceDBHelper, int documentId)
            throws CloudError {

        int noOfRowsDeleted = 0;


        // Every page of the document is forcefully deleted first, together with its own
        // references.
        Cursor childPagesIdCursor = inkSpaceDBHelper.getDB().query(
                "page",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(documentId)},
                null,
                null,
                null);

        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteEditedPageReferencesForceFully(inkSpaceDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);



        // The content file and preview file of the edit row are deleted from storage whatever
        // their state.
        Cursor filePathCursor = inkSpaceDBHelper.getDB().query(
                "document",
                new String[]{"file_path", "preview_image_path"},
                "local_id = ?",
                new String[] {String.valueOf(documentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);
        if (filePathCursor.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<String>();

            if (!filePathCursor.isNull(0)) {
                filesToDelete.add(filePathCursor.getString(0));
            }
            if (!filePathCursor.isNull(1)) {
                filesToDelete.add(filePathCursor.getString(1));
            }

            // delete ink/file
            CacheFile.deleteFiles(filesToDelete);
        }
        InkSpaceDBHelper.closeCursor(filePathCursor);

        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // revert back the edit_status in document_base
        ContentValues updateStatus = new ContentValues();
        // Resets document_base's edit_status to 0, since the base row no longer has an edit copy.
        updateStatus.put("edit_status", Short.valueOf((short) 0));
        inkSpaceSyncDBHelper.getDB().update(
                "document_base",
                updateStatus,
                "local_id = ?",
                new String[] {String.valueOf(documentId)});

        // delete properties of document, if exists
        inkSpaceDBHelper.getDB().delete("document_property", "document_id = ?", new String[] {String.valueOf(documentId)});

        // delete document
        noOfRowsDeleted = inkSpaceDBHelper.getDB().delete("document", "local_id = ?", new String[] {String.valueOf(documentId)});
        // Returns the count of deleted document rows, so 0 means no edit row existed.
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT " + String.format("local_id=%s", documentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document#" + documentId);
        }
        return noOfRowsDeleted;
    }

    /**
     * delete edit document records and its respectively referenced pages and its strokes
     */
    public int deleteEditedDocumentReferences(InkSpaceDBHelper inkSpaceDBHelper, int documentId)
            throws CloudError {

        int noOfRowsDeleted = 0;

        DocumentEntity editDocument = null;
        try {
            // Error 4000 means there is no edited copy; then only page references are handled.
            editDocument = getDocumentEdited(documentId);
        } catch (CloudError ce) {
            // error code 4000 means no edited copy exists; go on without one
            if (ce.getErrorCode() != 4000) {
                throw ce;
            }
        }

        Cursor childPagesIdCursor = inkSpaceDBHelper.getDB().query(
                "page",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(documentId)},
                null,
                null,
                null);

        // Pages go through the non-forced PageDao delete; noOfRowsDeleted holds the last page
        // call's result until the document delete below replaces it.
        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                noOfRowsDeleted = PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteEditedPageReferences(inkSpaceDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);

        if ((editDocument != null)) {
            // Files are deleted only when the edit row's file_updated_status is 0, so locally
            // updated content keeps its files.
            if (editDocument.getFileUpdatedStatus() == 0) {

                Cursor filePathCursor = inkSpaceDBHelper.getDB().query(
                        "document",
                        new String[]{"file_path", "preview_image_path"},
                        "local_id = ?",
                        new String[] {String.valueOf(documentId)},
                        null, // don't group the rows
                        null, // don't filter by row groups
                        null);
                if (filePathCursor.moveToFirst()) {
                    ArrayList<String> filesToDelete = new ArrayList<String>();

                    if (!filePathCursor.isNull(0)) {
                        filesToDelete.add(filePathCursor.getString(0));
                    }
                    if (!filePathCursor.isNull(1)) {
                        filesToDelete.add(filePathCursor.getString(1));
                    }

                    // delete ink/file
                    CacheFile.deleteFiles(filesToDelete);
                }
                InkSpaceDBHelper.closeCursor(filePathCursor);
            }
        }

        // delete document if not edited
        if (editDocument != null
        && (editDocument.getEditStatus() == 0)
                && (editDocument.getDocumentPropertyEditStatus() == 0)
                && (editDocument.getDocumentChildEditStatus() == 0))
        {
            InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // revert back the edit_status in document_base
            ContentValues updateStatus = new ContentValues();
            updateStatus.put("edit_status", Short.valueOf((short) 0));
            inkSpaceSyncDBHelper.getDB().update(
                    "document_base",
                    updateStatus,
                    "local_id = ?",
                    new String[] {String.valueOf(documentId)});

            // delete properties of document, if exists
            inkSpaceDBHelper.getDB().delete("document_property", "document_id = ?", new String[] {String.valueOf(documentId)});

            // delete document
            noOfRowsDeleted = inkSpaceDBHelper.getDB().delete("document", "local_id = ?", new String[] {String.valueOf(documentId)});

        }
        // When the document row stays, the value reported is the last page call's count.
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT " + String.format("local_id=%s", documentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document#" + documentId);
        }
        return noOfRowsDeleted;
    }

    /**
     * delete base document records and its respectively referenced pages and its strokes
     */
    public int deleteBaseDocumentReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int localDocumentId)
            throws CloudError {

        int noOfRowsDeleted = 0;


        // Base pages are deleted first with their references, then the document's files,
        // properties and row.
        Cursor childPagesIdCursor = inkSpaceSyncDBHelper.getDB().query(
                "page_base",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null,
                null,
                null);

        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                noOfRowsDeleted = PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteBasePageReferences(inkSpaceSyncDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);
        Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query(
                "document_base",
                new String[]{"file_path", "preview_image_path"},
                "local_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);
        if (filePathCursor.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<String>();

            if (!filePathCursor.isNull(0)) {
                filesToDelete.add(filePathCursor.getString(0));
            }
            if (!filePathCursor.isNull(1)) {
                filesToDelete.add(filePathCursor.getString(1));
            }

            // delete ink/file
            CacheFile.deleteFiles(filesToDelete);
        }
        InkSpaceDBHelper.closeCursor(filePathCursor);


        // delete properties of base document, if exists
        inkSpaceSyncDBHelper.getDB().delete("document_property_base", "document_id = ?", new String[] {String.valueOf(localDocumentId)});

        // delete document
        noOfRowsDeleted = inkSpaceSyncDBHelper.getDB().delete("document_base", "local_id = ?", new String[] {String.valueOf(localDocumentId)});
        // Returns the number of base document rows deleted, so 0 means no base row existed.
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT_BASE " + String.format("local_id=%s", localDocumentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_base#" + localDocumentId);
        }
        return noOfRowsDeleted;
    }



    /**
     * delete conflict document records and its respectively referenced pages and its strokes
     */
    public int deleteConflictedDocumentReferences(InkSpaceSyncDBHelper inkSpaceSyncDBHelper, int localDocumentId)
            throws CloudError {

        int noOfRowsDeleted = 0;

        // Mirrors the base deletion for the conflict tables: pages first, then files, properties
        // and the row.
        Cursor childPagesIdCursor = inkSpaceSyncDBHelper.getDB().query(
                "page_conflict",
                new String[]{"local_id"},
                "document_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null,
                null,
                null);

        if (childPagesIdCursor.moveToFirst()) {
            do {
                int localPageId = childPagesIdCursor.isNull(0) ? 0 : childPagesIdCursor.getInt(0);
                noOfRowsDeleted = PageDao.getInstance(
                        CloudInkSpace.getCloudInkSpaceContext()).deleteConflictedPageReferences(inkSpaceSyncDBHelper, localPageId);
            } while (childPagesIdCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(childPagesIdCursor);
        Cursor filePathCursor = inkSpaceSyncDBHelper.getDB().query(
                "document_conflict",
                new String[]{"file_path", "preview_image_path"},
                "local_id = ?",
                new String[] {String.valueOf(localDocumentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);
        if (filePathCursor.moveToFirst()) {
            ArrayList<String> filesToDelete = new ArrayList<String>();

            if (!filePathCursor.isNull(0)) {
                filesToDelete.add(filePathCursor.getString(0));
            }
            if (!filePathCursor.isNull(1)) {
                filesToDelete.add(filePathCursor.getString(1));
            }

            // delete ink/file
            CacheFile.deleteFiles(filesToDelete);
        }
        InkSpaceDBHelper.closeCursor(filePathCursor);


        // delete properties of conflict document, if exists
        inkSpaceSyncDBHelper.getDB().delete("document_property_conflict", "document_id = ?", new String[] {String.valueOf(localDocumentId)});

        // delete document
        noOfRowsDeleted = inkSpaceSyncDBHelper.getDB().delete("document_conflict", "local_id = ?", new String[] {String.valueOf(localDocumentId)});
        if (noOfRowsDeleted > 0) {
            InkLog.i("InkSpace-DocumentDao", "No.of rows deleted @ DOCUMENT_CONFLICT " + String.format("local_id=%s", localDocumentId) + " is #" + noOfRowsDeleted);
        } else {
            noOfRowsDeleted = 0;
            InkLog.i("InkSpace-DocumentDao", "Failed to delete @ document_conflict#" + localDocumentId);
        }
        return noOfRowsDeleted;
    }






    /**
     * True when the edit row has a document or property edit flag set, or either local edit date
     * is after the given date; a missing edit row gives false.
     */
    private boolean isDocumentHaveLocalEdits(int documentId, long lastSyncedDate) throws CloudError {
        boolean isDocumentHaveLocalEdits = false;

        // initialize InkSpace application database
        InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (!inkSpaceDBHelper.initDB()) {
            InkLog.d("InkSpace-DocumentDao", "InkSpace - Failed to initiate database");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor localEditsCursor = inkSpaceDBHelper.getDB().query(
                "document",
                new String[] {"edit_status", "document_property_edit_status", "local_edit_date", "local_property_edit_date"},
                "local_id = ?",
                new String[] {String.valueOf(documentId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null);

        boolean cursorActive = localEditsCursor.moveToFirst();
        if (cursorActive) {
            int fileEditStatus = localEditsCursor.getInt(0);
            int docPropertyEditStatus =localEditsCursor.getInt(1);
            long localDocumentEditDate = localEditsCursor.getLong(2);
            long localDocumentPropertyEditDate =localEditsCursor.getLong(3);

            if (fileEditStatus == 1
                    || docPropertyEditStatus == 1
                    || (localDocumentEditDate > lastSyncedDate)
                    || (localDocumentPropertyEditDate > lastSyncedDate)) {
                isDocumentHaveLocalEdits = true;
            } else {
                isDocumentHaveLocalEdits = false;
            }
        }
        InkSpaceDBHelper.closeCursor(localEditsCursor);

        return isDocumentHaveLocalEdits;
    }



    /**
     * Compares the edit and base rows: a different name or preview status, or any preview path on
     * the edit row, counts as edited. Either row missing throws DOCUMENT_NOT_FOUND.
     */
    public boolean isDocumentLevelEdited(int documentId) throws CloudError {
        InkSpaceSyncDBHelper inkSpaceSyncDBHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        DocumentEntity editedDocument = getDocumentEdited(documentId);
        DocumentEntity baseDocument = getBaseDocument(documentId, inkSpaceSyncDBHelper);

        boolean isDocumentEdited = false;

        // compare document name, preview image status and preview image path
        if (!baseDocument.getDocumentName().equals(editedDocument.getDocumentName())) {
            isDocumentEdited = true;
        } else if (baseDocument.getPreviewImageStatus() != editedDocument.getPreviewImageStatus()) {
            isDocumentEdited = true;
        } else if (editedDocument.getPreviewImagePath() != null &&  editedDocument.getPreviewImagePath().length() > 0) {
            isDocumentEdited = true;
        }
        return isDocumentEdited;
    }


    /**
     * Reads the edit row only; a missing row throws instead of returning false.
     */
    public boolean isDocumentPropertyEdited(int documentId) throws CloudError {
        DocumentEntity editedDocument = getDocumentEdited(documentId);
        return (editedDocument.getDocumentPropertyEditStatus() == 1) ? true : false;
    }


    public boolean isDocumentChildEdited(int documentId) throws CloudError {
        DocumentEntity editedDocument = getDocumentEdited(documentId);
        return (editedDocument.getDocumentChildEditStatus() == 1) ? true : false;
    }

    /**
     * clear data in edit database
     */
    public  int clearEditDocuments(InkSpaceDBHelper dbHelper) throws CloudError {

        // delete pages first
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearEditPages(dbHelper);

        // delete document_property first
        dbHelper.getDB().delete("document_property", null, null);

        // delete documents
        return dbHelper.getDB().delete("document", null, null);
    }




    /**
     * clear data in sync database
     */
    public int clearBaseDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {

        // delete pages first
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearBasePages(dbHelper);

        // delete document_property_base first
        dbHelper.getDB().delete("document_property_base", null, null);

        // delete base documents
        return dbHelper.getDB().delete("document_base", null, null);
    }


    /**
     * clear data in sync database
     */
    public  int clearConflictDocuments(InkSpaceSyncDBHelper dbHelper) throws CloudError {

        // delete pages first
        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearConflictPages(dbHelper);

        // delete document_property_conflict first
        dbHelper.getDB().delete("document_property_conflict", null, null);

        // delete conflict documents
        return dbHelper.getDB().delete("document_conflict", null, null);
    }

    /**
     * Copies a document and its metadata from the base document table to the conflict table,
     * unless the document is already present in the conflict table.
     * Returns true, or throws if copying fails.
     */
    public synchronized boolean copyDocumentFromBaseToConflict(InkSpaceSyncDBHelper syncDBHelper, int documentId) throws CloudError {
        // A conflict row that already exists is kept, so repeated calls never overwrite a server
        // copy already stored.
        Cursor cursor = syncDBHelper.getDB().query("document_conflict", new String[]{"COUNT (*)"},
                "local_id = ?", new String[]{String.valueOf(documentId)},
                null, null, null);

        boolean isDocumentPresentInConflictTable = false;
        if (cursor.moveToFirst()) {
            isDocumentPresentInConflictTable = cursor.getInt(0) != 0;
        }
        InkSpaceDBHelper.closeCursor(cursor);
        InkLog.i("InkSpace-DocumentDao", "Is Document Present In Conflict Table : " + isDocumentPresentInConflictTable);
        if (!isDocumentPresentInConflictTable) {

            DocumentEntity documentEntity ;
            try {
                // A missing base row throws DOCUMENT_NOT_FOUND to the caller.
                documentEntity = getBaseDocument(documentId, syncDBHelper);
            } catch (CloudError cloudError) {
                throw cloudError;
            }

            try {
                ContentValues anotherDocumentValues = new ContentValues();
                anotherDocumentValues.put("local_id", documentEntity.getLocalId());
                anotherDocumentValues.put("server_id", documentEntity.getServerId());
                anotherDocumentValues.put("user_id", documentEntity.getUserId());
                anotherDocumentValues.put("version", documentEntity.getVersion());
                anotherDocumentValues.put("document_type", documentEntity.getDocumentType());
                anotherDocumentValues.put("name", documentEntity.getDocumentName());
                anotherDocumentValues.put("edit_status", documentEntity.getEditStatus());
                anotherDocumentValues.put("delete_status", documentEntity.getDeleteStatus());
                anotherDocumentValues.put("sync_status", documentEntity.getSyncStatus());
                anotherDocumentValues.put("conflict_status", documentEntity.getConflictStatus());
                anotherDocumentValues.put("upload_status", documentEntity.getUploadStatus());
                anotherDocumentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
                anotherDocumentValues.put("preview_image_path", documentEntity.getPreviewImagePath());
                anotherDocumentValues.put("file_size", documentEntity.getFileSize());
                anotherDocumentValues.put("file_path", documentEntity.getFilePath());
                anotherDocumentValues.put("last_sync_date", documentEntity.getLastSyncDate());

                anotherDocumentValues.put("created_date", documentEntity.getCreatedDate());
                anotherDocumentValues.put("last_modified_date", documentEntity.getModifiedDate());
                anotherDocumentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());
                anotherDocumentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());

                anotherDocumentValues.put("page_id", documentEntity.getPageId());
                anotherDocumentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());
                anotherDocumentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                anotherDocumentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());
                anotherDocumentValues.put("resolve_conflict", documentEntity.getResolveConflict());
                anotherDocumentValues.put("local_edit_date", documentEntity.getLocalEditDate());
                anotherDocumentValues.put("local_property_edit_date", documentEntity.getLocalPropertyEditDate());
                anotherDocumentValues.put("local_child_edit_date", documentEntity.getLocalChildEditDate());

                // The base row is copied field for field into document_conflict, with its local
                // edit dates unchanged.
                int rowId = (int) syncDBHelper.getDB().insert("document_conflict", "", anotherDocumentValues);


                if (rowId <= 0) {
                    InkLog.i("InkSpace-DocumentDao", "Failed to copy a document from base table to main table");
                    throw CloudError.INTERNAL_ERROR;
                } else {

                    InkLog.i("InkSpace-DocumentDao", "Successfully copied a document from base table to conflict table , document of type = " +
                            documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");


                    // Base properties are copied into the conflict property table; a failed insert
                    // throws, leaving any rows already inserted to the caller's transaction.
                    List<MetaDataEntity> metaDataList = getMetaDataListBase(documentId, syncDBHelper);
                    for (MetaDataEntity metaDataEntity: metaDataList) {
                        ContentValues metaDataContentValues = new ContentValues();
                        metaDataContentValues.put("document_id", documentId);
                        metaDataContentValues.put("property", metaDataEntity.getProperty());
                        metaDataContentValues.put("value", metaDataEntity.getValue());

                        if(syncDBHelper.getDB().insert("document_property_conflict", "", metaDataContentValues) < 0) {
                            InkLog.i("InkSpace-DocumentDao", "Failed to copy metadata for document @" + documentId + " [" + metaDataContentValues.toString() + "]");
                            throw CloudError.INTERNAL_ERROR;
                        }
                    }
                }
            } catch (CloudError cloudError) {
                throw cloudError;

            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }

        }
        return true;
    }



    /**
     * Copies a document, its metadata and its pages from the conflict table to the base document table.
     * If the conflicted document is marked as deleted, its references are removed from both tables instead.
     * Throws if copying fails.
     */
    public void copyDocumentFromConflictToBaseTable(InkSpaceSyncDBHelper syncDBHelper, int documentId) throws CloudError {

        // Falls back to the base row when no conflict row exists, as getConflictedDocument does.
        DocumentEntity documentEntity = getConflictedDocument(documentId);
        try {
            // A deleted conflict copy removes both the conflict and base versions of the document
            // instead of copying.
            if (documentEntity.getDeleteStatus() == 1) {
                int deletedRecordCount = deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deletedRecordCount + " records from DOCUMENT_CONFLICT table.");


                deletedRecordCount = deleteBaseDocumentReferences(syncDBHelper, documentEntity.getLocalId());
                InkLog.i("InkSpace-DocumentDao", "Deleted #" + deletedRecordCount + " records from DOCUMENT_BASE table.");

            } else {
                ContentValues anotherDocumentValues = new ContentValues();
                anotherDocumentValues.put("local_id", documentEntity.getLocalId());
                anotherDocumentValues.put("server_id", documentEntity.getServerId());
                anotherDocumentValues.put("user_id", documentEntity.getUserId());
                anotherDocumentValues.put("version", documentEntity.getVersion());
                anotherDocumentValues.put("document_type", documentEntity.getDocumentType());

                // document name should only be updated with a value that is neither null nor empty.
                if (documentEntity.getDocumentName() != null && documentEntity.getDocumentName().length() > 0) {
                    anotherDocumentValues.put("name", documentEntity.getDocumentName());
                }

                //If any of the child entity edit status is set to PENDING then the edit status of document should also be set to PENDING
                if (documentEntity.getEditStatus() == 0 &&
                        documentEntity.getDocumentPropertyEditStatus() == 0 &&
                        documentEntity.getDocumentChildEditStatus() == 0 &&
                        documentEntity.getSyncStatus() == InkSpaceFileManager.SyncStatus.SYNCED.ordinal()) {

                    anotherDocumentValues.put("edit_status", (short) 0);
                } else {
                    anotherDocumentValues.put("edit_status", (short) 1);
                }

                anotherDocumentValues.put("delete_status", documentEntity.getDeleteStatus());
                anotherDocumentValues.put("sync_status", documentEntity.getSyncStatus());
                anotherDocumentValues.put("conflict_status", documentEntity.getConflictStatus());
                anotherDocumentValues.put("upload_status", documentEntity.getUploadStatus());
                anotherDocumentValues.put("preview_image_status", documentEntity.getPreviewImageStatus());
                anotherDocumentValues.put("preview_image_path", documentEntity.getPreviewImagePath());
                anotherDocumentValues.put("file_size", documentEntity.getFileSize());
                anotherDocumentValues.put("file_path", documentEntity.getFilePath());
                anotherDocumentValues.put("last_sync_date", documentEntity.getLastSyncDate());

                anotherDocumentValues.put("created_date", documentEntity.getCreatedDate());
                anotherDocumentValues.put("last_modified_date", documentEntity.getModifiedDate());
                anotherDocumentValues.put("file_updated_status", documentEntity.getFileUpdatedStatus());
                anotherDocumentValues.put("document_property_edit_status", documentEntity.getDocumentPropertyEditStatus());

                anotherDocumentValues.put("page_id", documentEntity.getPageId());
                anotherDocumentValues.put("document_child_edit_status", documentEntity.getDocumentChildEditStatus());
                anotherDocumentValues.put("document_update_date", documentEntity.getDocumentUpdateDate());
                anotherDocumentValues.put("document_property_update_date", documentEntity.getDocumentPropertyUpdateDate());

                // All three local edit dates are set to now on the base row.
                anotherDocumentValues.put("local_edit_date", System.currentTimeMillis());
                anotherDocumentValues.put("local_property_edit_date", System.currentTimeMillis());
                anotherDocumentValues.put("local_child_edit_date", System.currentTimeMillis());

                String whereCondition = "local_id = ? ";

                // Update first, insert when no base row has this local id.
                int rowCount = syncDBHelper.getDB().update("document_base", anotherDocumentValues, whereCondition, new String[]{String.valueOf(documentEntity.getLocalId())});

                if (rowCount == 1) {
                    InkLog.i("InkSpace-DocumentDao", "Successfully updated a base document with values from a conflict table, document of type = " +
                            documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                } else {
                    int docId = (int) syncDBHelper.getDB().insert("document_base", "", anotherDocumentValues);

                    if (docId <= 0) {
                        InkLog.e("InkSpace-DocumentDao", "Failed to  inserted a document into base table from conflict table.");
                        throw CloudError.INTERNAL_ERROR;
                    } else {
                        InkLog.i("InkSpace-DocumentDao", "Successfully inserted a document into base table from conflict table with values, document of type = " +
                                documentEntity.getDocumentType() + " (doc#" + documentEntity.getLocalId() + " : page#" + documentEntity.getPageId() + ")");
                    }
                }

                // Conflict properties replace the base properties; the list is read before the
                // base rows are deleted.
                List<MetaDataEntity> metaDataList = getMetaDataListConflicted(syncDBHelper, documentEntity.getLocalId());

                long deletedCount = syncDBHelper.getDB().delete("document_property_base",
                        "document_id =? ", new String[]{String.valueOf(documentEntity.getLocalId())});
                InkLog.i("InkSpace-DocumentDao","Successfully deleted metadata from base document (document_id = "+documentEntity.getLocalId()+") deleted Count : "+deletedCount);

                for (MetaDataEntity metaDataEntity: metaDataList) {
                    ContentValues metaDataContentValues = new ContentValues();
                    metaDataContentValues.put("document_id", documentEntity.getLocalId());
                    metaDataContentValues.put("property", metaDataEntity.getProperty());
                    metaDataContentValues.put("value", metaDataEntity.getValue());

                    if(syncDBHelper.getDB().insert("document_property_base", "", metaDataContentValues) < 0) {
                        InkLog.i("InkSpace-DocumentDao", "Failed to add metadata for base document @" + documentEntity.getLocalId() + " [" + metaDataContentValues.toString() + "]");
                        throw CloudError.INTERNAL_ERROR;
                    }
                }

                // The local document type decides the pages: type 0 copies every conflicted page,
                // type 1 only the page its page_id names, and type 2 none.
                if(documentEntity.getDocumentType() == 0) {
                    ArrayList<PageEntity> pageList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPagesOnly(documentEntity.getLocalId(), syncDBHelper);
                    for (PageEntity pageEntity: pageList) {
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(syncDBHelper, pageEntity.getLocalId());
                    }

                } else if(documentEntity.getDocumentType() == 1) {
                    int pageId = documentEntity.getPageId();
                    PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedPageOnly(syncDBHelper, pageId);

                    if(pageEntity != null) {
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageFromConflictToBaseTable(syncDBHelper, pageEntity.getLocalId());
                    }
                }

                // Conflict rows are removed after their contents are copied into the base tables.
                deleteConflictedDocumentReferences(syncDBHelper, documentEntity.getLocalId());

                String whereClause = "document_id = ?";

                // Re-number the page indexes of the document in server id order, starting at 1.
                Cursor cursor = syncDBHelper.getDB().query("page_base", new String[]{"local_id"}, whereClause
                        , new String[]{String.valueOf(documentEntity.getLocalId())}, null, null, "server_id");
                // The value set is reused, with only page_index changing. For example, three pages
                // give indexes 1, 2 and 3 in server-id order.
                if(cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                    int i = 0;
                    do {
                        int localId = cursor.getInt(0);
                        contentValues.put("page_index", ++i);
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateBasePage(contentValues, localId, syncDBHelper);
                    }while (cursor.moveToNext());
                }
                InkSpaceDBHelper.closeCursor(cursor);
            }
        } catch (CloudError cloudError) {
            throw cloudError;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }


    public void insertUniqueDocumentId(InkSpaceSyncDBHelper syncDBHelper, ContentValues contentValues) throws CloudError {
        SQLiteDatabase syncDatabase = syncDBHelper.getDB();
        insertUniqueDocumentId(syncDatabase, contentValues);
    }

    public void insertUniqueDocumentId(SQLiteDatabase syncDatabase, ContentValues contentValues) throws CloudError {
        // Any failed insert into document_ids is reported as INTERNAL_ERROR.
        long totalDocumentCount = syncDatabase.insert("document_ids", "", contentValues);
        if (totalDocumentCount <= 0) {
            InkLog.e("InkSpace-DocumentDao", "Failed to insert document id to Table.DOCUMENT_IDS");
            throw CloudError.INTERNAL_ERROR;
        }

    }

    public int getUniqueDocumentId(InkSpaceSyncDBHelper syncDBHelper, long serverId) throws CloudError {
        int documentId = -1;
        Cursor cursor;
        // The server id is a long concatenated into the SQL, producing only digits.
        String sql = "select id from document_ids where server_id = " + serverId;

        cursor = syncDBHelper.getDB().rawQuery(sql, null);
        // -1 is returned when the server id has no mapping.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            documentId = cursor.getInt(0);
        }
        syncDBHelper.closeCursor(cursor);
        return documentId;
    }

    public ArrayList<DocumentEntity> getAllSyncedDocuments(String userId, SQLiteDatabase syncDatabase) throws CloudError {
        String whereClause = " where user_id = ?";
        ArrayList<DocumentEntity> documentList = new ArrayList<>();
        // Returns every base document of the user, deleted ones included.
        Cursor cursor = syncDatabase.rawQuery("select * from document_base" + whereClause, new String[]{String.valueOf(userId)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                DocumentEntity documentEntity = new DocumentEntity(cursor);
                documentList.add(documentEntity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return documentList;
    }

    public void copyDocumentIds(SQLiteDatabase syncDatabase) throws CloudError {
        try {
            // Rebuilds the document_ids and page id maps in one transaction; any failure rolls
            // back all inserted mappings.
            syncDatabase.beginTransactionNonExclusive();
            String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();

            ArrayList<DocumentEntity> documentEntities = getAllSyncedDocuments(userId, syncDatabase);
            for (DocumentEntity documentEntity : documentEntities) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("id", documentEntity.getLocalId());
                contentValues.put("server_id", documentEntity.getServerId());
                contentValues.put("user_id", userId);
                insertUniqueDocumentId(syncDatabase, contentValues);
                // Page ids of each document are copied right after its own mapping.
                PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).copyPageIds(documentEntity.getLocalId(), syncDatabase);
            }
            syncDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        } finally {
            if (syncDatabase.inTransaction()) {
                syncDatabase.endTransaction();
            }
        }
    }
}
