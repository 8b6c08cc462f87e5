/*
 * Parses download sync pages and upload results from the server and applies each document to two
 * SQLite stores. One is the sync database, which holds base tables, a download cache and
 * notifications; the other is the edit database the user works in. processDocumentDownloadResponse
 * filters a page's documents, then runs processDocument on each inside a sync-database transaction
 * with a nested edit-database transaction. processUploadDocument reuses the same document logic
 * outside that flow, and processDocument with its upload flag set hands off to
 * processUploadResponse. Static lists act as shared buffers: conflict flags, responses for
 * documents still uploading, and updated or conflicted documents for notifications are gathered
 * while documents are processed and flushed only afterwards, so each run must clear them first.
 */
package com.renreria.zushi.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.UploadSyncManager.ProcessedData;
import com.renreria.zushi.UploadSyncManager.SYNC_TYPE;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.ParseUploadSyncResponse.DocumentEntitySync;
import com.renreria.zushi.helpers.ParseUploadSyncResponse.ElementEntitySync;
import com.renreria.zushi.helpers.ParseUploadSyncResponse.PageEntitySync;
import com.renreria.zushi.helpers.ParseUploadSyncResponse.UploadResponse;
import com.renreria.zushi.ui.Logout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers in the process share the buffers below; only the
 * four-argument processDocument is synchronized, on the class object.
 */
public class ParseDownloadSyncResponse {

    private static final String TAG = "ParseDownloadSyncResponse";

    /**
     * Selects which edit-database table a queued conflict flag targets; writeConflictStatusList
     * maps the stored ordinal back through values(), so DOCUMENT is 0, PAGE is 1, and an entry
     * missing its ordinal defaults to DOCUMENT.
     */
    public enum CONFLICT_TYPE {
        DOCUMENT,
        PAGE
    }

    /**
     * Page indices added through putIndex; processDocument clears it on entry, so indices never
     * carry over from one document to the next.
     */
    private static ArrayList<Integer> mTempPageIndicesList = new ArrayList<>();

    public static void clearPageIndices() {
        mTempPageIndicesList.clear();
    }

    public static void putIndex(int index) {
        mTempPageIndicesList.add(index);
    }

    /**
     * Returns the largest stored index, or 0 when none are stored; for example [3, 7, 5] gives 7
     * and a lone [-2] gives -2.
     */
    public static int maxTemporaryIndex() {
        int max = 0;
        if(mTempPageIndicesList.size() > 1) {
            max = Collections.max(mTempPageIndicesList);
        } else if(mTempPageIndicesList.size() == 1) {
            max = mTempPageIndicesList.get(0);
        }
        return max;

    }

    /**
     * Per-run notification buffers: ids of added and deleted documents, plus notification entries
     * for updated and conflicted documents, the two lists addDocumentToNotificationTable reads.
     */
    private static ArrayList<Integer> DOCUMENTS_ADDED = new ArrayList<>();
    private static ArrayList<NotificationData.Document> DOCUMENTS_UPDATED = new ArrayList<>();
    private static ArrayList<Integer> DOCUMENTS_DELETED = new ArrayList<>();
    private static ArrayList<NotificationData.Document> DOCUMENTS_CONFLICTED = new ArrayList<>();

    public static void documentAdded(Integer documentID) {
        DOCUMENTS_ADDED.add(documentID);
    }

    /**
     * Entries whose id is still -1 are dropped, so only entries bound to a local document reach
     * the updated list.
     */
    public static void documentUpdated(NotificationData.Document document) {
        if (document.getDocumentId() != -1)
            DOCUMENTS_UPDATED.add(document);
    }

    public static void documentDeleted(Integer documentID) {
        DOCUMENTS_DELETED.add(documentID);
    }

    /**
     * Same -1 filter as documentUpdated, applied to the conflicted list.
     */
    public static void documentConflicted(NotificationData.Document document) {
        if (document.getDocumentId() != -1)
            DOCUMENTS_CONFLICTED.add(document);
    }

    /**
     * Called before each download page's apply pass and at the start of processUploadDocument, so
     * the lists then hold only entries from that run.
     */
    public static void resetDocumentCount() {
        DOCUMENTS_ADDED.clear();
        DOCUMENTS_UPDATED.clear();
        DOCUMENTS_DELETED.clear();
        DOCUMENTS_CONFLICTED.clear();
    }

    /**
     * Queue of {table, localId} pairs whose conflict_status must become 1 in the edit database;
     * emptied at the start of each download page and after processUploadDocument writes it.
     */
    private static JSONArray mUpdateConflictStatusListJSON = new JSONArray();

    /**
     * Stores the enum ordinal; for example PAGE with local id 12 becomes {"table":1,"localId":12}.
     * A JSONException is only logged, and that flag is lost.
     */
    public static void addToUpdateConflictStatusList(CONFLICT_TYPE conflictType, int localId) {
        try {
            JSONObject revertStatus = new JSONObject();
            revertStatus.put("table", conflictType.ordinal());
            revertStatus.put("localId", localId);
            mUpdateConflictStatusListJSON.put(revertStatus);
        } catch (JSONException e) {
            InkLog.printStackTrace(e);
        }
    }

    private static void clearUpdateConflictStatusListJSON() {
        mUpdateConflictStatusListJSON = new JSONArray();
    }

    /**
     * Only ever sets conflict_status to 1 on the edit database's document or page row matching
     * local_id; it never clears a flag. Entries that are not JSON objects are skipped, and a
     * missing localId defaults to 0.
     */
    private static void writeConflictStatusList(InkSpaceDBHelper inkSpaceDbHelper) {
        ContentValues conflictValue = new ContentValues();
        conflictValue.put("conflict_status", (short) 1);

        // Conflict flags reach the edit DB only here, when a download page commits or after an
        // upload's merge, from the list filled by setDocumentConflictStatus.
        for (int i = 0; i < mUpdateConflictStatusListJSON.length(); i++) {
            JSONObject obj = mUpdateConflictStatusListJSON.optJSONObject(i);

            if (obj != null) {
                if ((CONFLICT_TYPE.values()[obj.optInt("table", 0)]) == CONFLICT_TYPE.DOCUMENT) {

                    inkSpaceDbHelper.getDB().update("document",
                            conflictValue, "local_id = ?",
                            new String[]{String.valueOf(obj.optInt("localId", 0))});
                } else {

                    inkSpaceDbHelper.getDB().update("page",
                            conflictValue, "local_id = ?",
                            new String[]{String.valueOf(obj.optInt("localId", 0))});
                }
            }
        }
    }


    //Temporary Download Caching
    private static JSONArray mTemporaryDonloadResponses = new JSONArray();

