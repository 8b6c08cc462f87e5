/*
 * Reads and writes the sync database's notification records across three tables:
 * notification_details holds one row per notification with its creation time, while
 * notification_updated_document and notification_conflicted_document hold entries keyed by
 * notification_id and document_id, with page and element columns. createNotification adds a
 * details row and returns its row id, and clearPendingNotification later removes entries up to a
 * given details id. A document's entries move between the update and conflict tables through
 * moveUpdateNotificationToConflict and moveDocumentConflictNotificationToUpdate. Methods that take
 * an InkSpaceSyncDBHelper use its database as given, while the others fetch the shared helper and
 * call initDB first.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.entity.NotificationEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;

public class NotificationDao {
    private static final String TAG = "InkSpace-NotificationDao";
    /**
     * Single shared instance, created on the first getInstance call and kept in this static field
     * for every later call.
     */
    private static NotificationDao notificationDao;
    /**
     * Context from the first getInstance call; it is never replaced, and it is used to fetch the
     * sync helper and the page and element DAOs.
     */
    private Context context;

    private NotificationDao(Context context) {
        this.context = context;
    }

    /**
     * This function is used to get the shared instance of the notification DAO
     *
     * @param context - Context
     * @return shared instance of the notification DAO
     */
    public static NotificationDao getInstance(Context context) {
        // Only the first call builds the instance, so the context passed on any later call is
        // ignored.
        if (notificationDao == null) {
            notificationDao = new NotificationDao(context);
        }
        return notificationDao;
    }

    /**
     * This function is used to create a new notification
     *
     * @param syncDBHelper - syncDBHelper
     * @return new notification id
     */
    public int createNotification(InkSpaceSyncDBHelper syncDBHelper) throws CloudError {
        // The details row carries only its creation time in epoch milliseconds; the row id that
        // insert returns is what this method hands back as the notification id.
        ContentValues contentValues = new ContentValues();
        contentValues.put("notification_time", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the new row id as a long, or -1 on error; the cast to int
        // keeps -1 as -1, so callers see -1 when the insert fails.
        int notificationId = (int) syncDBHelper.getDB().insert("notification_details", "", contentValues);
        // A positive id counts as success; a failed insert is only logged here, and its -1 is
        // still returned unchanged.
        if (notificationId > 0) {
            InkLog.i(TAG, "Successfully created a notification");
        } else {
            InkLog.i(TAG, "Failed to create a notification");
        }
        return notificationId;
    }

    /**
     * This function is used to add notification to update document notification table
     *
     * @param syncDBHelper - syncDBHelper
     * @param values - content
     * @return row id of the inserted notification
     */
    public int addUpdateNotification(InkSpaceSyncDBHelper syncDBHelper, ContentValues values)
            throws CloudError {
        // Inserts the caller's column values as they are, with no initDB call, so the helper's
        // database must already be open; returns the new row id, or -1 if the insert fails.
        return (int) syncDBHelper.getDB().insert("notification_updated_document", "", values);
    }

    /**
     * This function is used to add notification to conflict document notification table
     *
     * @param syncDBHelper - syncDBHelper
     * @param values - content
     * @return row id of the inserted notification
     */
    public int addConflictNotification(InkSpaceSyncDBHelper syncDBHelper, ContentValues values)
            throws CloudError {

        // Move the document, page, element notifications from update table to conflict table
        // if we already have a notification for the document, page or element.
        moveUpdateNotificationToConflict(syncDBHelper,
                ((Integer) (values.get("document_id"))).intValue());
        // Runs after the move above, so the document's earlier update entries are already in the
        // conflict table when this new entry joins them; values must hold document_id as an
        // Integer, because the cast above fails on any other type or on a missing key.
        return (int) syncDBHelper.getDB().insert("notification_conflicted_document", "", values);
    }

    /**
     * Copies every update-table entry of documentId into the conflict table, then deletes those
     * update entries. For each copied entry whose page or element action is 2, the page or element
     * itself is also moved from its base table to its conflict table through PageDao or
     * ElementDao. This method opens no transaction of its own and does not call initDB, so it
     * relies on the state of the helper the caller passes.
     */
    public void moveUpdateNotificationToConflict(InkSpaceSyncDBHelper syncDBHelper, int documentId)
    throws CloudError {

        // documentId is an int, so concatenating it into the SQL gives a plain number, for example
        // document_id=42.
        String updateQuery = "select * from notification_updated_document where document_id=" + documentId;
        Cursor updateCursor = syncDBHelper.getDB().rawQuery(updateQuery, null);
        // With no matching rows, the loop, the delete and their logs are all skipped and only the
        // cursor is closed.
        if (updateCursor.getCount() > 0) {
            updateCursor.moveToFirst();
            NotificationEntity notificationEntity;
            do {
                notificationEntity = new NotificationEntity();
                // Each row is read into an entity through the update-table mapping, and its fields
                // are then copied column by column into the new conflict-table row.
                notificationEntity.createUpdateNotificationEntity(updateCursor);
                ContentValues contentValues = new ContentValues();
                contentValues.put("notification_id", notificationEntity.getNotificationId());
                contentValues.put("document_id", notificationEntity.getDocumentId());
                contentValues.put("document_action", notificationEntity.getDocumentAction());
                contentValues.put("document_details_update_status",
                        notificationEntity.getDocumentDetailsUpdateStatus());
                // Both conflict status columns start at 0 for moved entries, while the update
                // status columns keep the values carried over from the update row.
                contentValues.put("document_details_conflict_status", (byte) 0);
                contentValues.put("page_id", notificationEntity.getPageId());
                contentValues.put("page_action ", notificationEntity.getPageAction());
                contentValues.put("page_details_update_status",
                        notificationEntity.getPageDetailsUpdateStatus());
                contentValues.put("page_details_conflict_status", (byte) 0);
                contentValues.put("element_id", notificationEntity.getElementId());
                contentValues.put("element_action", notificationEntity.getElementAction());

                // The returned row id is not used; the loop goes on to the next row either way.
                syncDBHelper.getDB().insert("notification_conflicted_document", "", contentValues);

                // Page action value 2 also triggers a move of the page's base row into its
                // conflict table, using the context stored at construction.
                if (notificationEntity.getPageAction() == 2) {
                    InkLog.i(TAG, "Moving page id@:" + notificationEntity.getPageId() +
                            " from base table to conflict table");
                    PageDao.getInstance(context).movePageFromBaseToConflictTable(syncDBHelper,
                            notificationEntity.getPageId());
                }
                // Element action value 2 is checked separately from the page check, so a single
                // entry can cause both a page move and an element move.
                if (notificationEntity.getElementAction() == 2) {
                    InkLog.i(TAG, "Moving element id@:" + notificationEntity.getElementId() +
                            " from base table to conflict table");
                    ElementDao.getInstance(context).moveElementFromBaseToConflictTable(syncDBHelper,
                            notificationEntity.getElementId());
                }
        } while (updateCursor.moveToNext());

            // Delete from update table
            InkLog.d(TAG, "Copied rows from Table.NOTIFICATION_UPDATED_DOCUMENT :::: "
                    + updateCursor.getCount());
            // Deleting once after the loop removes, in one statement, every update entry of the
            // document, which is the same set the cursor selected and copied.
            int count = syncDBHelper.getDB().delete("notification_updated_document",
                    "document_id= ?", new String[]{String.valueOf(documentId)});

            InkLog.d(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :::: "
                    + count);
        }

        // Reached on both the empty and the non-empty path, closing the cursor through the shared
        // helper.
        InkSpaceDBHelper.closeCursor(updateCursor);
    }

    /**
     * This function is used to get update notification information of given notificationId
     *
     * @param notificationId - id of the notification.
     * @return get update notification information of given notificationId
     */
    public ArrayList<NotificationEntity> getUpdateNotification(int notificationId)
            throws CloudError {
        ArrayList<NotificationEntity> updateNotificationEntityArrayList = new ArrayList<NotificationEntity>();
        NotificationEntity notificationEntity;
        // Unlike the methods that receive a helper, this one fetches the shared sync helper and
        // opens its database itself, throwing INTERNAL_ERROR when initDB reports failure.
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Selects every update entry, across all documents, that was recorded under this
        // notification id.
        String updateQuery = "select * from notification_updated_document where notification_id=" +
                notificationId;
        Cursor updateCursor = syncDBHelper.getDB().rawQuery(updateQuery, null);
        // An empty result leaves the list empty rather than null, so callers can iterate it
        // without a null check.
        if (updateCursor.getCount() > 0) {
            updateCursor.moveToFirst();
            do {
                notificationEntity = new NotificationEntity();
                notificationEntity.createUpdateNotificationEntity(updateCursor);
                updateNotificationEntityArrayList.add(notificationEntity);
            }
            while (updateCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(updateCursor);
        return updateNotificationEntityArrayList;
    }

    /**
     * This function is used to get conflict notification information of given notificationId
     *
     * @param notificationId - id of the notification.
     * @return get conflict notification information of given notificationId
     */
    public ArrayList<NotificationEntity> getConflictNotification(int notificationId)
            throws CloudError {
        ArrayList<NotificationEntity> conflictNotificationEntityArrayList
                = new ArrayList<NotificationEntity>();
        NotificationEntity notificationEntity;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Same flow as getUpdateNotification, but reads the conflict table.
        String updateQuery = "select * from notification_conflicted_document where notification_id=" +
                notificationId;
        Cursor updateCursor = syncDBHelper.getDB().rawQuery(updateQuery, null);
        if (updateCursor.getCount() > 0) {
            updateCursor.moveToFirst();
            do {
                notificationEntity = new NotificationEntity();
                // Conflict rows are read with createConflictNotificationEntity instead of the
                // update-table mapping used for update rows.
                notificationEntity.createConflictNotificationEntity(updateCursor);
                conflictNotificationEntityArrayList.add(notificationEntity);
            }
            while (updateCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(updateCursor);

        return conflictNotificationEntityArrayList;
    }

    /**
     * This function is used to get pending update notification information of given notificationIds
     *
     * @param notificationIds - List of notification id.
     * @return details of notification
     */
    public ArrayList<NotificationEntity> getPendingUpdateNotification(ArrayList<Integer> notificationIds)
            throws CloudError {

        ArrayList<NotificationEntity> updateNotificationEntityArrayList =
                new ArrayList<NotificationEntity>();
        NotificationEntity notificationEntity;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // One query covers all the ids instead of one query per id; with no ORDER BY, the result
        // order follows what SQLite returns, not the order of notificationIds.
        StringBuilder updateQueryStringBuilder =
                new StringBuilder("select * from notification_updated_document");
        String whereCondition = " where notification_id in(";
        String ids = "";
        int index = 0;
        // Joins the ids with commas and no trailing comma: for [3, 5, 8], index 0 adds "3,", index
        // 1 adds "5,", and index 2 adds "8" alone because index + 1 equals the size, giving
        // "3,5,8". An empty list leaves ids empty, so the clause becomes "in()".
        while (index < notificationIds.size()) {
            ids += String.valueOf(notificationIds.get(index));
            if (((index + 1)) < notificationIds.size()) {
                ids += ",";
            }
            index++;
        }
        whereCondition = whereCondition + ids + ")";
        updateQueryStringBuilder.append(whereCondition);

        Cursor updateCursor = syncDBHelper.getDB().rawQuery(updateQueryStringBuilder.toString(), null);
        if (updateCursor.getCount() > 0) {
            updateCursor.moveToFirst();
            do {
                notificationEntity = new NotificationEntity();
                notificationEntity.createUpdateNotificationEntity(updateCursor);
                updateNotificationEntityArrayList.add(notificationEntity);
            }
            while (updateCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(updateCursor);
        return updateNotificationEntityArrayList;
    }

    /**
     * This function is used to get pending conflict notification information of given notificationIds
     *
     * @param notificationIds - List of notification id.
     * @return details of notification
     */

    public ArrayList<NotificationEntity> getPendingConflictNotification(ArrayList<Integer> notificationIds)
            throws CloudError {

        ArrayList<NotificationEntity> conflictNotificationEntityArrayList
                = new ArrayList<NotificationEntity>();
        NotificationEntity notificationEntity;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        StringBuilder conflictQueryStringBuilder =
                new StringBuilder("select * from notification_conflicted_document");
        String whereCondition = " where notification_id in(";
        String ids = "";
        int index = 0;
        // Same comma join as in getPendingUpdateNotification; a single id such as [12] gives the
        // clause " where notification_id in(12)".
        while (index < notificationIds.size()) {
            ids += String.valueOf(notificationIds.get(index));
            if (((index + 1)) < notificationIds.size()) {
                ids += ",";
            }
            index++;
        }
        whereCondition = whereCondition + ids + ")";
        conflictQueryStringBuilder.append(whereCondition);
        // Results come from the conflict table and are mapped with
        // createConflictNotificationEntity.
        Cursor conflictCursor = syncDBHelper.getDB().rawQuery(conflictQueryStringBuilder.toString(),
                null);
        if (conflictCursor.getCount() > 0) {
            conflictCursor.moveToFirst();
            do {
                notificationEntity = new NotificationEntity();
                notificationEntity.createConflictNotificationEntity(conflictCursor);
                conflictNotificationEntityArrayList.add(notificationEntity);
            }
            while (conflictCursor.moveToNext());
        }
        InkSpaceDBHelper.closeCursor(conflictCursor);

        return conflictNotificationEntityArrayList;
    }

    /**
     * Remove pending update and conflict notifications which are <= notificationId
     * and notification details which are < notificationId
     *
     * @param notificationId - id of the notification
     */
    public void clearPendingNotification(String notificationId) throws CloudError {
        // The id arrives as a String and is bound as a query argument in each statement below.
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        // When the database cannot be opened, this method returns quietly, unlike the getters,
        // which throw INTERNAL_ERROR.
        if (syncDBHelper.initDB() == false) {
            return;
        }
        Cursor countCursor = null;

        try {
            // The three deletes run in one transaction, so they take effect together; on any
            // exception, the finally block ends a transaction that was never marked successful,
            // and none of them is kept.
            syncDBHelper.getDB().beginTransactionNonExclusive();

            // Counts the details rows with exactly this id, so that the notification is confirmed
            // to exist before anything is removed.
            countCursor = syncDBHelper.getDB().query("notification_details",
                    new String[]{"count(*)"}, "id = ?", new String[]{notificationId},
                    null, null, null, null);

            if (countCursor != null && countCursor.moveToFirst()) {
                int count = countCursor.getInt(0);
                // Worked case with notificationId "7": update and conflict entries with
                // notification_id 7 or lower are removed, but details rows are removed only below
                // 7, so the details row for 7 itself stays.
                if (count > 0) {
                    // Deleting from Table.NOTIFICATION_UPDATED_DOCUMENT table
                    int affectedRows = syncDBHelper.getDB().delete("notification_updated_document",
                            "notification_id <= ? ", new String[]{notificationId});
                    InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :: " +
                            affectedRows);

                    // Deleting from Table.NOTIFICATION_CONFLICTED_DOCUMENT table
                    affectedRows = syncDBHelper.getDB().delete("notification_conflicted_document",
                            "notification_id <= ? ", new String[]{notificationId});
                    InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :: " +
                            affectedRows);

                    // Deleting from Table.NOTIFICATION_DETAILS table
                    affectedRows = syncDBHelper.getDB().delete("notification_details",
                            "id < ? ", new String[]{notificationId});
                    InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_DETAILS :: " +
                            affectedRows);
                } else {
                    // A zero count means there is no such details row, so nothing is deleted and
                    // the caller gets INVALID_NOTIFICATION_ID.
                    throw CloudError.INVALID_NOTIFICATION_ID;
                }
            } else {
                // A null cursor, or one with no first row, is treated the same as an unknown id.
                throw CloudError.INVALID_NOTIFICATION_ID;
            }

            // Reached only when every step above succeeded; this mark is what lets endTransaction
            // in the finally block commit instead of rolling back.
            syncDBHelper.getDB().setTransactionSuccessful();
        } catch (CloudError e) {
            // CloudError values pass through unchanged, so INVALID_NOTIFICATION_ID reaches the
            // caller rather than being turned into INTERNAL_ERROR by the next clause.
            throw e;
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        } finally {
            // The inTransaction check keeps endTransaction from being called when no transaction
            // is open, for example when beginTransactionNonExclusive itself threw.
            if (syncDBHelper.getDB().inTransaction()) {
                syncDBHelper.getDB().endTransaction();
            }
            InkSpaceDBHelper.closeCursor(countCursor);
        }
    }

    /**
     * get all pending notification ids from Table.NOTIFICATION_DETAILS table
     *
     * @return list of notification ids.
     */
    public ArrayList<Integer> getPendingNotificationIds() throws CloudError {
        ArrayList<Integer> notificationIdList = new ArrayList<>();

        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        Cursor cursor = null;

        try {
            // Reads only the id column of every details row; with no ORDER BY, the list order is
            // whatever SQLite returns, and an empty table gives an empty list.
            cursor = syncDBHelper.getDB().query("notification_details",
                    new String[]{"id"}, null, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    notificationIdList.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws; the CloudError
            // for an unopened database is thrown before any cursor exists.
            InkSpaceDBHelper.closeCursor(cursor);
        }
        return notificationIdList;
    }

    /**
     * Checks whether a given document has pending update notifications
     *
     * @param documentId - id of the document
     * @return true if there are pending update notifications
     * @throws CloudError
     */
    public boolean hasPendingUpdates(int documentId) throws CloudError {
        boolean status = false;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // count(*) without grouping yields exactly one row, so the getCount check passes and the
        // value read below decides the result: 0 gives false, and anything higher gives true.
        Cursor cursor = syncDBHelper.getDB().query("notification_updated_document",
                new String[]{"count(*)"}, "document_id = ?",
                new String[]{String.valueOf(documentId)}, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (cursor.getInt(0) > 0) {
                status = true;
            } else {
                status = false;
            }
        }

        InkSpaceDBHelper.closeCursor(cursor);
        return status;
    }

    /**
     * Checks whether a given document has pending conflict notifications
     *
     * @param documentId - id of the document
     * @return true if there are pending conflict notifications
     * @throws CloudError
     */
    public boolean hasPendingConflictUpdates(int documentId) throws CloudError {
        boolean status = false;
        InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
        if (syncDBHelper.initDB() == false) {
            InkLog.e(TAG, "Failed to initiate sync-database connection.");
            throw CloudError.INTERNAL_ERROR;
        }

        // Same count(*) check as in hasPendingUpdates, against the conflict table.
        Cursor cursor = syncDBHelper.getDB().query("notification_conflicted_document",
                new String[]{"count(*)"}, "document_id = ?",
                new String[]{String.valueOf(documentId)}, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (cursor.getInt(0) > 0) {
                status = true;
            } else {
                status = false;
            }
        }

        InkSpaceDBHelper.closeCursor(cursor);
        return status;

    }

    /**
     * Delete all pending notifications for a given document
     *
     * @param syncDBHelper - syncDBHelper
     * @param documentId - id of the document
     * @throws CloudError
     */
    public void deletePendingDocumentNotifications(InkSpaceSyncDBHelper syncDBHelper, int documentId)
            throws CloudError {
        // Removes the document's entries from both the update and the conflict tables but leaves
        // notification_details untouched; no initDB call is made, so the helper must already be
        // open. Any exception from these steps surfaces as INTERNAL_ERROR.
        try {
            InkLog.i(TAG, "Deleting pending notifications of document @ID : " + documentId +
                    " after resolving conflict");

            // Deleting from Table.NOTIFICATION_UPDATED_DOCUMENT table
            int affectedRows = syncDBHelper.getDB().delete("notification_updated_document",
                    "document_id = ? ", new String[]{String.valueOf(documentId)});
            InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :: " +
                    affectedRows);

            // Deleting from Table.NOTIFICATION_CONFLICTED_DOCUMENT table
            affectedRows = syncDBHelper.getDB().delete("notification_conflicted_document",
                    "document_id = ? ", new String[]{String.valueOf(documentId)});
            InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :: " +
                    affectedRows);

        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Delete all pending conflict notifications for a given page
     *
     * @param syncDBHelper - syncDBHelper
     * @param pageId - id of the page
     * @throws CloudError
     */
    public void deletePendingPageNotifications(InkSpaceSyncDBHelper syncDBHelper, int pageId)
            throws CloudError {
        // Only the conflict table is cleared for the page; update entries with the same page_id
        // stay in place.
        try {
            InkLog.i(TAG, "Deleting pending updates of page @ID : " + pageId +
                    " after resolving conflict");

            // Deleting from Table.NOTIFICATION_CONFLICTED_DOCUMENT table
            int affectedRows = syncDBHelper.getDB().delete("notification_conflicted_document",
                    "page_id = ? ", new String[]{String.valueOf(pageId)});
            InkLog.i(TAG, "Deleted rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :: " +
                    affectedRows);
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Copies the document's conflict entries back to the update table, then deletes all of the
     * document's conflict entries. Entries skipped by the filter below are therefore dropped
     * rather than kept, and no page or element rows are moved back from their conflict tables
     * here. Like its counterpart, it opens no transaction and does not call initDB.
     */
    public void moveDocumentConflictNotificationToUpdate(InkSpaceSyncDBHelper syncDBHelper,
                                                         int documentId) throws CloudError {
        String conflictQuery = "select * from notification_conflicted_document where document_id=" +
                documentId;
        Cursor conflictCursor = syncDBHelper.getDB().rawQuery(conflictQuery, null);
        if (conflictCursor.getCount() > 0) {
            conflictCursor.moveToFirst();
            NotificationEntity notificationEntity;
            do {
                notificationEntity = new NotificationEntity();
                // Each conflict row is read with the conflict mapping before the action filter is
                // applied to it.
                notificationEntity.createConflictNotificationEntity(conflictCursor);

                // Page and element actions 3 and 5 are not moved back into the update table
                if (notificationEntity.getPageAction() != 3 &&
                        notificationEntity.getPageAction() != 5 &&
                            notificationEntity.getElementAction() != 3 &&
                                notificationEntity.getElementAction() != 5) {


                    // Only the update status columns are carried over; both conflict status
                    // columns are left out of the new update row.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("notification_id", notificationEntity.getNotificationId());
                    contentValues.put("document_id", notificationEntity.getDocumentId());
                    contentValues.put("document_action", notificationEntity.getDocumentAction());
                    contentValues.put("document_details_update_status",
                            notificationEntity.getDocumentDetailsUpdateStatus());
                    contentValues.put("page_id", notificationEntity.getPageId());
                    contentValues.put("page_action ", notificationEntity.getPageAction());
                    contentValues.put("page_details_update_status",
                            notificationEntity.getPageDetailsUpdateStatus());
                    contentValues.put("element_id", notificationEntity.getElementId());
                    contentValues.put("element_action", notificationEntity.getElementAction());

                    // Example: an entry with page action 2 and element action 1 passes the filter
                    // and is copied, while an entry with element action 5 is skipped, whatever its
                    // page action.
                    syncDBHelper.getDB().insert("notification_updated_document", "", contentValues);
                }
            } while (conflictCursor.moveToNext());

            InkLog.d(TAG, "Copied rows from Table.NOTIFICATION_CONFLICTED_DOCUMENT :::: "
                    + conflictCursor.getCount());
            // This delete matches on document_id only, so it removes the copied rows and the
            // filtered-out rows alike.
            int count = syncDBHelper.getDB().delete("notification_conflicted_document",
                    "document_id= ?", new String[]{String.valueOf(documentId)});

            InkLog.d(TAG, "Deleted rows from Table.NOTIFICATION_UPDATED_DOCUMENT :::: "
                    + count);
        }

        InkSpaceDBHelper.closeCursor(conflictCursor);
    }

    /**
     * Delete all pending notifications
     *
     * @throws CloudError
     */
    public void deleteAllNotifications() throws CloudError {
        // When initDB reports failure, nothing is deleted and no error is raised; database
        // exceptions become INTERNAL_ERROR. The three deletes run without a transaction, so a
        // failure partway through leaves the tables cleared before it already emptied.
        try {
            InkSpaceSyncDBHelper syncDBHelper = InkSpaceSyncDBHelper.getInstance(context);
            if (syncDBHelper.initDB()) {
                InkLog.i(TAG, "Deleting all notifications");

                // Delete from NOTIFICATION_UPDATED_DOCUMENT table
                int affectedRows = syncDBHelper.getDB().delete("notification_updated_document",
                        null, null);
                InkLog.i(TAG, "Deleted #" + affectedRows + " records from NOTIFICATION_UPDATED_DOCUMENT");

                // Delete from NOTIFICATION_CONFLICTED_DOCUMENT table
                affectedRows = syncDBHelper.getDB().delete("notification_conflicted_document", null,
                        null);
                InkLog.i(TAG, "Deleted #" + affectedRows + " records from NOTIFICATION_CONFLICTED_DOCUMENT");

                // Delete from NOTIFICATION_DETAILS table
                affectedRows = syncDBHelper.getDB().delete("notification_details", null, null);
                InkLog.i(TAG, "Deleted #" + affectedRows + " records from NOTIFICATION_DETAILS");
            }
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }
    }
}
