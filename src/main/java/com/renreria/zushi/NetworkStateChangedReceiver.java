package com.renreria.zushi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

/**
 * @hide
 * SDK uses this receiver to get network change alerts. The first time the network is online after being
 * offline, it processes pending uploads and, depending on auto upload and download sync status,
 * queues pending documents and starts download sync.
 */
public class NetworkStateChangedReceiver extends BroadcastReceiver {
	private final static String TAG = "InkSpace-" + "NetworkStateChangedReceiver";
	private static final String CONNECTION_INTENT_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Shared across all broadcasts. It is set back to true only while offline, so the sync work
	 * below runs once per offline-to-online change and not on every connectivity broadcast.
	 */
	private static boolean isFirstTime = true;

	
	/**
	 * This method is called by android when there is any change in network status.
	 * If the user is authenticated and both service and user are enabled, it restarts upload and
	 * download sync according to their status.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		InkLog.i(CONNECTION_INTENT_ACTION, "Network State Changed. Current Network status @:" + Utilities.isOnline());
		if (Utilities.isOnline()) { // if network is available
			try {
				//Check if its first time and check user credentials to perform sync
				if (isFirstTime) {
					// The flag is cleared before the checks. If the user is not authenticated or
					// is disabled, nothing runs again until the network drops and returns.
					isFirstTime = false;
					boolean isUserAuthenticated = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
							.isUserAuthenticated();
					if (isUserAuthenticated) {
						// Service and user status are compared as strings against "1".
						boolean isSDKEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
								.getInkSpaceStatus().equals(String.valueOf(InkSpaceFileManager.ServiceStatus.ENABLED));
						boolean isUserEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
								.getUserStatus().equals(String.valueOf(InkSpaceFileManager.ServiceStatus.ENABLED));
						if (isSDKEnabled && isUserEnabled) {
							// Pending uploads are processed before any documents are queued.
							UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext())
									.processAnyPendingUploads(true);
							//If auto upload is enabled, add all pending documents to sync queue
							if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == InkSpaceFileManager.ServiceStatus.ENABLED) {
								// With auto upload on, all pending documents are queued. With it
								// off, only pending deletes are queued.
								UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext())
										.addPendingDocumentsToSyncQueue();
							} else {
								UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext())
										.addPendingDeletedDocumentsToSyncQueue();
							}
							//If download sync is enabled, initiate sync
							if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == InkSpaceFileManager.ServiceStatus.ENABLED) {
								DownloadSyncManager.getInstance().sync();
							}
						}
					}
				}
			} catch (Exception ex) {
				// Since isFirstTime is already false, a failure here is not retried until the next
				// offline-to-online change.
				ex.printStackTrace();
			}

		} else {
			isFirstTime = true;
		}
	}
}