    /**
     * Buffers one server entry for a document that is mid-upload, keyed by its local id rather
     * than the server id; the JSON object itself is kept until
     * insertTemporaryDownloadDocumentsToDB persists it.
     */
    private static void addToTemporaryDownloadResponseList(int documentId, int version,
                                                          long updateDate, JSONObject documentJson) {

        InkLog.i(TAG, "## Putting cached download sync response to List");

        try {
            JSONObject downloadResponseJSON = new JSONObject();
            downloadResponseJSON.put("document_id", documentId);
            downloadResponseJSON.put("version", version);
            downloadResponseJSON.put("update_date", updateDate);
            downloadResponseJSON.put("download_json", documentJson);
            mTemporaryDonloadResponses.put(downloadResponseJSON);
        } catch (JSONException e) {
            InkLog.printStackTrace(e);
        }
    }

    private static void clearTemporaryDownloadRresponseListJson() {
        mTemporaryDonloadResponses = new JSONArray();
    }

    /**
     * Writes every buffered response as a row of download_cache_temp in the sync database, and
     * optString turns each stored JSONObject back into JSON text. The buffer is not emptied here,
     * so callers must clear it. Any failure becomes CloudError.INTERNAL_ERROR, and rows already
     * inserted stay unless the caller's transaction rolls back.
     */
    private static void insertTemporaryDownloadDocumentsToDB(InkSpaceSyncDBHelper syncDbHelper)
            throws CloudError {

        JSONObject jsonObject;
        ContentValues cacheValues = new ContentValues();

        try {

            for (int i = 0; i < mTemporaryDonloadResponses.length(); i++) {

                InkLog.i(TAG, "## Inserting cached download sync response to DB");

                jsonObject = mTemporaryDonloadResponses.getJSONObject(i);

                // The same ContentValues object is reused, so it is cleared for each row.
                cacheValues.clear();
                cacheValues.put("document_id", jsonObject.optLong("document_id"));
                cacheValues.put("version", jsonObject.optInt("version"));
                cacheValues.put("update_date", jsonObject.optLong("update_date"));
                cacheValues.put("download_json", jsonObject.optString("download_json"));
                syncDbHelper.getDB().insert("download_cache_temp", "", cacheValues);
            }

        } catch (Exception ex) {
            InkLog.printStackTrace(ex);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Replays the cached download for one document by wrapping it as a one-item server page and
     * sending it through processDocumentDownloadResponse. Does nothing when the database cannot be
     * opened or no row matches the id.
     */
    public static void processTemporaryDownloadedDocument(int documentId)
            throws CloudError, JSONException {

        InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance
                (CloudInkSpace.getCloudInkSpaceContext());

        if (dbHelper.initDB()) {

            // Sorted newest first, so only the most recent cached copy is applied; older rows for
            // the same id are discarded by the delete below.
            Cursor cursor = dbHelper.getDB().query("download_cache_temp", null,
                    "document_id = ?",
                    new String[]{String.valueOf(documentId)}, null, null, "update_date DESC");

            try {
            if (cursor.moveToFirst()) {

                JSONObject dataJSONObject;
                JSONArray dataJSONArray;
                JSONObject jsonResponse;

                InkLog.i(TAG, "## Processing cached download sync response.");

                // The query selects all columns, so index 4 relies on the table's column order to
                // land on the stored JSON.
                String downloadJSONString = cursor.getString(4);

                // Builds {"result": {"updateDate": "", "has_next_page": 0, "list": [cached]}}. The
                // empty updateDate keeps the replay from changing the stored sync date, and
                // has_next_page 0 makes the call return false.
                jsonResponse = new JSONObject();
                dataJSONObject = new JSONObject();
                dataJSONArray = new JSONArray();

                JSONObject downloadJSON = new JSONObject(downloadJSONString);
                dataJSONArray.put(downloadJSON);

                dataJSONObject.put("updateDate", "");
                dataJSONObject.put("has_next_page", 0);
                dataJSONObject.put("list", dataJSONArray);

                jsonResponse.put("result", dataJSONObject);

                // The current user is passed as the start user and compared with the user at the
                // end of the call, so a change of user during the replay rolls it back.
                String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).
                        getUserId();

                // If this throws, the delete below is skipped and the cached rows stay in the
                // table.
                ParseDownloadSyncResponse.processDocumentDownloadResponse(HttpURLConnection.HTTP_OK,
                        jsonResponse.toString(), userId);

                // Removes every cached row for the document, not only the one that was replayed.
                dbHelper.getDB().delete("download_cache_temp",
                        "document_id = ?",
                        new String[]{String.valueOf(documentId)});
            }
            } finally {
                // The cursor is closed even when parsing or processing throws.
                InkSpaceDBHelper.closeCursor(cursor);
            }

        }
    }

    /**
     * Drops all cached download rows for a local document id; a CloudError while opening the
     * database is logged and ignored.
     */
    public static void removeTemporaryDownloadedDocument(long localDocumentId) {

        try {

            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance
                    (CloudInkSpace.getCloudInkSpaceContext());

            if(dbHelper.initDB()) {
                dbHelper.getDB().delete("download_cache_temp",
                        "document_id = ?",
                        new String[]{String.valueOf(localDocumentId)});
            }
        } catch(CloudError err) {
            InkLog.printStackTrace(err);
        }

    }


    /*
     * Parses one page of the download sync response and applies its documents
     * to the sync and edit databases. Returns true when the server reports a next page.
     */
    public static boolean processDocumentDownloadResponse(int status, String response,
                                                          String userIdAtBegin)
            throws CloudError {

        // Both lists start empty for each response page. The upload path writes its own entries
        // before this clears them.
        clearUpdateConflictStatusListJSON();
        clearTemporaryDownloadRresponseListJson(); //## sync cache

        // Any status other than 200 goes to the error branch below, which always throws.
        if (status == HttpURLConnection.HTTP_OK) {

            try {
                byte has_next_page = 0;
                String updateDate = "";
                JSONObject jsonResponse;

                // Expects {"result": {"updateDate", "has_next_page", "list"}}; a missing key
                // throws JSONException, which the outer catch turns into UNEXPECTED_ERROR.
                jsonResponse = new JSONObject(response);
                jsonResponse = jsonResponse.getJSONObject("result");
                updateDate = jsonResponse.getString("updateDate");
                // Only exactly 1 means another page; 1 gives true, while 0 or 2 give false.
                has_next_page = (byte) (jsonResponse.getInt("has_next_page") == 1 ? 1 : 0);

                JSONArray documentsJsonArray = jsonResponse.getJSONArray("list");
                ArrayList<ParseUploadSyncResponse.DocumentEntitySync> documents = new ArrayList<>();

                // First pass: decides for each document whether to apply it and turns the kept
                // ones into DocumentEntitySync objects. Nothing is written to a database here,
                // only to the in-memory cache buffer.
                for (int index = 0; index < documentsJsonArray.length(); index++) {
                    try {
                        // Checked for each document; the thrown error is handled by this
                        // iteration's catch, which decides by error code whether the whole page
                        // stops.
                        if (!UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated())
                            throw CloudError.USER_LOGGED_OUT;

                        // Placeholder used only in the log line when the document is not yet
                        // stored locally.
                        String documentName = "<NEW DOC>";

                        try {
                            long serverId = documentsJsonArray.getJSONObject(index).optInt("document_id", 0);
                            long updateDateLong = documentsJsonArray.getJSONObject(index).optLong("update_date", 0);

                            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            DocumentEntity documentEntity = documentDao.getDocumentWithServerId(serverId);

                            InkLog.i(TAG, "| Sync Status : " + documentEntity.getSyncStatus());
                            InkLog.i(TAG, "| Update Date : " + documentEntity.getModifiedDate());
                            InkLog.i(TAG, "| Incoming Date : " + updateDateLong);

                            // The local copy is as new or newer, so the entry is skipped; for
                            // example, local modified 500 against incoming 480 or 500.
                            // processDocument repeats this check when applying.
                            if (documentEntity.getModifiedDate() >= updateDateLong) {

                                InkLog.i(TAG, "Document details are up to date. Skipping [from parsing] Sync for this Document.");
                                continue;
                            }

                            // A document that is uploading is not overwritten. Its server JSON is
                            // buffered by local id and written to download_cache_temp once this
                            // page commits.
                            if (documentDao.getDocumentSyncStatus(documentEntity.getLocalId())
                                    == InkSpaceFileManager.SyncStatus.SYNCING) { //## sync cache

                                InkLog.i(TAG, "This document is being synced. Skipping [from parsing] Sync for this Document.");

                                int version = documentsJsonArray.getJSONObject(index).optInt("version", 0);
                                addToTemporaryDownloadResponseList(documentEntity.getLocalId(), version, updateDateLong,
                                        documentsJsonArray.getJSONObject(index));
                                continue;
                            } //## END sync cache

                            documentName = documentEntity.getDocumentName();
                        } catch (CloudError err) {

                            // Error 4000 from the lookup leaves the name at its placeholder, and
                            // the document is still parsed and later inserted as new. Any other
                            // CloudError goes to the outer catch of this iteration.
                            if (err.getErrorCode() == 4000) {
                                InkLog.i(TAG, "This document is not in local db.");

                            } else
                                throw err;
                        }

                        InkLog.i(TAG, "Parsing document sync response for : " + documentName);
                        // A malformed entry throws here and lands in one of the catches below,
                        // dropping only this document.
                        DocumentEntitySync documentEntitySync = new DocumentEntitySync(
                                documentsJsonArray.getJSONObject(index), true);
                        documents.add(documentEntitySync);
                    } catch (CloudError err) {
                        InkLog.printStackTrace(err);

                        //## cancel sync
                        if (err.getErrorCode() == 5001 || err.getErrorCode() == 150) {
                            throw err;
                        }

                        InkLog.e(TAG, "One document download process failed. Ignoring one document !!!");
                    } catch (Exception ex) {
                        InkLog.printStackTrace(ex);
                    }
                }

                // Cleared after parsing and before applying, so the notification built at the end
                // covers only this page.
                resetDocumentCount();

                InkSpaceSyncDBHelper syncInkSpaceDbHelper = InkSpaceSyncDBHelper
                        .getInstance(CloudInkSpace.getCloudInkSpaceContext());

                // The shared edit lock is held across both transactions, so any other code that
                // synchronizes on it waits until this page is fully committed or rolled back.
                synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

                    if (syncInkSpaceDbHelper.initDB()) {

                        try {

                            // Second pass runs in one sync-database transaction: every document of
                            // the page is applied together or, on failure, rolled back together.
                            syncInkSpaceDbHelper.getDB().beginTransactionNonExclusive();
                            InkLog.i(TAG, "Beginning Transaction For Download Sync [#records " + documents.size() + "]");

                            //Process Document & Page & Element Updation
                            for (DocumentEntitySync doc : documents) {

                                // A logout detected here throws, and the finally below rolls back
                                // every document already applied from this page.
                                if (!UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated())
                                    throw CloudError.USER_LOGGED_OUT;

                                // processDocument fills the conflict queue, the cache buffer and
                                // the notification lists used below.
                                processDocument(syncInkSpaceDbHelper, doc);
                            }

                            InkSpaceDBHelper inkSpaceDbHelper = InkSpaceDBHelper
                                    .getInstance(CloudInkSpace.getCloudInkSpaceContext());

                            //Update CONFLICTED/UPDATED field in EDIT DB
                            if (inkSpaceDbHelper.initDB()) {

                                try {

                                    // Nested transaction on the edit database, used for the queued
                                    // conflict flags.
                                    inkSpaceDbHelper.getDB().beginTransactionNonExclusive();
                                    InkLog.i(TAG, "Beginning Transaction For Download Sync (EDIT DB)");

                                    writeConflictStatusList(inkSpaceDbHelper);

                                    // Returning without setTransactionSuccessful makes both
                                    // finally blocks end their transactions as rollbacks, so
                                    // nothing from this page is kept and the caller sees no next
                                    // page.
                                    if (DownloadSyncManager.getInstance().isInvalidUserSession()) {

                                        has_next_page = 0;
                                        return has_next_page != 0;

                                    } else {

                                        // If a different user is signed in by now, the page is
                                        // rolled back the same way; the comparison ignores case.
                                        String userIdAtEnd = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
                                        if (!userIdAtBegin.equalsIgnoreCase(userIdAtEnd)) {

                                            has_next_page = 0;
                                            return has_next_page != 0;
                                        }

                                        // The edit database commits first; a failure after this
                                        // point rolls back only the sync database, while the
                                        // conflict flags already set in the edit database stay.
                                        inkSpaceDbHelper.getDB().setTransactionSuccessful();
                                        inkSpaceDbHelper.getDB().endTransaction();
                                        InkLog.i(TAG, "Setting Transaction Successful (EDIT DB)");

                                        // Cached responses are written inside the still open
                                        // sync-database transaction, so they are kept only if that
                                        // transaction commits.
                                        insertTemporaryDownloadDocumentsToDB(syncInkSpaceDbHelper); //## Sync cache

                                        // An empty updateDate, as in a cached replay, leaves the
                                        // stored sync date unchanged.
                                        if (!updateDate.equalsIgnoreCase("")) {
                                            UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                                    .updateSyncDate(updateDate);

                                            InkLog.i(TAG, "Updating UpdateSyncDate : " + updateDate);
                                        }
                                    }

                                    try {

                                        // Records the local time at which the last page was
                                        // applied; a preference failure is only logged and does
                                        // not stop the commit.
                                        CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
                                        CloudBasePreference.setPreference("inkpsace-last-update-date",
                                                System.currentTimeMillis());

                                    } catch (Exception e) {
                                        InkLog.printStackTrace(e);
                                    }

                                    //Process Notification
                                    int notificationId = -1;
                                    // When no document was updated or conflicted, no notification
                                    // row is created and -1 goes out with the completion notice.
                                    if (DOCUMENTS_UPDATED.size() > 0 || DOCUMENTS_CONFLICTED.size() > 0)
                                        notificationId = addDocumentToNotificationTable(syncInkSpaceDbHelper,
                                                DOCUMENTS_UPDATED, DOCUMENTS_CONFLICTED);

                                    // Sync-database commit; the notification rows created above
                                    // are part of it.
                                    syncInkSpaceDbHelper.getDB().setTransactionSuccessful();
                                    syncInkSpaceDbHelper.getDB().endTransaction();
                                    InkLog.i(TAG, "Setting Transaction Successful");

                                    // Sent only after both commits, so listeners read committed
                                    // data.
                                    NotificationManager.getInstance().sendDownloadSyncCompletedNotification(notificationId);
                                    InkLog.i(TAG, "Sending Sync Completed Notification");
                                } catch (Exception e) {

                                    InkLog.printStackTrace(e);

                                    // A CloudError keeps its code and anything else becomes
                                    // UNEXPECTED_ERROR; the outer catches pass a CloudError on
                                    // unchanged.
                                    if (e instanceof CloudError) {
                                        throw (CloudError) e;
                                    } else {
                                        throw CloudError.UNEXPECTED_ERROR;
                                    }

                                } finally {

                                    InkLog.i(TAG, "Finalizing Sync Transaction (EDIT DB)");

                                    // Still open only when an early return or an exception skipped
                                    // the commit, so ending it here rolls back.
                                    if (inkSpaceDbHelper.getDB().inTransaction())
                                        inkSpaceDbHelper.getDB().endTransaction();
                                }
                            }

                        } catch (Exception e) {

                            if (e instanceof CloudError) {
                                throw (CloudError) e;
                            } else {
                                throw CloudError.UNEXPECTED_ERROR;
                            }

                        } finally {

                            InkLog.i(TAG, "Finalizing Sync Transaction");

                            // Ends the sync transaction if its commit was skipped, which rolls
                            // back every document of this page.
                            if (syncInkSpaceDbHelper.getDB().inTransaction())
                                syncInkSpaceDbHelper.getDB().endTransaction();
                        }
                    }
                }

                if (has_next_page != 0)
                    has_next_page = 1;

                // has_next_page can only be 0 or 1 here, so the caller keeps fetching only when
                // the server sent 1.
                return has_next_page != 0;

            } catch (Exception e) {

                // Any failure in parsing or applying, including a CloudError from the
                // transactions, ends up here and leaves as a CloudError.
                InkLog.printStackTrace(e);

                if (e instanceof CloudError) {
                    throw (CloudError) e;
                } else {
                    throw CloudError.UNEXPECTED_ERROR;
                }
            }

        } else {

            try {

                // Builds an error from the status and body; for the two codes below the current
                // session is removed before the error reaches the caller.
                CloudError err = Utilities.generateCloudError(status, response);
                InkLog.e(TAG, "Download sync error : " + err.getMessage());

                if (err.getErrorCode() == CloudError.APPLICATION_BLOCKED.getErrorCode() ||
                        err.getErrorCode() == CloudError.UN_AUTHORIZED_ACCESS.getErrorCode()) {
                    Logout.removeCurrentSession();
                }

                throw err;

            } catch (Exception ex) {

                InkLog.printStackTrace(ex);

                if (ex instanceof CloudError) {
                    throw (CloudError) ex;
                } else {
                    throw CloudError.UNEXPECTED_ERROR;
                }
            }
        }
    }

