/*
 * Turns upload, delete and download sync events into broadcasts through LocalBroadcastManager,
 * using the context from CloudInkSpace. For upload events and a completed download sync, it also
 * calls a registered listener first. A single shared instance comes from getInstance and holds at
 * most one upload listener and one download listener, each replaced by its setter. Every public
 * send method wraps its work in a catch-all that logs, so no failure reaches the caller, and a
 * failure partway through skips the broadcast. Failure paths rewrite error code 601 to
 * WIFI_NOT_AVAILABLE when the user's Wi-Fi sync status reads 1.
 */
package com.renreria.zushi.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.NotificationEntity;
import com.renreria.zushi.helpers.NotificationData.Document;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.ListIterator;

public class NotificationManager {
	
	
	private static final String TAG = "NotificationManager";
	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static NotificationManager mManager = null;
	/**
	 * Optional listeners; while a listener is null, only the broadcast is sent.
	 */
	private UploadSyncManager.UploadSyncCompleteListener mUploadCompleteListener;
	private DownloadSyncManager.DownloadSyncCompletedListener mDownloadSyncCompletedListener;
	
	/**
	 * Action strings of the broadcast intents; receivers must register for these exact values with
	 * the local broadcast manager to get them.
	 */
	public static final String INTENT_ACTION_DOCUMENT_UPLOADED  ="renreria.zushi.intent.action.DOCUMENT_UPLOADED";
	public static final String INTENT_ACTION_DOCUMENT_DELETED  ="renreria.zushi.intent.action.DOCUMENT_DELETED";
	public static final String INTENT_ACTION_DOCUMENT_RESTORED  ="renreria.zushi.intent.action.DOCUMENT_RESTORED";
	
	public static final String INTENT_ACTION_DOCUMENT_UPDATED  ="renreria.zushi.intent.action.DOCUMENT_UPDATED";
	
	public static final String INTENT_ACTION_DOWNLOAD_SYNC_STARTED  ="renreria.zushi.intent.action.DOWNLOAD_SYNC_STARTED";
	public static final String INTENT_ACTION_DOWNLOAD_SYNC_FAILED   ="renreria.zushi.intent.action.DOWNLOAD_SYNC_FAILED";
	/**
	 * The added and deleted extras carry lists of document ids, while the updated and conflicted
	 * extras carry lists of maps built by NotificationData.
	 */
	public static final String KEY_DELETED_DOCUMENTS  ="DELETED_DOCUMENTS";
	public static final String KEY_UPDATED_DOCUMENTS  ="UPDATED_DOCUMENTS";
	public static final String KEY_ADDED_DOCUMENTS    ="ADDED_DOCUMENTS";
	public static final String KEY_CONFLICTED_DOCUMENTS    ="CONFLICTED_DOCUMENTS";
	
	public static final String INTENT_ACTION_DOCUMENT_UPLOAD_STARTED  ="renreria.zushi.intent.action.DOCUMENT_UPLOAD_STARTED";
	public static final String INTENT_ACTION_DOCUMENT_UPLOAD_ERROR  ="renreria.zushi.intent.action.DOCUMENT_UPLOAD_ERROR";
	public static final String INTENT_ACTION_DOCUMENT_DELETE_STARTED  ="renreria.zushi.intent.action.DOCUMENT_DELETE_STARTED";
	public static final String INTENT_ACTION_DOCUMENT_DELETE_FAILED  ="renreria.zushi.intent.action.DOCUMENT_DELETE_FAILED";
	public static final String INTENT_ACTION_INKSPACE_INIT      = "renreria.zushi.intent.action.INKSPACE_INIT";
	
	
	/**
	 * KEY_ERROR_CODE holds the whole CloudError as a Parcelable, not a number.
	 */
	public static final String KEY_DOCUMENT_ID        ="DOCUMENT_ID";
	public static final String KEY_IS_FORCE_UPLOAD    ="IS_KEEP_LOCAL_REQUEST";
	public static final String KEY_SERVICE_STATUS     ="SERVICE_STATUS";
	public static final String KEY_ERROR_CODE         ="ERROR_CODE";
	public static final String KEY_NOTIFICATION_ID    ="NOTIFICATION_ID";
	
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private NotificationManager(){
	}
	
	public static NotificationManager getInstance(){
		if(mManager == null){
			mManager = new NotificationManager();
		}
		return mManager;
	}

	public void setUploadCompleteListener(UploadSyncManager.UploadSyncCompleteListener pListener) {
		mUploadCompleteListener = pListener;
	}
	
