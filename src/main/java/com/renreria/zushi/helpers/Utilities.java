/*
 * Static helpers for the SDK: request bodies and HMAC signing input, a GMT timestamp, per-user
 * file storage, mapping server replies to CloudError values, and connectivity and service-status
 * checks. A save goes from saveDataToStorageSpace to getStorageRoot, then to
 * getUserStorageLocation, which may call getApplicationName, and writes the file while holding the
 * SYNC_KEY lock. The cached-size total in CacheFile rises when a cache file is saved and falls in
 * deleteFile, so every change to stored files should go through these two methods.
 * generateCloudError calls isOnline, which reads UserDao settings and isWifiAvailable. Most
 * methods reach the platform through CloudInkSpace's shared context.
 */
package com.renreria.zushi.helpers;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.ContextThemeWrapper;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.R;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public final class Utilities {

	// App specifics
	public static final String FILE_UPLOAD_ZIP = "upload.zip";
	public static final String FILE_UPLOADING_ZIP = "uploading.zip";
	public static final String FILE_LOG = "inklog.log";
	public static final String FILE_PREFIX_CANVAS_PREVIEW = "CVSPreview";
	public static final String FILE_PREFIX_PAGE_PREVIEW = "PGEPreview";
	public static final String FILE_PREFIX_DOCUMENT = "d";
	public static final String FILE_PREFIX_ELEMENT = "e";
	/**
	 * Empty until the first getUserStorageLocation call fills it through getApplicationName; its
	 * value names the top-level directory under the storage root.
	 */
	public static String APP_NAME = "";
	public static final String DIR_UPLOAD = "Upload";
	public static final String DIR_CACHE = "Cache";
	public static final String DIR_ZIP = "Zip";
	public static final String DIR_SDK_ROOT = "InkSpace";

	/**
	 * The string instance is used only as the monitor in saveDataToStorageSpace, so saves from
	 * different threads run one at a time.
	 */
	private static String SYNC_KEY = "data_writing_sync_key";

	
	/**
	 * Each map key becomes a JSON field with its string value; an empty map gives "{}".
	 */
	public static String createRequestBody(Map<String, String> body) throws JSONException {
		JSONObject jsonObject = new JSONObject(body);
		return jsonObject.toString();
	}

	/**
	 * Builds the signed text as method, newline, path with "?query" when a query exists, newline,
	 * one "key=value" line per header in the map's iteration order, then the raw body. Returns
	 * null if anything throws. For example, POST to /docs?x=1 with header X-Id 7 and body {} gives
	 * "POST\n/docs?x=1\nx-id=7\n{}".
	 */
	public static String createSignature(API api, URL url, Map<String,String> headers,String requestBody){
        String signature = null;
        try{
          String path = url.getPath();
          String query = url.getQuery();
          if(query != null){
              path += "?"+query;
          }
          String param = api.getMethod() + '\n' + path + '\n';
        for (String key : headers.keySet()) {
            InkLog.i("Zushi Headers","Header = "+key+"  value = "+headers.get(key));
            // Only the header name is lowercased; the value goes in unchanged, and every header
            // line ends with a newline.
            param = param + key.toLowerCase() + "=" + headers.get(key) + '\n';

          }

          if(requestBody != null)
          {
              param += requestBody;
          }
            InkLog.i("Zushi Headers","Headers = "+param);
            InkLog.i("Zushi Headers","Length = "+param.length());

          signature = Signature.calculateHMAC(param);
        }catch (Exception e){
            e.printStackTrace();
        }
        return signature;
    }


	@SuppressLint("SimpleDateFormat")
	public static String getDate() throws Exception {
		String dateString = null;
		SimpleDateFormat DateFormatGmt = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateString = DateFormatGmt.format(new Date());
		return dateString ;
	}

	public static boolean isExternalStorageAvailable() {
		boolean isStorageAvailable = false;
		
		// Below KitKat, writing to external storage needs WRITE_EXTERNAL_STORAGE, so both the
		// permission and the mounted state are checked; from KitKat on, the app's own external
		// directory needs no permission, so only the mounted state is checked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			try {
				Context context = CloudInkSpace.getCloudInkSpaceContext();
				PackageManager pm = context.getPackageManager();
				if (pm.checkPermission(permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED 
						&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					isStorageAvailable = true;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				isStorageAvailable = true;
			}
		}
		
		return isStorageAvailable;
	}

	/**
	 * Free bytes are the block size times the available block count, and the free space must be
	 * strictly greater than dataSize. With 4096-byte blocks and 10 free blocks there are 40960
	 * bytes free, so a 40960-byte write is refused.
	 */
	public static boolean isSpaceAvailableToWrite(File f, long dataSize) {
		boolean sufficientSpaceFound = false;
		
		StatFs stat = new StatFs(f.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSpace = (blockSize * availableBlocks);
		sufficientSpaceFound = availableSpace > dataSize;
		
		return sufficientSpaceFound;
	}

	/**
	 * Builds a name such as "CVSPreview42" and always stores it as upload content, so previews are
	 * not added to the cached-size total.
	 */
	public static CacheFile savePreviewImage(byte[] data, boolean isCanvasPreviewImage, int contentId) throws Exception {
		String fileName = (isCanvasPreviewImage ? FILE_PREFIX_CANVAS_PREVIEW : FILE_PREFIX_PAGE_PREVIEW) + String.valueOf(contentId);
		return saveDataToStorageSpace(data, fileName, true);
	}
	
	public static CacheFile saveDataToStorageSpace(byte[] data, boolean isElement, long contentId, boolean isUploadContent) throws CloudError {
		// Element 42 stored for upload becomes "e42_l"; document 7 stored as cache becomes "d7_s".
		// Any failure of the inner save surfaces as INTERNAL_ERROR.
		String fileName = (isElement ? FILE_PREFIX_ELEMENT : FILE_PREFIX_DOCUMENT) + String.valueOf(contentId) + (isUploadContent ? "_l" : "_s");
		
		try {
			return saveDataToStorageSpace(data, fileName, isUploadContent);
		} catch (Exception e){
			InkLog.printStackTrace(e);
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Returns null, without throwing, when the root cannot be written or lacks space, so callers
	 * must check for null. An existing file with the same name is overwritten.
	 */
	public static CacheFile saveDataToStorageSpace(byte[] data, String fileName, boolean isUploadContent) throws Exception {
		CacheFile file = null;
		
		// The lock covers directory creation, the write and the cached-size update, so the total
		// cannot be changed by two saves at once.
		synchronized (SYNC_KEY) {
			File root = getStorageRoot();
			if (root.canWrite() && isSpaceAvailableToWrite(root, data.length)){
				File dirUserArea = getUserStorageLocation(root);
					
				File dirUserCacheArea = new File(dirUserArea, DIR_CACHE);
				if(!dirUserCacheArea.isDirectory()){
					// The mkdir result is ignored; if the directory is still missing, opening the
					// output stream below throws.
					dirUserCacheArea.mkdir();
				}
				
				File dirUserUploadArea = new File(dirUserArea, DIR_UPLOAD);
				if(!dirUserUploadArea.isDirectory()){
					dirUserUploadArea.mkdir();
				}
				
				File contentFile = new File((isUploadContent ? dirUserUploadArea : dirUserCacheArea), fileName);
				if(!contentFile.exists()){
					contentFile.createNewFile();
				}
				
				//write to file
				InkLog.i("Utilities", "Writing Data To : "+contentFile.getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(contentFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					bos.write(data);
				} finally {
					// Closing flushes the buffer; the finally block closes the stream even when
					// the write throws.
					bos.close();
				}
				
				// Only cache-area files count toward the cached-size total.
				if (!isUploadContent){
					CacheFile.updateCachedFileSize(data.length);
				}
				
				file = new CacheFile(contentFile.getAbsolutePath(), data.length);
			}
		}
		
		return file;
	}

	/**
	 * Returns root/APP_NAME/InkSpace/userId and creates each missing level in turn, because mkdir
	 * makes only one level.
	 */
	public static File getUserStorageLocation(File root) throws CloudError {
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		File dirUserArea;
		
		if (APP_NAME.length() == 0){
			APP_NAME = getApplicationName();
		}
		
		File dirApp = new File(root, APP_NAME);
		if(!dirApp.isDirectory()){
			dirApp.mkdir();
		}
				
		File dirSDKRoot = new File(dirApp, DIR_SDK_ROOT);
		if(!dirSDKRoot.isDirectory()){
			dirSDKRoot.mkdir();
		}
		
		dirUserArea= new File(dirSDKRoot, userId);
		if (!dirUserArea.isDirectory()) {
			dirUserArea.mkdir();
		}
		
		return dirUserArea;
	}

	/**
	 * Prefers the app's external files directory when storage is mounted and the directory can be
	 * written; otherwise it uses internal files. A null result becomes INTERNAL_ERROR.
	 */
	public static File getStorageRoot() throws CloudError {
		File root;
		Context context = CloudInkSpace.getCloudInkSpaceContext();
		
		if (Utilities.isExternalStorageAvailable()) {
			root = context.getExternalFilesDir(null);
			if (root == null || !root.canWrite()){
				root = context.getFilesDir();
			}
		} else {
			root = context.getFilesDir();
		}
		
		if (root != null) {
			return root;
		} else {
			throw CloudError.INTERNAL_ERROR;
		}
	}
	
	/**
	 * Returns null for an empty path, a missing file, a read failure or running out of memory. The
	 * whole file is read in 1024-byte chunks before any delete, so the delete never cuts a read
	 * short.
	 */
	public static byte[] fetchDataFromStorageSpace(String filePath, boolean canDeleteAfterRead){
		byte[] dataBytes = null;
		
		if (!filePath.equalsIgnoreCase("")){
			try {
				File file = new File(filePath);
				InkLog.i("Utilities", "Fetching Data From : "+file.getAbsolutePath() + " [Exists : "+file.exists()+"]");
				
				if(file.exists()){
					
					//read from file
					FileInputStream fis = new FileInputStream(file);
					try {
					ByteArrayOutputStream bos=new ByteArrayOutputStream();  
			        byte[] buf=new byte[1024];  
			        for(int readNum; (readNum = fis.read(buf)) != -1;){
			            bos.write(buf,0,readNum);
			        }
			        dataBytes = bos.toByteArray();
					} finally {
			        fis.close();
					}
			        
			        // The delete goes through deleteFile so the cached-size total is reduced as
			        // well.
			        if (canDeleteAfterRead){
			        	deleteFile(filePath);
			        }
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e){
				InkLog.printStackTrace(e);
			}
		}
		
		return dataBytes;
	}

	public static boolean deleteFile(String filePath) {
		// The length must be read before deleting, because afterwards it reads as 0; on success
		// that earlier size is taken off the total.
		File file = new File(filePath);
		long size = file.length();
		boolean deleteStatus = file.delete();
		InkLog.i("Utilities", "Deleting file : "+deleteStatus);
		
		if (deleteStatus){
			CacheFile.updateCachedFileSize(-size);
		}
		
		return deleteStatus;
	}
	
	public static String getApplicationName() {
		// Sets the fallback label first, so a failed lookup still leaves APP_NAME non-empty.
		APP_NAME = "InkSpace_App";
		try {
			PackageManager packageManager = CloudInkSpace.getCloudInkSpaceContext().getApplicationContext().getPackageManager();
			ApplicationInfo info = packageManager.getApplicationInfo(CloudInkSpace.getCloudInkSpaceContext().getPackageName(), 0);
			APP_NAME = (String) (info != null ? packageManager.getApplicationLabel(info) : "InkSpace_App");
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		
		return APP_NAME;
	}
	
	public static boolean isOnline() {
		// The default form also applies the user's Wi-Fi-only sync setting.
		return isOnline(true);
	}

	/**
	 * Needs a connected active network; when the user is signed in, checkWifiStatus is true and
	 * the Wi-Fi sync setting is 1, Wi-Fi must also be connected. Any exception counts as offline.
	 */
	public static boolean isOnline(boolean checkWifiStatus) {
		boolean isOnline = true;
		
		try {
			ConnectivityManager cm = (ConnectivityManager) CloudInkSpace.getCloudInkSpaceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isOnline = (activeNetwork != null && activeNetwork.isConnected());
			
			if (!isOnline){
				isOnline = false;
			} else if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated() && checkWifiStatus){
				int wifiSyncStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus();
				if (wifiSyncStatus==1 && !isWifiAvailable()){
					isOnline = false;
				}
			}
			
			
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			isOnline = false;
		}
		
		return isOnline;
	}

	/**
	 * 200 returns null, meaning no error; 1000, 1003 and 1005 map directly. Other codes first test
	 * connectivity, then read the "status" field of the JSON body. Example: code 400, online, body
	 * {"status":"4022"} gives CONFLICTED. An empty body, a parse failure, 1296 or any code not
	 * listed all end in UNEXPECTED_ERROR.
	 */
	public static CloudError generateCloudError(int responseCode, String responseMessage) {
		try {
			CloudInkSpace.getCloudInkSpaceContext().getString(R.string.UnknownErrorMsg);
			
			if(responseCode == 200){
				return null;
				
			} else if(responseCode == 1000){
				return CloudError.NO_NETWORK_ERROR;
				
			} else if (responseCode == 1003) {
				return CloudError.CONNECTION_TIMEOUT;
			
			} else if (responseCode == 1005) {
				return CloudError.UNEXPECTED_ERROR;
				
			} else {
				// Because the Wi-Fi setting is applied, a Wi-Fi-only user on mobile data gets
				// NO_NETWORK_ERROR for any unlisted code.
				if (!Utilities.isOnline()) {
					return CloudError.NO_NETWORK_ERROR;
				} else if(responseMessage != null && responseMessage.length() > 0){
					JSONObject jsonObject = new JSONObject(responseMessage);
					// A missing field reads as "unknown", which matches none of the literal codes
					// below.
					String status = jsonObject.optString("status", "unknown");
					
					if (status.equals("1292")) {
						return CloudError.INVALID_DATE_AND_TIME;
					} else if (status.equals("1295")) {
						return CloudError.APPLICATION_BLOCKED;
					} else if (status.equals("1296")) {
						// Falls through to the unexpected error below
						jsonObject.optString("message", CloudInkSpace.getCloudInkSpaceContext().getString(R.string.UnknownErrorMsg));
					} else if (status.equals("4051")) {
						return CloudError.INTERNAL_ERROR;
					} else if(status.equals("4020") || status.equals("4025")) {
						// Keeps the validation error code but carries the server's message when
						// one is given.
						String message = jsonObject.optString("message", CloudError.VALIDATION_ERROR.getMessage());
						return new CloudError(CloudError.VALIDATION_ERROR.getErrorCode(), message);
					} else if(status.equals("4021")
							|| status.equals("4024")) {
						return CloudError.DOCUMENT_NOT_FOUND;
					} else if (status.equals("4022")) {
						return CloudError.CONFLICTED;
					} else if(status.equals("4026")) {
						return CloudError.DOCUMENT_DELETE_CONFLICTED;
					} else if (status.equals("2000")) {
						// Stores service status 0 so that later throwErrorOnServiceDisabled calls
						// fail with SERVICE_DISABLED.
						UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateServiceStatus(0);
						return CloudError.SERVICE_DISABLED;
					} else if (status.equals("2003")) {
						// Stores user status 0 so that later throwErrorOnServiceDisabled calls
						// fail with USER_SERVICE_DISABLED.
						UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateUserStatus(0);
						return CloudError.USER_SERVICE_DISABLED;
					} else if (status.equals("2102")) {
						return CloudError.USER_QUOTA_EXCEEDS;
					} else if(API.isInkSpaceFailureStatus(status)) {
						String message = CloudInkSpace.getCloudInkSpaceContext().getString(R.string.user_session_expired);
						return new CloudError(CloudError.UN_AUTHORIZED_ACCESS.getErrorCode(), message);
					} else if(status.equals("4201") || status.equals("4023")) {
						return CloudError.DOCUMENT_UPLOAD_ERROR;
					} else if (status.equals("4090")) {
						return CloudError.REQUEST_ID_FAILED;
					} else if (status.equals("4094")) {
						return CloudError.REQUEST_ID_NOT_FOUND;
					} else if (status.equals("1290")) {
						// Also sets the upload manager's static flag, so the result lasts beyond
						// this error.
						UploadSyncManager.setVersionUpdateRequired(true);
						return CloudError.VERSION_UPDATE_REQUIRED;
					}
				}
			}
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		
		return CloudError.UNEXPECTED_ERROR;
	}

	/**
	 * Checks run in order: authentication when required, then user status, then service status. A
	 * stored status of "0" means disabled.
	 */
	public static void throwErrorOnServiceDisabled(boolean needAuthenticated) throws CloudError {
		if (needAuthenticated && !UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isUserAuthenticated()) {
			throw CloudError.UN_AUTHORIZED_ACCESS;
		}
		
		String status = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus();
		if (status.equals(String.valueOf(0))) {
			throw CloudError.USER_SERVICE_DISABLED;
		}
		
		status = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus();
		if(status.equals(String.valueOf(0))) {
			throw CloudError.SERVICE_DISABLED;
		}
	}

	public static void throwErrorOnPendingUpdates(int documentId) throws CloudError {
		boolean hasPendingUpdates = false;
		boolean hasPendingConflictUpdates = false;
		
		NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		hasPendingUpdates = notificationDao.hasPendingUpdates(documentId);
		hasPendingConflictUpdates = notificationDao.hasPendingConflictUpdates(documentId);
		// Pending updates of either kind block the operation on this document.
		if(hasPendingUpdates || hasPendingConflictUpdates) {
			throw CloudError.UPDATES_PENDING;
		} 
	}

	/**
	 * Reads the theme id by reflection on ContextThemeWrapper, which Activity extends. If the
	 * method is missing or the call fails, it returns the fullscreen Holo Light theme with no
	 * action bar.
	 */
	public static int getCurrentActivityTheme(Activity activity) {
		int activityThemeId = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
		
		try {
			Class<?> reflectionClass = ContextThemeWrapper.class;
			Method method = reflectionClass.getMethod("getThemeResId");
			method.setAccessible(true);
			activityThemeId = (Integer) method.invoke(activity);
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		
		return activityThemeId;
	}
	
	public static String generateRequestId() {
		// A random UUID string of 36 characters with hyphens, so each call gives a new id.
		String uniqueId = UUID.randomUUID().toString();
		return uniqueId;
	}
	
	public static boolean isTablet(Context context) {
		// Screens in the large or extra-large size bucket count as tablets; both tests mask
		// screenLayout with SCREENLAYOUT_SIZE_MASK.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		return (xlarge || large);
	}

	/**
	 * Returns true only when Wi-Fi itself is connected; a null result or any exception gives
	 * false.
	 */
	public static boolean isWifiAvailable() {
		try {
			ConnectivityManager connManager = (ConnectivityManager) CloudInkSpace.getCloudInkSpaceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi.isConnected()) {
				return true;
			}
		} catch (Exception e){
			InkLog.printStackTrace(e);
		}
		
		return false;
	}
}