    /**
     * Applies one server document through the download branch of processDocument (no
     * processedData, upload flag off), outside any download page. It then writes that document's
     * queued conflict flags and cached responses and builds its notification. A notification row
     * is created even when both lists are empty, and its id is stored on the returned response.
     */
    public static UploadResponse processUploadDocument(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                                       ParseUploadSyncResponse.DocumentEntitySync documentSync)
            throws CloudError {

        // Empties the notification lists so the notification covers only this document.
        resetDocumentCount();
        UploadResponse uploadResponse = processDocument(syncInkSpaceDbHelper,
                documentSync, null, false);

        // A download page writes its queued conflict flags and cached responses when it commits.
        // No page commits here, so they are written now, before the next download clears them.
        InkSpaceDBHelper inkSpaceDbHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        // If the edit database cannot be opened, the queued flags are neither written nor cleared.
        if (inkSpaceDbHelper.initDB()) {
            writeConflictStatusList(inkSpaceDbHelper);
            clearUpdateConflictStatusListJSON();
        }
        insertTemporaryDownloadDocumentsToDB(syncInkSpaceDbHelper);
        clearTemporaryDownloadRresponseListJson();

        int notificationId = addDocumentToNotificationTable(syncInkSpaceDbHelper,
                DOCUMENTS_UPDATED, DOCUMENTS_CONFLICTED);

        uploadResponse.setNotificationId(notificationId);

        return uploadResponse;
    }

