/*
 * Keeps the record and sync settings of the current user in two SQLite tables, user and
 * user_settings, opened through the shared InkSpaceDBHelper, and caches them in a static string
 * map. Writers update the database first and change the matching map entry only if a row changed.
 * Readers check the map first, and on a miss call populateUserDetailsMap, which rebuilds every
 * entry from a join of both tables for the active row. The is_active_user column marks rows:
 * adding or updating details sets every row to 0 and then one row to 1, logout sets every row to
 * 0, and removeSessionOfCurrentUser sets 2, which getLastLoggedInUserId looks for. Access tokens
 * go through SimpleCrypto before they are stored and after they are read, and init runs the
 * startup service request on a background thread.
 */
package com.renreria.zushi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceDBHelper;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.SimpleCrypto;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.ui.WebViewFragment;

import java.util.HashMap;

public class UserDao {

	/**
	 * Key given to SimpleCrypto.encrypt when tokens are written and to SimpleCrypto.decrypt when
	 * the map is loaded, so both sides must use the same value; if decrypt throws, the map keeps
	 * the stored string.
	 */
	private final String AES_ENCRYPTION_KEY = "AES_ENCRYPTION_KEY_PLACEHOLDER";
	
	/**
	 * Reassigned from InkSpaceDBHelper.getInstance(context) at the start of each database method;
	 * the init thread uses whatever value the last such call left here.
	 */
	private InkSpaceDBHelper dbHelper;
	
	/**
	 * Static and set only by the constructor, so only the context passed to the first getInstance
	 * call is kept.
	 */
	private static Context context;
	/**
	 * Guards init so that a second call made while the init thread runs starts nothing; the thread
	 * clears it as its last step.
	 */
	private boolean isRequestingInit = false;
	
	/**
	 * Each of these strings is used both as a column name in user or user_settings and as a key of
	 * userDetailsMap, except the two keys noted below.
	 */
	private String KEY_USER_ID = "user_id";		
	private String KEY_USER_STATUS = "user_status";
	private String KEY_INKSPACE_STATUS = "inkspace_status";
	private String KEY_ACCESS_TOKEN = "access_token";
	private String KEY_LOGIN_TYPE = "login_type";
	private String KEY_NEXT_PAGE_TOKEN = "next_page_token";
	private String KEY_UPDATE_DATE = "update_date";
	private String KEY_AUTO_UPLOAD_STATUS = "auto_upload_status";
	private String KEY_DOWNLOAD_SYNC_STATUS = "download_sync_status";
	private String KEY_SYNC_INTERVAL = "sync_interval";
	private String KEY_CACHE_STATUS = "cache_status";
	private String KEY_CACHE_LIMIT = "cache_limit";
	/**
	 * Map key only, with no column of this name; populateUserDetailsMap derives it from result
	 * column 5.
	 */
	private String KEY_USER_AUTHENTICATED = "user-authenticated";
	/**
	 * Map key only; the database column written by updateWifiSyncStatus is wifi_sync, and the map
	 * entry is read back by position.
	 */
	private String KEY_WIFI_SYNC_STATUS = "wifi_sync_status";
	
	private static final String TAG = "InkSpace - UserDao";
	
	/**
	 * Shared by the map's overridden methods and by populateUserDetailsMap, so a reload (clear
	 * followed by many puts) holds it throughout and no reader sees a half-built map; Java
	 * monitors are reentrant, so the puts made inside the reload do not block.
	 */
	private static final Object POPULATE_USER_DETAIL_LOCK = new Object();
	
	/**
	 * Field values of the active row, all stored as strings; a missing key (get returns null) is
	 * what makes a getter trigger a full reload.
	 */
	private static HashMap<String, String> userDetailsMap = new HashMap<String, String>() {
		@Override
		public String get(Object key) {
			synchronized (POPULATE_USER_DETAIL_LOCK) {
				return super.get(key);
			}
		}

		@Override
		public String put(String key, String value) {
			synchronized (POPULATE_USER_DETAIL_LOCK) {
				return super.put(key, value);
			}
		}

		@Override
		public String remove(Object key) {
			synchronized (POPULATE_USER_DETAIL_LOCK) {
				return super.remove(key);
			}
		}

		@Override
		public void clear() {
			synchronized (POPULATE_USER_DETAIL_LOCK) {
				super.clear();
			}
		}
	};
		
