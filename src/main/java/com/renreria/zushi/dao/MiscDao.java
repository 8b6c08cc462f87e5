package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;

/**
 * Access to the request_details table. It holds at most one pending request, because an insert
 * first clears the table.
 */
public class MiscDao {
	private static final String TAG = "InkSpace-MiscDao";
	private static MiscDao miscDao;

	private MiscDao() {

	}

	public static MiscDao getInstance() {
		if (miscDao == null)
			miscDao = new MiscDao();
		return miscDao;
	}

	/**
	 * To check whether any pending request available or not, in the internal DB.
	 * 
	 * @return True or False based on the availability
	 */
	public boolean isPendingRequestsAvailable() {
		// Stays false when the database cannot be initialised or the query fails.
		boolean isPendingRequests = false;
		try {
			InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			if (inkSpaceDBHelper.initDB()) {
				String[] columns = { "COUNT(*)" };
				SQLiteDatabase database = inkSpaceDBHelper.getDB();
				Cursor listCursor = database.query("request_details", columns, null, null, null, null, null);
				if (listCursor.moveToFirst()) {
					// The flag is assigned inside the log call, so removing this log line would
					// make the method always return false.
					InkLog.i(TAG, "isPendingRequestsAvailable() : " + (isPendingRequests = listCursor.getInt(0) == 0 ? false : true) + " #" + listCursor.getInt(0));
				}
				InkSpaceDBHelper.closeCursor(listCursor);
			}

		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		return isPendingRequests;
	}

	/**
	 * To delete pending requests in the internal DB
	 */
	public void deletePendingRequests() {
		try {
			InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			if (inkSpaceDBHelper.initDB()) {
				SQLiteDatabase database = inkSpaceDBHelper.getDB();
				int numberOfRows = database.delete("request_details", null, null);
				InkLog.i(TAG, "deletePendingRequests() : #" + numberOfRows);
			}
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
	}

	/**
	 * To insert pending requests in the internal DB table, replacing any existing ones
	 * 
	 * @param requestId id of the request
	 * @param status request status, may be null
	 * @param creationTime creation time of the request
	 * @param retryCount number of retries, may be null
	 */
	public void insertToPendingRequests(String requestId, Short status, long creationTime, Short retryCount) {
		// Clearing first keeps the table at a single row. If the insert below fails, no pending
		// request is left at all.
		deletePendingRequests();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("request_id", requestId);
			contentValues.put("request_create_date", creationTime);
			// A null status or retry count is left out of the row rather than stored.
			if (status != null)
				contentValues.put("request_status", status);
			if (retryCount != null)
				contentValues.put("retry_count", retryCount);
			InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			if (inkSpaceDBHelper.initDB()) {
				SQLiteDatabase database = inkSpaceDBHelper.getDB();
				database.insert("request_details", "", contentValues);
				InkLog.i(TAG, "insertToPendingRequests() : RequestId#" + requestId);
			}
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
	}

	/**
	 * To get the pending requests in the internal DB table
	 * 
	 * @return the pending request id, or null if there is none
	 */
	public String getPendingRequestId() {
		String requestId = null;
		try {
			InkSpaceDBHelper inkSpaceDBHelper = InkSpaceDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			SQLiteDatabase database = inkSpaceDBHelper.getDB();
			Cursor cursor = database.query("request_details", null, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				// Reads column 0 of an unprojected query, so request_id must stay the first column
				// of request_details.
				requestId = cursor.getString(0);
			}
			InkSpaceDBHelper.closeCursor(cursor);
		} catch (Exception e) {
			// Any failure yields null, the same as having no pending request.
			InkLog.printStackTrace(e);
		}
		return requestId;
	}
}