    /**
     * Download-branch shortcut: no processedData, upload flag off.
     */
    public static UploadResponse processDocument(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                                 DocumentEntitySync documentSync) throws CloudError {
        return processDocument(syncInkSpaceDbHelper, documentSync, null, false);
    }

    /*
     * Applies one synced document to the local databases, either as the response
     * of an upload or as data downloaded from the server.
     */
    public synchronized static UploadResponse processDocument(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                                               DocumentEntitySync documentSync,
                                                               ProcessedData processedData,
                                                               boolean uploadResponse)
            throws CloudError {

        // Resets the shared page-index buffer for this document.
        clearPageIndices();

        // Upload branch: processedData must not be null here, because processUploadResponse reads
        // its document id and type.
        if (uploadResponse) {

            ParseUploadSyncResponse.UploadResponse response = new ParseUploadSyncResponse.UploadResponse();

            processUploadResponse(syncInkSpaceDbHelper, documentSync, processedData, response);
            clearPageIndices();

            return response;

        } else {

            InkLog.i(TAG, "Processing Sync For : " + documentSync.name);

            DocumentDao documentDao = null;
            DocumentEntity oldDocument = null;
            UploadResponse uploadResp = new UploadResponse();

            try {

                documentDao = DocumentDao.getInstance
                        (CloudInkSpace.getCloudInkSpaceContext());

                // A 4000 CloudError here means the document is not stored locally; it is caught
                // below, oldDocument stays null, and the document is inserted as new.
                oldDocument = documentDao.getDocumentWithServerId(documentSync.serverId);
                InkLog.i(TAG, "| Sync Status : " + oldDocument.getSyncStatus());
                InkLog.i(TAG, "| Update Date : " + oldDocument.getModifiedDate());
                InkLog.i(TAG, "| Incoming Date : " + documentSync.updateDate);

                // Same freshness check as the parser. The files at the document's and elements'
                // content paths, downloaded for this sync, are deleted because they will not be
                // applied.
                if (oldDocument.getModifiedDate() >= documentSync.updateDate) {
                    //if in cache the local Temp files should be deleted.
                    deleteTempDownloadedFiles(documentSync);
                    InkLog.i(TAG, "Document details are up to date. Skipping Sync for this Document.");
                    uploadResp.setNeedToRetry(false);
                    clearPageIndices();
                    return uploadResp;
                }

                // Same uploading check as the parser: the response is buffered instead of applied
                // and is written to download_cache_temp when the current download page commits or
                // processUploadDocument finishes.
                if (documentDao.getDocumentSyncStatus(oldDocument.getLocalId())
                        == InkSpaceFileManager.SyncStatus.SYNCING) {//## sync cache

                    InkLog.i(TAG, "This document is being synced. Skipping Sync for this Document.");
                    addToTemporaryDownloadResponseList(oldDocument.getLocalId(), documentSync.version,
                            documentSync.updateDate, documentSync.documentJson);
                    uploadResp.setNeedToRetry(false);
                    clearPageIndices();
                    return uploadResp;
                } //## END sync cache

            } catch (CloudError err) {
                // Other errors reset the page-index buffer before propagating.
                if (err.getErrorCode() != 4000) {
                    clearPageIndices();
                    throw err;
                }
            }

            InkLog.i(TAG, "Processing DB updates for: " + documentSync.name);

            // Collects what changed in this document for the notification lists.
            NotificationData.Document notificationDocument = new NotificationData.Document();

            // New document: the DAO inserts it and fills the notification entry, which is then
            // queued as updated.
            if (oldDocument == null) {

                //INSERT NEW DOCUMENT
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .insertDocumentFromServer(syncInkSpaceDbHelper, documentSync, notificationDocument);
                documentUpdated(notificationDocument);
            } else {

                // Document deleted locally: the server copy is ignored, no notification is queued,
                // and the untouched default response is returned.
                if (oldDocument.getDeleteStatus() == 1) {

                    InkLog.i(TAG, "Document deleted Locally. Skipping further operations on same document");

                } else {

                    notificationDocument.setDocumentId(oldDocument.getLocalId());
                    // Action 1 is the case for which addDocumentToNotificationTable also writes
                    // page and element entries.
                    notificationDocument.setAction((byte) 1);

                    // isEdited covers the document's own fields and properties; edits inside pages
                    // show up in the child edit status, which is checked separately.
                    boolean isEdited = (oldDocument.getEditStatus() == 1
                            || oldDocument.getDocumentPropertyEditStatus() == 1);

                    boolean isConflicted = oldDocument.getConflictStatus() == 1;

                    // Conflict detection runs only for local edits not already flagged, and its
                    // result replaces uploadResp; a document already conflicted keeps that state
                    // without detection.
                    if (!isConflicted &&
                            (isEdited ||
                                    oldDocument.getDocumentChildEditStatus() == 1))
                    {

                        DocumentDao localDocumentDao = DocumentDao.getInstance
                                (CloudInkSpace.getCloudInkSpaceContext());
                        uploadResp = localDocumentDao.checkIsDocumentConflicted(documentSync, oldDocument);
                        isConflicted = uploadResp.isConflicted();
                    }

                    // True when either server timestamp is newer; for example, server document
                    // date 900 against local 850 gives 1 even if the property dates match.
                    boolean isDocDetailsUpdated = (documentSync.documentUpdateDate > oldDocument
                            .getDocumentUpdateDate() ||
                            documentSync.propertyUpdateDate > oldDocument
                                    .getDocumentPropertyUpdateDate());

                    notificationDocument.setDocumentDetailsUpdate(isDocDetailsUpdated ? (byte) 1 : (byte) 0);

                    //Merge + Update Document & Page & Element
                    if (isConflicted || isEdited ||
                            oldDocument.getDocumentChildEditStatus() == 1) {

                        uploadResp = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                .updateConflictedDocumentFromServer(syncInkSpaceDbHelper, documentSync,
                                        oldDocument, notificationDocument, isConflicted);
                    } else {

                        uploadResp = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                .updateDocumentFromServer(syncInkSpaceDbHelper, documentSync,
                                        oldDocument, notificationDocument);
                    }

                    // check local update date is old *
                    // or if page has updated *
                    // or document has been isDocumentDeleted *
                    boolean localUpdateDateIsOl = oldDocument.getDocumentUpdateDate()
                            < documentSync.documentUpdateDate || oldDocument.getDocumentPropertyUpdateDate()
                            < documentSync.propertyUpdateDate;

                    // Queued only when something changed: newer server dates, updated pages or a
                    // server-side deletion. Conflicted documents get the conflict flag and go to
                    // the conflicted list, others to the updated list.
                    if (localUpdateDateIsOl || uploadResp.isAnyPagesUpdated()
                            || uploadResp.isDocumentDeleted()) {
                        if (isConflicted) {
                            //Update CONFLICTED field in the base document table
                            setDocumentConflictStatus(syncInkSpaceDbHelper, oldDocument.getLocalId(),
                                    uploadResp.isDocumentLevelConflict());
                            documentConflicted(notificationDocument);
                        } else {
                            documentUpdated(notificationDocument);
                        }
                    }
                }
            }

            // Normal download exit; the page-index buffer is reset before returning.
            clearPageIndices();
            return uploadResp;
        }
    }

