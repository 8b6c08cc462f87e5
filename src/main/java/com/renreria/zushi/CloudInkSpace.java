package com.renreria.zushi;

import android.annotation.SuppressLint;
import android.content.Context;

import com.renreria.zushi.api.API;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.NotificationManager;

@SuppressLint("UseSparseArrays")
public class CloudInkSpace extends CloudBase {
	private Context context;
	private static CloudInkSpace instance = null;

	private CloudInkSpace(String appKey, Context context) {
		super(appKey, context);
		this.context = context;
	}

	/**
	 * Initialization method for CloudInkSpace. This method needs to be called before using any CloudInkSpace Sdk features
	 *
	 * @param appKey
	 *            unique application key
	 * @param context
	 *            application context from where the cloud ink sdk method will be called
	 * @return CloudInkSpace instance
	 * @throws CloudError
	 *             if the context or the application key is invalid
	 */
	public static CloudInkSpace initCloudService(final String appKey, final Context context) throws CloudError {
		// Arguments are checked before the instance exists, so invalid input never creates it.
		if (context == null) {
			throw CloudError.INVALID_CONTEXT;
		}
		if (appKey == null || appKey.length() == 0) {
			throw CloudError.INVALID_APP_KEY;
		}

		// Only the first successful call builds the instance. Later calls keep the first app key
		// and context, but still rerun everything below.
		if (instance == null) {
			instance = new CloudInkSpace(appKey, context);
		}
		API.setTargetServerDetails();

		// For a signed-in user, pending uploads are resumed, user data is initialized and the
		// cached file size is recomputed.
		if (UserDao.getInstance(getCloudInkSpaceContext()).isUserAuthenticated()) {
			UploadSyncManager.resetVersionUpdateRequired();
			UploadSyncManager.getInstance(getCloudInkSpaceContext()).processAnyPendingUploads(false);
			// initialize user data
			UserDao.getInstance(getCloudInkSpaceContext()).init();
			CacheFile.updateCachedFileSize(UserDao.getInstance(getCloudInkSpaceContext()).getUserId());
		} else {
			// When no user is authenticated, an init notification is sent with 0 and
			// UN_AUTHORIZED_ACCESS, and the instance is still returned.
			NotificationManager.getInstance().sendInkSpaceInitNotification(0, CloudError.UN_AUTHORIZED_ACCESS);
		}
		return instance;
	}

	/**
	 * Gets the instance of InkSpaceFileManager, which will be used for performing the INKSpace related operations.
	 * 
	 * @return Returns the instance of InkSpaceFileManager
	 */
	public InkSpaceFileManager getFileManagerInstance() {
		return InkSpaceFileManager.getInstance(this.context);
	}

	/**
	 * Gets the context of CloudINKSpace SDK. This will return the context which is passed at the time of SDK initialization
	 *
	 * @return Returns the context of CloudInkSpace SDK
	 * @throws CloudError
	 *             if the SDK is not initialized yet
	 */
	public static Context getCloudInkSpaceContext() throws CloudError {
		// Throws until initCloudService has completed construction at least once.
		if (instance == null || instance.context == null) {
			throw CloudError.SDK_NOT_INITIALIZED_YET;
		} else {
			return instance.context;
		}
	}
}