	private static UserDao userDao;
	
	private UserDao(Context context){
		UserDao.context = context;
	}
	
	/**
	 * Creates the single instance on first use; later calls ignore their context and return the
	 * same object.
	 */
	public static UserDao getInstance(Context context){
		if(userDao == null){
			userDao = new UserDao(context);
		}
		return userDao;
	}
	
	
	/**
	 * For a new user, the active flag is cleared on every row, a row is inserted with the
	 * encrypted token and is_active_user 1, and its settings row is set up. For a known user, the
	 * work goes to updateUserDetails, and the settings row is reset only when isLastLoggedInUser
	 * is true. Both paths then rebuild the cache and refresh the cached file size. The reload also
	 * runs when initDB fails, and in that case it throws INTERNAL_ERROR.
	 */
	public void addUserDetails(String userId, int status, int inkspaceStatus, 
			String accessToken, boolean isLastLoggedInUser) throws CloudError {
		String sAESEncryptedAccessToken = accessToken;
		try {
			sAESEncryptedAccessToken = SimpleCrypto.encrypt(AES_ENCRYPTION_KEY, accessToken);
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			if (!ifUserExists(userId)) {
				ContentValues values = new ContentValues();
				// Clearing is_active_user on all rows first leaves at most one row marked 1 once
				// the new row is inserted.
				values.put("is_active_user", 0);
				dbHelper.getDB().update("user", values, null,
						null);
				values.clear();
				values.put(KEY_USER_ID, userId);
				values.put(KEY_USER_STATUS, status);
				values.put(KEY_INKSPACE_STATUS, inkspaceStatus);
				values.put(KEY_ACCESS_TOKEN, sAESEncryptedAccessToken);
				values.put("is_active_user", 1);

				// insert returns the new row id, or -1 on failure, so any positive value means the
				// row was added.
				int result = (int) dbHelper.getDB().insert(
						"user", "", values);
				if (result > 0) {
					InkLog.i(TAG, "Successfully inserted user details!!!!");
				} else {
					InkLog.i(TAG, "Failed to insert user status!!!!");
				}

				addUserSettings(userId);
			} else {
				// Passes the token as received, because updateUserDetails encrypts it itself;
				// passing the encrypted value would encrypt it twice.
				updateUserDetails(userId, status, inkspaceStatus, accessToken);
				if (isLastLoggedInUser) {
					addUserSettings(userId);
				}
			}
		}
		// Rebuilds the whole map so that every cached field reflects the newly active row; the
		// returned value is not needed here.
		populateUserDetailsMap(KEY_USER_ID);
		CacheFile.updateCachedFileSize(userId);
	}

	/**
	 * True if any row has this user_id; false also when the database cannot be opened. The cursor
	 * is closed on both paths.
	 */
	public boolean ifUserExists(String userId) throws CloudError{
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(dbHelper.initDB()){
			String query = "select * from user where user_id=?";
			Cursor c = dbHelper.getDB().rawQuery(query, new String[] { String.valueOf(userId) });
			if(c.moveToFirst()){
				InkSpaceDBHelper.closeCursor(c);
				return true;
			}
			InkSpaceDBHelper.closeCursor(c);
		}
		return false;
	}