    /**
     * Flags a document as conflicted in the sync database's document_base row at once, with
     * document_conflict_status 1 only for a document-level conflict. It also queues the same flag
     * for the edit database's document row, which is written when writeConflictStatusList runs.
     */
    private static void setDocumentConflictStatus(InkSpaceSyncDBHelper db, int documentId,
                                                  boolean isDocumentLevelConflict) {

        ContentValues values = new ContentValues();
        values.put("conflict_status", (short) 1);
        values.put("document_conflict_status", isDocumentLevelConflict ?
                (short) 1 :
                (short) 0);

        db.getDB().update("document_base", values,
                "local_id = ?",
                new String[]{String.valueOf(documentId)});

        addToUpdateConflictStatusList(CONFLICT_TYPE.DOCUMENT, documentId);
    }

    /**
     * Gathers the non-empty content paths of the document and of every element on every page and
     * deletes those files; empty paths are skipped.
     */
    private static void deleteTempDownloadedFiles(DocumentEntitySync doc) {

        ArrayList<String> filesPath = new ArrayList<>();

        if(doc.contentUrl.length() > 0)
            filesPath.add(doc.contentUrl);

        for (PageEntitySync pageEntitySync : doc.pageEntitySyncList) {

            for (ElementEntitySync elementEntitySync : pageEntitySync.elementEntitySyncList) {

                if(elementEntitySync.contentUrl.length() > 0)
                    filesPath.add(elementEntitySync.contentUrl);
            }
        }

        CacheFile.deleteFiles(filesPath);
    }