	public void setDownlaodCompleteListener(DownloadSyncManager.DownloadSyncCompletedListener pListener) {
		mDownloadSyncCompletedListener = pListener;
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered with it inside this app process,
	 * not to other apps.
	 */
	private void sendBroadcastNotification(Intent pBroadCastIntent) throws CloudError {
		Context context =  CloudInkSpace.getCloudInkSpaceContext();
		LocalBroadcastManager.getInstance(context).sendBroadcast(pBroadCastIntent);
	}
	
	/**
	 * The listener runs before the broadcast and inside the same try, so an exception thrown by
	 * the listener means no broadcast is sent.
	 */
	public void sendDocumentUploadCompletedNotification(int processingDocumentId, boolean isForceUploadRequest) {
		try{
			if(mUploadCompleteListener != null){
				mUploadCompleteListener.onUploadSuccess(processingDocumentId);
			}
			Intent documentUploadedIntent = new Intent(INTENT_ACTION_DOCUMENT_UPLOADED);
			documentUploadedIntent.putExtra(KEY_DOCUMENT_ID, processingDocumentId);
			documentUploadedIntent.putExtra(KEY_IS_FORCE_UPLOAD, isForceUploadRequest);
			sendBroadcastNotification(documentUploadedIntent);
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send document upload completed notification");
			InkLog.printStackTrace(e);
		}
	}
	
	/**
	 * Uses the same listener-then-broadcast order as the completed notification, with only the
	 * document id as an extra.
	 */
	public void sendDocumentUploadStartedNotification(int processingDocumentId)  {
		try{
			if(mUploadCompleteListener != null){
				mUploadCompleteListener.onUploadStart(processingDocumentId);
			}
			Intent documentUploadedIntent = new Intent(INTENT_ACTION_DOCUMENT_UPLOAD_STARTED);
			documentUploadedIntent.putExtra(KEY_DOCUMENT_ID, processingDocumentId);
			sendBroadcastNotification(documentUploadedIntent);
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send document upload start notification");
			InkLog.printStackTrace(e);
		}
	}
	
	/**
	 * Carries only the document id; no listener is called for deletes.
	 */
	public void sendDocumentDeletedNotification(int documentId) {
		try{
			Intent documentUploadedIntent = new Intent(INTENT_ACTION_DOCUMENT_DELETED);
			documentUploadedIntent.putExtra(KEY_DOCUMENT_ID, documentId);
			sendBroadcastNotification(documentUploadedIntent);
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send document upload start notification");
			InkLog.printStackTrace(e);
		}
	}
	
	public void sendDocumentRestoredNotification(int documentId) {
		try{
			Intent documentRestoredIntent = new Intent(INTENT_ACTION_DOCUMENT_RESTORED);
			documentRestoredIntent.putExtra(KEY_DOCUMENT_ID, documentId);
			sendBroadcastNotification(documentRestoredIntent);
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send document restored notification");
			InkLog.printStackTrace(e);
		}
	}
	
	public void sendDocumentDeleteStartedNotification(int documentId) {
		try{
			Intent documentDeleteStartedIntent = new Intent(INTENT_ACTION_DOCUMENT_DELETE_STARTED);
			documentDeleteStartedIntent.putExtra(KEY_DOCUMENT_ID, documentId);
			sendBroadcastNotification(documentDeleteStartedIntent);
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send document delete started notification");
			InkLog.printStackTrace(e);
		}
	}
	
	/**
	 * The error extra is added only for a non-null error; a null error still produces a broadcast
	 * carrying just the id.
	 */
	public void sendDocumentDeleteErrorNotification(int documentId, CloudError error) {
		try {
			// Report missing Wi-Fi when syncing is restricted to Wi-Fi
			if(error != null) {
				// For any other code, or when the Wi-Fi status is not 1, the original error is
				// sent unchanged.
				if(error.getErrorCode() == 601){
					UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					int isSyncOverWifiEnabled = userDao.getWifiSyncStatus();
					if(isSyncOverWifiEnabled == 1)
						error = CloudError.WIFI_NOT_AVAILABLE;
				}
			}

			Intent documentDeleteErrorIntent = new Intent(INTENT_ACTION_DOCUMENT_DELETE_FAILED);
			// Put the notification details into the broadcast intent
			documentDeleteErrorIntent.putExtra(KEY_DOCUMENT_ID, documentId);
			if(error != null) {
				// The cast makes putExtra choose its Parcelable overload, so receivers read the
				// error back with getParcelableExtra.
				documentDeleteErrorIntent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
			}
			sendBroadcastNotification(documentDeleteErrorIntent);
		} catch (Exception e) {
			InkLog.e(TAG, "Failed to send document delete error notification");
			InkLog.printStackTrace(e);
		}
	}
		
	public void sendDocumentUploadErrorNotification(int documentId, CloudError error) {
		try {
			// The listener gets only the id, and it is called before the 601 rewrite, so it never
			// sees which error occurred.
			if(mUploadCompleteListener != null){
				mUploadCompleteListener.onUploadFailure(documentId);
			}
			if(error != null) {
				if(error.getErrorCode() == 601){
					UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					int isSyncOverWifiEnabled = userDao.getWifiSyncStatus();
					if(isSyncOverWifiEnabled == 1)
						error = CloudError.WIFI_NOT_AVAILABLE;
				}
			}

			Intent documentUploadedIntent = new Intent(INTENT_ACTION_DOCUMENT_UPLOAD_ERROR);
			// Put the notification details into the broadcast intent
			documentUploadedIntent.putExtra(KEY_DOCUMENT_ID, documentId);
			if(error != null) {
				documentUploadedIntent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
			}
			sendBroadcastNotification(documentUploadedIntent);
		} catch (Exception e) {
			InkLog.e(TAG, "Failed to send document upload error notification");
			InkLog.printStackTrace(e);
		}
	}
	
	public void sendDownloadSyncStartedNotification()  {
		try{
			
			Intent syncStartedIntent = new Intent(INTENT_ACTION_DOWNLOAD_SYNC_STARTED);
			sendBroadcastNotification(syncStartedIntent);
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send download sync start notification");
			InkLog.printStackTrace(e);
		}
	}
	
	/**
	 * A notificationId of zero or less skips the database queries and the listener and broadcasts
	 * four empty lists.
	 */
	public void sendDownloadSyncCompletedNotification(int notificationId) {
		try{
			
			ArrayList<Integer> addedDocumentIds = new ArrayList<Integer>();
			ArrayList<Integer> deletedDocumentIds = new ArrayList<Integer>();
			ArrayList<Document> updatedDocuments = new ArrayList<Document>();
			ArrayList<Document> conflictedDocuments = new ArrayList<Document>();
			
			if(notificationId > 0) {
				
				ArrayList<Integer> updatedDocumentIds = new ArrayList<Integer>();
				ArrayList<Integer> conflictedDocumentIds = new ArrayList<Integer>();
				
				NotificationDao notificationDao   = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
				
				ArrayList<NotificationEntity> updatedNotificationEntities = notificationDao.getUpdateNotification(notificationId);
				
				
				// Each notification entity becomes a Document whose action decides the bucket
				// below.
				updatedDocuments = NotificationEntity.convertToNotificationDocument(updatedNotificationEntities);
				
				// Added and deleted documents are reported by id only, so drop them from the updated list
				ListIterator<Document> listIterator = updatedDocuments.listIterator();
				// Example with actions 2, 1, 4 and 5 on documents A to D: A goes to added and C to
				// deleted, and both are removed from the list. B stays and its id goes to
				// updatedDocumentIds. D, with DELETED_LOCALLY, stays in updatedDocuments but
				// enters no id list, so the broadcast's updated maps can include documents missing
				// from the listener's ids.
				while (listIterator.hasNext()) {
					Document document = listIterator.next();
					if(document.getAction() == NotificationData.ADDED_ON_SERVER || document.getAction() == NotificationData.ADDED_LOCALLY){
						addedDocumentIds.add(document.getDocumentId());
						// Removing through the iterator rather than the list avoids a
						// ConcurrentModificationException during the walk.
						listIterator.remove();
					}
					else if(document.getAction() == NotificationData.DELETED_ON_SERVER){
						deletedDocumentIds.add(document.getDocumentId());
						listIterator.remove();
					}
					else  if(document.getAction() == NotificationData.UPDATED){
						updatedDocumentIds.add(document.getDocumentId());
					}
				}
				
				// Conflicts come from a separate query and are not filtered by action, so every
				// conflicted document's id is passed to the listener.
				ArrayList<NotificationEntity> conflictNotificationEntities = notificationDao.getConflictNotification(notificationId);
				conflictedDocuments = NotificationEntity.convertToNotificationDocument(conflictNotificationEntities);
				for (Document document : conflictedDocuments) {
					conflictedDocumentIds.add(document.getDocumentId());
				}
				
				// The listener receives id lists only, and only on this positive-id path.
				if(mDownloadSyncCompletedListener != null){
					mDownloadSyncCompletedListener.onDownloadSyncCompleted(addedDocumentIds,  deletedDocumentIds, updatedDocumentIds, conflictedDocumentIds);
				}			
			}
			Intent documentUploadedIntent = new Intent(INTENT_ACTION_DOCUMENT_UPDATED);
			// Put the notification details into the broadcast intent
			documentUploadedIntent.putIntegerArrayListExtra(KEY_ADDED_DOCUMENTS, addedDocumentIds);
			// convertDocumentListAsMapList drops documents that convert to null, so this list can
			// be shorter than updatedDocuments. ArrayList is Serializable, so the map lists travel
			// as Serializable extras.
			documentUploadedIntent.putExtra(KEY_UPDATED_DOCUMENTS,  NotificationData.convertDocumentListAsMapList(updatedDocuments));
			documentUploadedIntent.putIntegerArrayListExtra(KEY_DELETED_DOCUMENTS, deletedDocumentIds);
			documentUploadedIntent.putExtra(KEY_CONFLICTED_DOCUMENTS,  NotificationData.convertDocumentListAsMapList(conflictedDocuments));
			// Logs the counts at error level in the form [+ added][= updated][- deleted][x
			// conflicted]; the updated and conflicted counts are taken before map conversion.
			InkLog.e(TAG, "[+ "+ addedDocumentIds.size() +"][= "+ updatedDocuments.size() +"][- "+ deletedDocumentIds.size() + "][x "+ conflictedDocuments.size() +"]");
			sendBroadcastNotification(documentUploadedIntent);
			
		}catch (Exception e) {
			InkLog.e(TAG, "Failed to send download sync completed notification");
			InkLog.printStackTrace(e);
		}
	}

	
	/**
	 * Unlike the delete and upload error methods, this one puts the error extra even when error is
	 * null.
	 */
	public void sendDownloadSyncFailedNotification(CloudError error) {
		try {
			if(error != null) {
				if(error.getErrorCode() == 601){
					UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					int isSyncOverWifiEnabled = userDao.getWifiSyncStatus();
					if(isSyncOverWifiEnabled == 1)
						error = CloudError.WIFI_NOT_AVAILABLE;
				}
			}

			Intent syncFailedIntent = new Intent(INTENT_ACTION_DOWNLOAD_SYNC_FAILED);

			syncFailedIntent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
			sendBroadcastNotification(syncFailedIntent);
		} catch (Exception e) {
			InkLog.e(TAG, "Failed to send download sync failed notification");
			InkLog.printStackTrace(e);
		}
	}
	
	/**
	 * HTTP_OK (200) sends status 1 with no error extra. Otherwise, code 601, 503 or 604 sends
	 * status 2 and any other code sends 0, each with the error attached. A non-200 status with a
	 * null error throws on getErrorCode, and the catch only logs it, so no init broadcast goes
	 * out.
	 */
	public void sendInkSpaceInitNotification(int serviceStatus, CloudError error) {
		try {
			Intent initCompletedIntent = new Intent(INTENT_ACTION_INKSPACE_INIT );

			if (serviceStatus == HttpURLConnection.HTTP_OK) {
				initCompletedIntent.putExtra(KEY_SERVICE_STATUS, 1);
			} else {
				if(error.getErrorCode() == 601){
					UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					int isSyncOverWifiEnabled = userDao.getWifiSyncStatus();
					if(isSyncOverWifiEnabled == 1)
						error = CloudError.WIFI_NOT_AVAILABLE;
					// Status 2 is set for 601 whether or not the error was rewritten.
					initCompletedIntent.putExtra(KEY_SERVICE_STATUS, 2);
					initCompletedIntent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
				} else if(error.getErrorCode() == 503 || error.getErrorCode() == 604){
					initCompletedIntent.putExtra(KEY_SERVICE_STATUS, 2);
					initCompletedIntent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
				}
				else{
					initCompletedIntent.putExtra(KEY_SERVICE_STATUS, 0);
					initCompletedIntent.putExtra(KEY_ERROR_CODE, (Parcelable) error);
				}
			}
			
			sendBroadcastNotification(initCompletedIntent);
			
		} catch (Exception e) {
			InkLog.e(TAG, "Failed to send download sync failed notification");
			InkLog.printStackTrace(e);
		}
	}
	
}