	/**
	 * This method should be called if user is already exists in database. If
	 * user already exists with {userId} in database then its status will be
	 * updated.
	 * 
	 * @param userId
	 * @param status
	 * @param inkspaceStatus
	 * @param accessToken
	 * @return number of updated rows, or -1 if the database could not be opened
	 * @throws CloudError
	 */
	public int updateUserDetails(String userId, int status, int inkspaceStatus,
			String accessToken) throws CloudError {
		// The map is not changed here; addUserDetails rebuilds it right after calling this method.
		String sAESEncryptedAccessToken = accessToken;
		try {
			sAESEncryptedAccessToken = SimpleCrypto.encrypt(AES_ENCRYPTION_KEY, accessToken);
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		int rowsAffected = -1;
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			ContentValues values = new ContentValues();
			// All rows lose the active flag before the target row is set to 1, so if userId
			// matches no row, no row stays active and the method returns 0.
			values.put("is_active_user", 0);
			dbHelper.getDB().update("user", values, null,
					null);
			values.clear();
			values.put(KEY_USER_STATUS, status);
			values.put(KEY_INKSPACE_STATUS, inkspaceStatus);
			values.put(KEY_ACCESS_TOKEN, sAESEncryptedAccessToken);
			values.put("is_active_user", 1);

			rowsAffected = dbHelper.getDB().update(
					"user", values, "user_id = ?",
					new String[] { userId });

			if (rowsAffected > 0) {
				InkLog.i(TAG, "Successfully updated user details!!!!");
			} else {
				InkLog.i(TAG, "No records updated!!!!");
			}
		}
		return rowsAffected;
	}

	/**
	 * The target row comes from getUserId, which can trigger a full reload. The status is cached
	 * only when the update changed a row, which keeps the map and the table in step. Returns -1
	 * when the database cannot be opened.
	 */
	public int updateUserStatus(int status) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			ContentValues values = new ContentValues();
			values.put(KEY_USER_STATUS, status);

			rowsAffected = dbHelper.getDB().update(
					"user", values, "user_id = ?",
					new String[] { userId });