    /**
     * Writes the server's answer to an upload into the edit database: server ids, versions, dates
     * and sync status for the document, then each page and element. It then copies values to the
     * base table and resolves conflicts for forced uploads. A document the server marks deleted is
     * left alone, and an edit database that cannot be opened raises INTERNAL_ERROR.
     */
    private static void processUploadResponse(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                              DocumentEntitySync documentSync,
                                              ProcessedData processedData,
                                              UploadResponse response)
            throws CloudError {

        InkLog.i(TAG, "Processing Upload Response");

        DocumentDao documentDao = DocumentDao.getInstance
                (CloudInkSpace.getCloudInkSpaceContext());

        // The edit flags of this local copy decide below which values may be overwritten.
        DocumentEntity edit_document = documentDao.getDocumentEdited(processedData.getDocumentId());

        if (!documentSync.isDeleted) {

            InkSpaceDBHelper dbHelper = InkSpaceDBHelper.getInstance
                    (CloudInkSpace.getCloudInkSpaceContext());

            if (dbHelper.initDB()) {

                NotificationData.Document notificationDocument = null;

                // Upload Document Updation on succeess of Document Upload
                ContentValues documentValue = new ContentValues();
                documentValue.put("server_id", documentSync.serverId);

                if (!(edit_document.getEditStatus() == 1)) { // do not set name for document edited after upload
                    if (documentSync.name != null && documentSync.name.length() > 0) {

                        documentValue.put("name", documentSync.name);

                        //### Create new Document Notification Item
                        try {

                            // A rename notification is created only when the server name differs
                            // from both stored names; for example, base "A", edited "A" and server
                            // "B" yields one. A missing base name counts as empty. A missing
                            // edited name (error 4000) creates no notification, but the name is
                            // still written.
                            String editDocumentName = DocumentDao.getInstance
                                    (CloudInkSpace.getCloudInkSpaceContext())
                                    .getEditedDocumentName(processedData.getDocumentId());

                            String baseDocumentName = "";

                            try {
                                baseDocumentName = DocumentDao.getInstance
                                        (CloudInkSpace.getCloudInkSpaceContext())
                                        .getBaseDocumentName(processedData.getDocumentId());
                            } catch (CloudError err) {
                                // no base name, keep it empty
                            }

                            if (!baseDocumentName.equals(documentSync.name) && !editDocumentName.equals(documentSync.name)) {

                                notificationDocument = new NotificationData.Document();

                                notificationDocument.setDocumentId(edit_document.getLocalId());
                                notificationDocument.setAction((byte) 1);
                                notificationDocument.setDocumentDetailsUpdate((byte) 1);
                            }
                        } catch (CloudError err) {
                            if (err.getErrorCode() != 4000)
                                throw err;
                        }
                    }
                }

                boolean isUpdateVersion = true;

                // A forced page upload keeps the document's version and dates, and the same flag
                // is passed to copyValuesFromMainToBaseTable.
                if (processedData.getType() == SYNC_TYPE.PAGE &&
                        processedData.isForceUploadRequest()) {
                    isUpdateVersion = false;
                }

                if (isUpdateVersion) {
                    documentValue.put("version", documentSync.version);
                    documentValue.put("created_date", documentSync.createDate);
                    documentValue.put("last_modified_date", documentSync.updateDate);
                    documentValue.put("document_update_date", documentSync.documentUpdateDate);
                    documentValue.put("document_property_update_date", documentSync.propertyUpdateDate);
                }

                // Any edit flag still set, including the child flag for pages, leaves the document
                // NOT_SYNCED so that it uploads again; otherwise it becomes SYNCED.
                boolean isEdited = (edit_document.getEditStatus() == 1
                        || edit_document.getDocumentPropertyEditStatus() == 1
                        || edit_document.getDocumentChildEditStatus() == 1);

                documentValue.put("sync_status", (isEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal()));

                // A forced or save-as-new document upload clears resolve_conflict in the edit
                // table.
                if (processedData.getType() == SYNC_TYPE.DOCUMENT &&
                        (processedData.isForceUploadRequest() ||
                                processedData.getAPIAction() ==
                                        ProcessedData.API_ACTION.SAVE_AS_NEW)) {
                    //Update resolve conflict field to false in DocumentEdit Table
                    documentValue.put("resolve_conflict", 0);
                }

                // When the file updated status is 0, the local file is deleted and its size and
                // path are cleared.
                if (edit_document.getFileUpdatedStatus() == 0) {
                    documentValue.put("file_size", 0);
                    documentValue.put("file_path", "");

                    Utilities.deleteFile(edit_document.getFilePath());
                }

                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .updateDocument(dbHelper, processedData.getDocumentId(), documentValue);

                //Page & Element
                PageEntitySync pageSync;
                ElementEntitySync elementSync;

                for (int i = 0; i < documentSync.pageEntitySyncList.size(); i++) {

                    pageSync = documentSync.pageEntitySyncList.get(i);

                    if ((processedData.getAPIAction() ==
                            ProcessedData.API_ACTION.SAVE_AS_NEW &&
                            processedData.getType() == SYNC_TYPE.PAGE)
                            && pageSync.localId == 0) //SaveAs page already added to table manually skip it
                        continue;

                    // On a forced upload, pages the server reports with action and child action 0
                    // are skipped together with their elements, because the element loop is inside
                    // this iteration.
                    if (processedData.isForceUploadRequest() &&
                            pageSync.action == 0 &&
                            pageSync.childAction == 0)
                        continue; //Skip this already updated

                    PageEntity oldPage = null;
                    boolean isPageConflicted = false;

                    // localId -1 means the page is matched by server id. Otherwise the edit table
                    // is tried first, and error 4001 switches to the sync database's base page,
                    // whose updates then go to the base table.
                    if (pageSync.localId != -1) {

                        try {

                            oldPage = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .getPageEdited(pageSync.localId);
                        } catch (CloudError err) {

                            // not in the edit table, fall back to the base page
                            if (err.getErrorCode() == 4001) {

                                oldPage = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                        .getBasePage(pageSync.localId, syncInkSpaceDbHelper);
                                isPageConflicted = true;
                            } else
                                throw err;
                        }

                    } else {

                        oldPage = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                .getPageWithServerId(pageSync.serverId);
                    }

                    // A deleted page is removed from the edit and base tables; its element list is
                    // still processed below.
                    if (pageSync.isDeleted) {

                        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        pageDao.deletePage(oldPage.getLocalId());

                        pageDao.deletePageBase(oldPage.getLocalId());
                    } else {

                        ContentValues pageValue = new ContentValues();
                        pageValue.put("server_id", pageSync.serverId);
                        pageValue.put("version", pageSync.version);
                        pageValue.put("last_modified_date", pageSync.updateDate);
                        pageValue.put("created_date", pageSync.createDate);
                        pageValue.put("page_update_date", pageSync.pageUpdateDate);
                        pageValue.put("page_property_update_date", pageSync.propertyUpdateDate);

                        // The page stays NOT_SYNCED while any of its own, property or child edit
                        // flags remains set.
                        boolean isPageEdited = (oldPage.getEditStatus() == 1
                                || oldPage.getPagePropertyEditStatus() == 1
                                || oldPage.getPageChildEditStatus() == 1);
                        pageValue.put("sync_status", (isPageEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal()));

                        if (processedData.getType() == SYNC_TYPE.PAGE &&
                                (processedData.isForceUploadRequest() ||
                                        processedData.getAPIAction() ==
                                                ProcessedData.API_ACTION.SAVE_AS_NEW)) {

                            pageValue.put("resolve_conflict", 0);
                        }

                        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                        // For document-level save-as-new, forced or create uploads the server
                        // index is taken directly. Otherwise a page moves only when its local
                        // index is above the server's: with local 5 and server 3 it is first taken
                        // out at 5, then given an index generated from 3. A local index at or
                        // below the server's is kept.
                        if (processedData.getType() == SYNC_TYPE.DOCUMENT &&
                                (processedData.getAPIAction() == ProcessedData.API_ACTION.SAVE_AS_NEW ||
                                        processedData.isForceUploadRequest() ||
                                        processedData.getAPIAction() == ProcessedData.API_ACTION.CREATE)) {

                            //SaveAs Page Index start from Zero and above are already generate
                            pageValue.put("page_index", pageSync.pageIndex);
                        } else if (oldPage.getPageIndex() > pageSync.pageIndex) {

                            pageDao.updatePageIndexOnDelete(null, processedData.getDocumentId(),
                                    oldPage.getPageIndex()); //Client Side page Index

                            int newPageIndex = pageDao.generatePageIndexForServerVersion(
                                    null, processedData.getDocumentId(),
                                    pageSync.pageIndex);//Sync From Server Page Index

                            pageValue.put("page_index", newPageIndex);
                        }

                        // Pages found only in the base table are updated there, in the sync
                        // database.
                        if (!isPageConflicted) {
                            pageDao.updatePage(dbHelper, pageValue, oldPage.getLocalId());
                        } else {
                            pageDao.updateBasePage(pageValue, oldPage.getLocalId(), syncInkSpaceDbHelper);
                        }
                    }

                    for (int j = 0; j < pageSync.elementEntitySyncList.size(); j++) {

                        elementSync = pageSync.elementEntitySyncList.get(j);

                        // Forced uploads skip elements with action 0; unlike pages, no child
                        // action is checked.
                        if (processedData.isForceUploadRequest() && elementSync.action == 0)
                            continue; //Skip this already updated

                        boolean isElementConflicted = false;
                        ElementEntity oldElement = null;

                        // Here localId 0, not -1, selects the server-id lookup. Error 4002 from
                        // the edit table falls back to the base element, which is then updated in
                        // the sync database.
                        if (elementSync.localId != 0) {

                            try {

                                oldElement = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                        .getElementEdited(elementSync.localId);
                            } catch (CloudError err) {

                                // not in the edit table, fall back to the base element
                                if (err.getErrorCode() == 4002) {

                                    oldElement = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                            .getBaseElement(elementSync.localId, syncInkSpaceDbHelper);

                                    isElementConflicted = true;
                                } else
                                    throw err;
                            }
                        } else {
                            oldElement = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .getElementWithServerId(elementSync.serverId);
                        }

                        if (elementSync.isDeleted) {

                            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                            // Removed from both the edit and base tables.
                            elementDao.deleteElement(oldElement.getLocalId());
                            elementDao.deleteElementBase(oldElement.getLocalId());
                        } else {

                            ContentValues elementValue = new ContentValues();
                            elementValue.put("server_id", elementSync.serverId);
                            elementValue.put("version", elementSync.version);
                            elementValue.put("last_modified_date", elementSync.updateDate);
                            elementValue.put("created_date", elementSync.createDate);

                            // Elements track only their own edit status.
                            boolean isElementEdited = oldElement.getEditStatus() == 1;
                            elementValue.put("sync_status", (isElementEdited ? InkSpaceFileManager.SyncStatus.NOT_SYNCED.ordinal() : InkSpaceFileManager.SyncStatus.SYNCED.ordinal()));

                            // File updated status 0 deletes the element's local data file and
                            // clears its size and path.
                            if (oldElement.getFileUpdatedStatus() == 0) {
                                elementValue.put("file_size", 0);
                                elementValue.put("data_path", "");

                                Utilities.deleteFile(oldElement.getDataPath());
                            }

                            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                            if (!isElementConflicted) {
                                elementDao.updateElement(dbHelper, elementValue, oldElement.getLocalId());
                            } else {
                                elementDao.updateBaseElement(elementValue, oldElement.getLocalId(), syncInkSpaceDbHelper);
                            }
                        }
                    }
                }

                // Runs after all page and element updates, for every upload of a document that is
                // not deleted.
                DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                        .copyValuesFromMainToBaseTable(documentSync, syncInkSpaceDbHelper, isUpdateVersion);

                // Forced uploads also clear the conflict, at document level by server id or at
                // page level by page id, and then syncDocumentAfterResolveConflict runs for the
                // document; other types and non-forced uploads do nothing here.
                switch (processedData.getType()) {

                    case DOCUMENT:

                        if(processedData.isForceUploadRequest()) {

                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .resolveConflictOnDocument(documentSync.serverId, syncInkSpaceDbHelper);

                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .syncDocumentAfterResolveConflict(processedData.getDocumentId());
                        }
                        break;

                    case PAGE:

                        if(processedData.isForceUploadRequest()) {

                            PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .resolveConflictOnPageSync(syncInkSpaceDbHelper, processedData.getPageId());

                            DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                                    .syncDocumentAfterResolveConflict(processedData.getDocumentId());
                        }
                        break;

                }

                // Only a rename creates a notification here, written as an update with an empty
                // conflict list; its id is put on the response.
                if (notificationDocument != null) {
                    ArrayList<NotificationData.Document> notificationDocumentArrayList = new ArrayList<>();
                    notificationDocumentArrayList.add(notificationDocument);

                    int notificationId = addDocumentToNotificationTable(syncInkSpaceDbHelper,
                            notificationDocumentArrayList, new ArrayList<NotificationData.Document>());
                    response.setNotificationId(notificationId);
                }
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Creates one notification row, attaches update entries for documents and conflict entries for
     * documentsConflict, and returns the notification id. An id of 0 or less throws
     * UNEXPECTED_ERROR. Details flags of -1 are changed to 0 on the passed objects themselves
     * before being stored.
     */
    public static int addDocumentToNotificationTable(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                                     ArrayList<NotificationData.Document> documents,
                                                     ArrayList<NotificationData.Document> documentsConflict)
            throws CloudError {

        NotificationDao notificationDao = NotificationDao.getInstance
                (CloudInkSpace.getCloudInkSpaceContext());

        int notificationId = notificationDao.createNotification(syncInkSpaceDbHelper);

        if (notificationId <= 0)
            throw CloudError.UNEXPECTED_ERROR;

        //Process UPDATED Document in notification table
        for (NotificationData.Document doc : documents) {

            ContentValues documentValue = new ContentValues();

            // Action 1 writes the document entry and its pages, actions 2 to 5 write only the
            // document entry, and any other action is skipped without a row.
            switch (doc.getAction()) {

                case 1:

                    documentValue.put("notification_id", notificationId);
                    documentValue.put("document_id", doc.getDocumentId());
                    documentValue.put("document_action", doc.getAction());

                    if (doc.getDocumentDetailsUpdate() == -1)
                        doc.setDocumentDetailsUpdate((byte) 0);

                    documentValue.put("document_details_update_status",
                            doc.getDocumentDetailsUpdate());

                    notificationDao.addUpdateNotification(syncInkSpaceDbHelper, documentValue);

                    for (NotificationData.Page page : doc.getPages()) {
                        addPagesToNotificationTable(syncInkSpaceDbHelper, page, documentValue, false);
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 5:

                    documentValue.put("notification_id", notificationId);
                    documentValue.put("document_id", doc.getDocumentId());
                    documentValue.put("document_action", doc.getAction());

                    if (doc.getDocumentDetailsUpdate() == -1)
                        doc.setDocumentDetailsUpdate((byte) 0);

                    documentValue.put("document_details_update_status",
                            doc.getDocumentDetailsUpdate());

                    notificationDao.addUpdateNotification(syncInkSpaceDbHelper, documentValue);
                    break;

                default:
                    break;
            }
        }

        //Process CONFLICTED Document in notification table
        for (NotificationData.Document doc : documentsConflict) {

            ContentValues documentValues;

            // Conflicted documents are written whatever their action, always with their pages as
            // conflict entries.
            documentValues = new ContentValues();
            documentValues.put("notification_id", notificationId);
            documentValues.put("document_id", doc.getDocumentId());
            documentValues.put("document_action", doc.getAction());

            if (doc.getDocumentDetailsUpdate() == -1)
                doc.setDocumentDetailsUpdate((byte) 0);

            documentValues.put("document_details_update_status",
                    doc.getDocumentDetailsUpdate());

            if (doc.getDocumentDetailsConflict() == -1)
                doc.setDocumentDetailsConflict((byte) 0);

            documentValues.put("document_details_conflict_status",
                    doc.getDocumentDetailsConflict());
            notificationDao.addConflictNotification(syncInkSpaceDbHelper, documentValues);

            for (NotificationData.Page page : doc.getPages()) {
                addPagesToNotificationTable(syncInkSpaceDbHelper, page, documentValues, true);
            }

        }

        return notificationId;
    }

    /**
     * Writes one page entry that repeats the document's values, routed to the conflict or update
     * table. Action 1 also writes its elements, actions 2 to 5 do not, and any other action writes
     * nothing and returns -1. The callers here ignore the returned id.
     */
    private static int addPagesToNotificationTable(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                                   NotificationData.Page pages,
                                                   ContentValues documentValues,
                                                   boolean isConflict) throws CloudError {

        NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace
                .getCloudInkSpaceContext());

        ContentValues pageValue = new ContentValues();
        // Copied so that the document's ContentValues stays unchanged for its next page.
        pageValue.putAll(documentValues);

        int id = -1;

        switch (pages.getAction()) {

            case 1:

                pageValue.put("page_id", pages.getPageId());
                pageValue.put("page_action ", pages.getAction());

                if (pages.getPageDetailsUpdate() == -1)
                    pages.setPageDetailsUpdate((byte) 0);

                pageValue.put("page_details_update_status",
                        pages.getPageDetailsUpdate());

                if (isConflict) {

                    if (pages.getPageDetailsConflict() == -1)
                        pages.setPageDetailsConflict((byte) 0);

                    pageValue.put("page_details_conflict_status",
                            pages.getPageDetailsConflict());

                    id = notificationDao.addConflictNotification(syncInkSpaceDbHelper, pageValue);
                } else {

                    id = notificationDao.addUpdateNotification(syncInkSpaceDbHelper, pageValue);
                }

                for (NotificationData.Element element : pages.getElements()) {

                    addElementsToNotificationTable(syncInkSpaceDbHelper, element, pageValue, isConflict);
                }

                break;

            case 2:
            case 3:
            case 4:
            case 5:

                pageValue.put("page_id", pages.getPageId());
                pageValue.put("page_action ", pages.getAction());

                if (pages.getPageDetailsUpdate() == -1)
                    pages.setPageDetailsUpdate((byte) 0);

                pageValue.put("page_details_update_status",
                        pages.getPageDetailsUpdate());

                if (isConflict) {

                    if (pages.getPageDetailsConflict() == -1)
                        pages.setPageDetailsConflict((byte) 0);

                    pageValue.put("page_details_conflict_status",
                            pages.getPageDetailsConflict());

                    id = notificationDao.addConflictNotification(syncInkSpaceDbHelper, pageValue);

                } else {
                    id = notificationDao.addUpdateNotification(syncInkSpaceDbHelper, pageValue);
                }
                break;
            default:
                break;

        }

        return id;
    }

    /**
     * Writes one element entry that carries the page's and document's values plus the element id
     * and action, as a conflict or update entry according to isConflict, and returns the DAO's id.
     */
    private static int addElementsToNotificationTable(InkSpaceSyncDBHelper syncInkSpaceDbHelper,
                                                      NotificationData.Element elements,
                                                      ContentValues pageValues,
                                                      boolean isConflict) throws CloudError {
        NotificationDao notificationDao = NotificationDao.getInstance
                (CloudInkSpace.getCloudInkSpaceContext());

        ContentValues elementValue = new ContentValues();
        elementValue.putAll(pageValues);
        elementValue.put("element_id", elements.getElementId());
        elementValue.put("element_action", elements.getAction());

        int id;

        if (isConflict)
            id = notificationDao.addConflictNotification(syncInkSpaceDbHelper, elementValue);
        else
            id = notificationDao.addUpdateNotification(syncInkSpaceDbHelper, elementValue);

        return id;
    }
}