			if (rowsAffected > 0) {
				userDetailsMap.put(KEY_USER_STATUS, String.valueOf(status));
				InkLog.i(TAG, "Successfully updated user status : "+status);
			} else {
				InkLog.i(TAG, "No records updated!!!!");
			}
		}
		return rowsAffected;
	}
	
	/**
	 * Same pattern as updateUserStatus, applied to the inkspace_status column.
	 */
	public int updateServiceStatus(int inkspaceStatus) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			ContentValues values = new ContentValues();
			values.put(KEY_INKSPACE_STATUS, inkspaceStatus);

			rowsAffected = dbHelper.getDB().update(
					"user", values, "user_id = ?",
					new String[] { userId });

			if (rowsAffected > 0) {
				userDetailsMap.put(KEY_INKSPACE_STATUS, String.valueOf(inkspaceStatus));
				InkLog.i(TAG, "Successfully updated service status : "+inkspaceStatus);
			} else {
				InkLog.i(TAG, "No records updated!!!!");
			}
		}
		return rowsAffected;
	}
	
	/**
	 * The settings setters below share one pattern: a single-column update through
	 * updateUserSettings, followed by a map put only on success. updateUserSettings throws instead
	 * of returning -1 when the database fails, so the -1 initial value is always overwritten.
	 */
	public int updateAutoUploadStatus(int autoUploadStatus) throws CloudError { 
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		values.put(KEY_AUTO_UPLOAD_STATUS, autoUploadStatus);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_AUTO_UPLOAD_STATUS, String.valueOf(autoUploadStatus));
			InkLog.i(TAG, "Successfully updated auto upload status : "+autoUploadStatus);
		} else {
			InkLog.i(TAG, "No records updated!!!!");
		}
		return rowsAffected;
	}
	
	public int updateDownloadSyncStatus(int downlaodSyncStatus) throws CloudError { 
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		values.put(KEY_DOWNLOAD_SYNC_STATUS, downlaodSyncStatus);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_DOWNLOAD_SYNC_STATUS, String.valueOf(downlaodSyncStatus));
			InkLog.i(TAG, "Successfully updated download sync status : "+downlaodSyncStatus);
		} else {
			InkLog.i(TAG, "No records updated!!!!");
		}
		return rowsAffected;
	}
	
	public int updateSyncInterval(int syncInterval) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		values.put(KEY_SYNC_INTERVAL, syncInterval);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_SYNC_INTERVAL, String.valueOf(syncInterval));
			InkLog.i(TAG, "Successfully updated sync interval : "+syncInterval);
		} else {
			InkLog.i(TAG, "No records updated!!!!");
		}
		return rowsAffected;
	}
	
	/**
	 * The date string is stored and cached exactly as given; it is not parsed or checked here.
	 */
	public int updateSyncDate(String formattedUpdateDate) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		values.put(KEY_UPDATE_DATE, formattedUpdateDate);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_UPDATE_DATE, formattedUpdateDate);
			InkLog.i(TAG, "Successfully updated update date : "+formattedUpdateDate);
		} else {
			InkLog.i(TAG, "No records updated");
		}
		return rowsAffected;
	}
	
	public int updateCacheStatus(int cacheStatus) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		values.put(KEY_CACHE_STATUS, cacheStatus);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_CACHE_STATUS, String.valueOf(cacheStatus));
			InkLog.i(TAG, "Successfully updated cache status : "+cacheStatus);
		} else {
			InkLog.i(TAG, "No records updated!!!!");
		}
		return rowsAffected;
	}
	
	/**
	 * The logged value comes from getCacheLimit, which reads back the map entry that was just put.
	 */
	public int updateCacheLimit(long size) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		// The limit is stored as a long, in bytes.
		values.put(KEY_CACHE_LIMIT, size);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_CACHE_LIMIT,String.valueOf(size));
			InkLog.i(TAG, "Successfully updated cache limit : "+getCacheLimit());
		} else {
			InkLog.i(TAG, "No records updated!!!!");
		}
		return rowsAffected;
	}
	
	/**
	 * The column name wifi_sync differs from the map key, so this update and the cache entry are
	 * linked only by this method and by column position 14 in populateUserDetailsMap.
	 */
	public int updateWifiSyncStatus(int status) throws CloudError {
		String userId = getUserId();
		int rowsAffected = -1;
		ContentValues values = new ContentValues();
		values.put("wifi_sync", status);
		rowsAffected = updateUserSettings(values, userId);
		if (rowsAffected > 0) {
			userDetailsMap.put(KEY_WIFI_SYNC_STATUS, String.valueOf(status));
			InkLog.i(TAG, "Successfully updated wifi sync status : "+status);
		} else {
			InkLog.i(TAG, "No records updated!!!!");
		}
		return rowsAffected;
	}
	
	/**
	 * Synchronized on the single instance, so settings writes run one at a time. Returns the
	 * number of matched rows, which is 0 when the user has no settings row.
	 */
	public synchronized int updateUserSettings(ContentValues values, String userId) throws CloudError {
		int rowsAffected = 0 ;
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			rowsAffected = dbHelper.getDB().update(
					"user_settings", values, "user_id = ?", new String[] { userId });
			InkLog.i(TAG, "No.of rows affected with update query = "+ rowsAffected);
		} else {
			InkLog.e(TAG, "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		
		return rowsAffected ;
	}
	
	/**
	 * Populate user details map and returns mapped value of {output_param}
	 * value.
	 * 
	 * @param output_param
	 * @return mapped value of {output_param}, or null if no active user exists
	 */
	private String populateUserDetailsMap(String output_param) throws CloudError {
		// The query selects u.* then s.*, and the code reads positions 0 to 5 as user columns and
		// 6 to 14 as user_settings columns, so adding or reordering columns in either table shifts
		// these indexes. Only the first matching row is used.
		synchronized (POPULATE_USER_DETAIL_LOCK) {
			dbHelper = InkSpaceDBHelper.getInstance(context);
			if (dbHelper.initDB()) {
				// Rows marked 1 or 2 both match, so a user whose session was removed (2) is still
				// loaded. With the outer join, a user with no settings row gets null settings
				// columns, and those keys stay absent.
				String joinQuery = "SELECT u.*, s.* FROM user u LEFT OUTER JOIN user_settings s  ON u.user_id = s.user_id WHERE u.is_active_user in(1,2)";
				Cursor c = dbHelper.getDB().rawQuery(joinQuery, null);
				// The map is cleared before the cursor is checked, so when no active row is found
				// the map is left empty.
				userDetailsMap.clear();
				if (c.moveToFirst()) {
					// Starts at "0" and becomes "1" only if column 5 is non-null and exactly 1; a
					// value of 2 there gives "0".
					userDetailsMap.put(KEY_USER_AUTHENTICATED, "0");
					if(!c.isNull(5) && c.getInt(5) == 1){
						userDetailsMap.put(KEY_USER_AUTHENTICATED, "1");
					}
					if (!c.isNull(0)) {
						userDetailsMap.put(KEY_USER_ID, c.getString(0));
					}
					if (!c.isNull(1)) {
						userDetailsMap.put(KEY_USER_STATUS, c.getString(1));
					}
					if (!c.isNull(2)) {
						userDetailsMap.put(KEY_INKSPACE_STATUS, c.getString(2));
					}
					if (!c.isNull(3)) {
						userDetailsMap
								.put(KEY_ACCESS_TOKEN,
										c.getString(3));
					}
					if (!c.isNull(4)) {
						userDetailsMap
								.put(KEY_LOGIN_TYPE,
										c.getString(4));
					}
					// Overwrites the user id with the settings-side value; when no settings row
					// exists, column 6 is null and the value from column 0 stays.
					if (!c.isNull(6)) {
						userDetailsMap.put(KEY_USER_ID, c.getString(6));
					}	
					if (!c.isNull(7)) {
						userDetailsMap.put(KEY_NEXT_PAGE_TOKEN, c.getString(7));
					}
					if (!c.isNull(8)) {
						userDetailsMap.put(KEY_UPDATE_DATE, c.getString(8));
					}
					if (!c.isNull(9)) {
						userDetailsMap.put(KEY_AUTO_UPLOAD_STATUS, c.getString(9));
					}
					if (!c.isNull(10)) {
						userDetailsMap.put(KEY_DOWNLOAD_SYNC_STATUS, c.getString(10));
					}
					if (!c.isNull(11)) {
						userDetailsMap.put(KEY_SYNC_INTERVAL, c.getString(11));
					}
					if (!c.isNull(12)) {
						userDetailsMap.put(KEY_CACHE_STATUS, c.getString(12));
					}										
					if (!c.isNull(13)) {
						userDetailsMap.put(KEY_CACHE_LIMIT, c.getString(13));
					}	
					if (!c.isNull(14)) {
						userDetailsMap.put(KEY_WIFI_SYNC_STATUS, c.getString(14));
					}
					
					// the access token is left out of the log
					HashMap<String, String> loggedDetails = new HashMap<String, String>(userDetailsMap);
					loggedDetails.remove(KEY_ACCESS_TOKEN);
					InkLog.i(TAG, "User Map Updated [" + loggedDetails.toString()+ "]");
					// Decryption happens after the log line, so the map ends up holding the plain
					// token, which getAccessToken returns.
					String sEncryptedAccessToken = userDetailsMap.get(KEY_ACCESS_TOKEN);
					String sAESDecryptedAccessToken = sEncryptedAccessToken;
					try {
						sAESDecryptedAccessToken = SimpleCrypto.decrypt(AES_ENCRYPTION_KEY, sEncryptedAccessToken);
						userDetailsMap.put(KEY_ACCESS_TOKEN, sAESDecryptedAccessToken);
					} catch (Exception e) {
						InkLog.printStackTrace(e);
					}
					InkSpaceDBHelper.closeCursor(c);
					// The requested key can still be null after a full reload if its column was
					// null or absent.
					return userDetailsMap.get(output_param);
				} else {
					// No matching row: the map is empty and null is returned, so the string
					// getters return null.
					InkSpaceDBHelper.closeCursor(c);
					InkLog.e(TAG, "Un authorized Access");
					return null;
				}
			} else {
				InkLog.e(TAG, "Failed to initiate database connection.");
				throw CloudError.INTERNAL_ERROR;
			}
		}
	}
	
	/**
	 * Only "1" counts as authenticated. After logout the map holds "0", so this answers from the
	 * cache without reloading.
	 */
	public boolean isUserAuthenticated() throws CloudError{
		String userStatus = userDetailsMap.get(KEY_USER_AUTHENTICATED);
		if (userStatus == null) {
			userStatus = populateUserDetailsMap(KEY_USER_AUTHENTICATED);
		}
		
		return userStatus != null && userStatus.equalsIgnoreCase("1") ? true : false;
	}
	
	/**
	 * After logout or removeSessionOfCurrentUser, the map has no user id, so this triggers a
	 * reload. A row marked 2 still matches that query and refills the map.
	 */
	public String getUserId() throws CloudError {
		String userId = userDetailsMap.get(KEY_USER_ID);
		if (userId == null) {
			userId = populateUserDetailsMap(KEY_USER_ID);
		}
		return userId;
	}

	public String getUserStatus() throws CloudError {
		String userStatus = userDetailsMap.get(KEY_USER_STATUS);
		if (userStatus == null) {
			userStatus = populateUserDetailsMap(KEY_USER_STATUS);
		}
		return userStatus;
	}
	
	public String getInkSpaceStatus() throws CloudError {
		String inkspaceStatus = userDetailsMap.get(KEY_INKSPACE_STATUS);
		if (inkspaceStatus == null) {
			inkspaceStatus = populateUserDetailsMap(KEY_INKSPACE_STATUS);
		}
		return inkspaceStatus;
	}
	
	/**
	 * Returns the decrypted token from the map; after logout the cached empty string is returned
	 * without a reload.
	 */
	public String getAccessToken() throws CloudError {
		String accessToken = userDetailsMap.get(KEY_ACCESS_TOKEN);
		if (accessToken == null) {
			accessToken = populateUserDetailsMap(KEY_ACCESS_TOKEN);
		}
		return accessToken;
	}

	public String getUpdateDate() throws CloudError{
		String updateDate = userDetailsMap.get(KEY_UPDATE_DATE);
		if (updateDate == null) {
			updateDate = populateUserDetailsMap(KEY_UPDATE_DATE);
		}
		return updateDate;
	}
	
	/**
	 * The numeric getters parse the cached string and reload on a miss; getCacheLimit does the
	 * same with Long.parseLong.
	 */
	public int getAutoUploadStatus() throws CloudError {
		String autoUploadStatus = userDetailsMap.get(KEY_AUTO_UPLOAD_STATUS);
		return autoUploadStatus != null ? Integer.parseInt(autoUploadStatus) : Integer.parseInt(populateUserDetailsMap(KEY_AUTO_UPLOAD_STATUS));
	}
	
	public int getDownloadSyncStatus() throws CloudError {
		String downloadSyncStatus = userDetailsMap.get(KEY_DOWNLOAD_SYNC_STATUS);
		return downloadSyncStatus != null ? Integer.parseInt(downloadSyncStatus) : Integer.parseInt(populateUserDetailsMap(KEY_DOWNLOAD_SYNC_STATUS));
	}
	
	public int getSyncInterval() throws CloudError {
		String syncInterval = userDetailsMap.get(KEY_SYNC_INTERVAL);
		return syncInterval != null ? Integer.parseInt(syncInterval) : Integer.parseInt(populateUserDetailsMap(KEY_SYNC_INTERVAL));
	}
	
	public int getCacheStatus() throws CloudError {
		String cacheStatus = userDetailsMap.get(KEY_CACHE_STATUS);
		return cacheStatus != null ? Integer.parseInt(cacheStatus) : Integer.parseInt(populateUserDetailsMap(KEY_CACHE_STATUS));
	}
	
	public long getCacheLimit() throws CloudError {
		String cacheLimit = userDetailsMap.get(KEY_CACHE_LIMIT);
		return cacheLimit != null ? Long.parseLong(cacheLimit) : Long.parseLong(populateUserDetailsMap(KEY_CACHE_LIMIT));
	}
	
	public int getWifiSyncStatus() throws CloudError {
		String	wifiSyncStatus = userDetailsMap.get(KEY_WIFI_SYNC_STATUS);
		return wifiSyncStatus != null ? Integer.parseInt(wifiSyncStatus) : Integer.parseInt(populateUserDetailsMap(KEY_WIFI_SYNC_STATUS));
	}	
	
	/**
	 * Empties the token and clears is_active_user on every row (the update has no where clause).
	 * The map is seeded with an empty token and "0" so that those two getters need no reload. The
	 * map is left untouched if the database cannot be opened.
	 */
	public void logout(){		
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if(dbHelper.initDB()){
			userDetailsMap.clear();
			userDetailsMap.put(KEY_ACCESS_TOKEN, "");
			userDetailsMap.put(KEY_USER_AUTHENTICATED, "0");
			ContentValues values = new ContentValues();
			values.put(KEY_ACCESS_TOKEN, "");
			values.put("is_active_user", 0);
			int rowsAffected = dbHelper.getDB().update("user", values, null, null);
			if(rowsAffected > 0 ){
				InkLog.i(TAG, "Successfully logged out user");
			}else{
				InkLog.i(TAG, "No records updated");
			}
		}
	}
	
	/**
	 * Updates every user_settings row (no where clause) to this user id and a null update date,
	 * and inserts only when no row was updated. A single settings row is therefore pointed at the
	 * newest user, and its other columns keep their earlier values.
	 */
	public void addUserSettings(String userId) {
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			ContentValues values = new ContentValues();
			values.put(KEY_USER_ID, userId);
			values.putNull(KEY_UPDATE_DATE);
			int rowsAffected = dbHelper.getDB().update(
					"user_settings", values, null, null);
			if (rowsAffected == 0) {
				dbHelper.getDB().insert("user_settings",
						"", values);
			}
		}
	}
	
	/**
	 * Synchronizes on the static TAG string, so the check and set of isRequestingInit are
	 * serialized for the single instance. On a 200 response, the thread sets both status columns
	 * to 1 in the table and the map, processes pending uploads, queues either all pending
	 * documents or only deleted ones depending on the auto upload setting, and starts a download
	 * sync if enabled.
	 */
	public void init(){
		synchronized (TAG) {
			if(!isRequestingInit){
				isRequestingInit = true;	
				(new Thread(new Runnable() {
					@Override
					public void run() {
						// Stays 0 if the request throws before a response is read.
						int responseCode = 0;
						UploadSyncManager.resetVersionUpdateRequired();
						// Replaced only for non-200 responses, so receivers of the notification
						// must judge success by responseCode.
						CloudError error = CloudError.INTERNAL_ERROR;
						try {					
							AsyncResult asyncResponse = RequestManager.initEdinburghService();
							if(asyncResponse.getResponseCode() == 200){
								short activeStatus = 1;
								ContentValues values = new ContentValues();
								values.put(KEY_USER_STATUS, activeStatus);
								values.put(KEY_INKSPACE_STATUS, activeStatus);
								int result = dbHelper.getDB().update(
										"user", values, "user_id = ?", new String[]{getUserId()});	
								if (result > 0) {
									userDetailsMap.put(KEY_USER_STATUS, String.valueOf(activeStatus));
									userDetailsMap.put(KEY_INKSPACE_STATUS, String.valueOf(activeStatus));
								} 
								UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);
								// Value 1 means auto upload is on; any other value queues only
								// pending deleted documents.
								if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1){
									UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
								} else{
									UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDeletedDocumentsToSyncQueue();
								}
								if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1){
									DownloadSyncManager.getInstance().sync();
								}
							}else{
								// Builds the error from the response code and body.
								error = Utilities.generateCloudError(asyncResponse.getResponseCode(), asyncResponse.getData());
							}
							responseCode = asyncResponse.getResponseCode();
						}catch(Exception e){
							InkLog.printStackTrace(e);
						}
						NotificationManager.getInstance().sendInkSpaceInitNotification(responseCode, error);
						// Cleared only after the notification is sent, so an init call made before
						// that point is ignored.
						isRequestingInit = false;
					}			
				},"Cloud-InitCloudServices")).start(); 
			}
		}
	}
	
	/**
	 * Sets web dialog size, which should be greater than or equal to 320 dp.
	 * This method will accept only tablet devices. The UNSUPPORTED_METHOD {@link CloudError#UNSUPPORTED_METHOD} will be thrown in any other devices like phone, laptop etc.
	 * @param windowSize
	 * @throws CloudError
	 */	
	public void setWindowLayout(int windowSize) throws CloudError{
		// Works in dp: windowSize is multiplied by the display density and compared with the
		// shorter screen side in pixels, so the result must fit in either orientation.
		if(Utilities.isTablet(CloudInkSpace.getCloudInkSpaceContext())){
			// A request of exactly 320 becomes 321 before conversion; at density 2.0 this gives
			// 642 px instead of 640.
			if(windowSize == 320){
				windowSize++;
			}
			
			int screenWidth = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().widthPixels;
			int screenHeight = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().heightPixels;
			float dpi = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().density;
			
			int smallestDimension = screenWidth < screenHeight ? screenWidth : screenHeight;
			// window size in pixels converted from windowSize (in dpi)
			int dpiToPixel = (int)(windowSize * dpi);  
			
			// Example: 400 dp at density 1.5 gives 600 px, accepted when the shorter side is at
			// least 600 px; any value under 320 throws INVALID_WINDOW_SIZE whatever the screen
			// size.
			if(dpiToPixel <= smallestDimension && windowSize >= 320){	 
				WebViewFragment.setScreenSize(dpiToPixel);
				return; //success
			}else{
				throw CloudError.INVALID_WINDOW_SIZE;	
			}
		}else{
			throw CloudError.UNSUPPORTED_METHOD;
		}	
	}
	
	/**
	 * Marks the current row 2 and empties its token, so getLastLoggedInUserId can find it later.
	 * getUserId runs before the database is opened and may reload the map.
	 */
	public int removeSessionOfCurrentUser() throws CloudError{
		int updateStatus = 0;
		String userId = getUserId();
		ContentValues values = new ContentValues();
		values.put("is_active_user", 2);
		values.put(KEY_ACCESS_TOKEN, "");
		dbHelper =  InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			updateStatus =  dbHelper.getDB().update("user", values, "user_id = ?", new String[] { userId });
			InkLog.i(TAG, "No.of rows affected with update query = "+ updateStatus);
		}else{
			InkLog.e(TAG, "Failed to initiate database connection.");
			throw CloudError.INTERNAL_ERROR;
		}
		// The map is reset only when a row actually changed, matching what logout seeds.
		if(updateStatus > 0 ){
			userDetailsMap.clear();
			userDetailsMap.put(KEY_ACCESS_TOKEN, "");
			userDetailsMap.put(KEY_USER_AUTHENTICATED, "0");
		}
		return updateStatus;
	}
	
	/**
	 * Returns the user id of the first row marked 2, or null if there is none. Unlike
	 * ifUserExists, a database failure throws INTERNAL_ERROR.
	 */
	public String getLastLoggedInUserId() throws CloudError {
		String latUserId = null;
		dbHelper = InkSpaceDBHelper.getInstance(context);
		if (dbHelper.initDB()) {
			String query = "select user_id from user where is_active_user = 2";
			Cursor c = dbHelper.getDB().rawQuery(query, null);
			if (c.moveToFirst()) {
				latUserId = c.getString(0);
				InkSpaceDBHelper.closeCursor(c);
				return latUserId;
			} else {
				InkSpaceDBHelper.closeCursor(c);
				return null;
			}
		}else{
			InkLog.d(TAG, "InkSpace - Failed to initiate database");
			throw CloudError.INTERNAL_ERROR;
		}
	}
}
