/*
 * Acts as a single shared façade that turns locally stored document rows into typed document
 * objects and passes user setting changes on to the upload and download sync managers. The create
 * methods insert a row for the current user with a type code, and the lookup and list methods map
 * stored codes 0, 1 and 2 to page, canvas and generic documents. Deletion gives each requested id
 * a result code, removes some rows at once and hands the others to upload sync. Each setter writes
 * through the user store and acts on sync only after a positive write result. Pending
 * notifications are packed into an Intent.
 */
package com.renreria.zushi;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.CanvasDocument;
import com.renreria.zushi.classes.ConflictedDocument;
import com.renreria.zushi.classes.GenericDocument;
import com.renreria.zushi.classes.InkSpaceDocument;
import com.renreria.zushi.classes.PageDocument;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.NotificationDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.NotificationEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationData;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are reached only through getContainerManager, because the constructor is private.
 */
@SuppressLint("UseSparseArrays") public class ContainerManager {

	/**
	 * Holds the context passed on the very first getContainerManager call; document lookups use
	 * it, while user settings are read through the CloudInkSpace context instead.
	 */
	private Context mContext;
	
	private static ContainerManager manager;
	
	private static final String TAG = "InkSpaceFileManager";
	
	private ContainerManager(Context context){
		mContext = context;
	}
	
	/**
	 * Builds the instance lazily on first use; once it exists, the context argument of later calls
	 * is ignored.
	 */
	protected static ContainerManager getContainerManager(Context context){
		if(manager == null){
			manager = new  ContainerManager(context);
		}
		return manager;
	}
	
	// document types: 0 = page, 1 = canvas, 2 = generic
	protected PageDocument createPageDocument() throws CloudError{
		// The row is tagged with the current user's id, which the list and delete methods later
		// compare against.
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		ContentValues resultHashMap = new ContentValues();
		resultHashMap.put("user_id", userId);
		// Type code 0 is the value getDocument and getDocumentList map back to PageDocument, so
		// the two places must stay in step.
		resultHashMap.put("document_type", Short.valueOf((short) 0));
		resultHashMap.put("edit_status", Integer.valueOf(1));
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		DocumentEntity entity = documentDao.createDocument(resultHashMap);
		// A null entity means the insert produced no row; it is reported as CloudError 701 rather
		// than returning a document without a row behind it.
		if(entity==null){
			CloudError error = new CloudError();
			error.setErrorCode(701);
			error.setMessage("An internal error has occured. Please try again later");
			throw error;
		}
		return new PageDocument(entity);
	}
	
	/**
	 * Same steps as createPageDocument, but it stores type code 1, which the lookups map to
	 * CanvasDocument.
	 */
	protected CanvasDocument createCanvasDocument() throws CloudError{
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		ContentValues resultHashMap = new ContentValues();
		resultHashMap.put("user_id", userId);
		resultHashMap.put("document_type", Short.valueOf((short) 1));
		resultHashMap.put("edit_status", Integer.valueOf(1));
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		DocumentEntity entity = documentDao.createDocument(resultHashMap);
		if(entity==null){
			CloudError error = new CloudError();
			error.setErrorCode(701);
			error.setMessage("An internal error has occured. Please try again later");
			throw error;
		}
		return new CanvasDocument(entity);
	}
	
	
	/**
	 * Same steps as createPageDocument, but it stores type code 2, which the lookups map to
	 * GenericDocument.
	 */
	protected GenericDocument createGenericDocument() throws CloudError{
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		ContentValues resultHashMap = new ContentValues();
		resultHashMap.put("user_id", userId);
		resultHashMap.put("document_type", Short.valueOf((short) 2));
		resultHashMap.put("edit_status", Integer.valueOf(1));
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		DocumentEntity entity = documentDao.createDocument(resultHashMap);
		if(entity==null){
			CloudError error = new CloudError();
			error.setErrorCode(701);
			error.setMessage("An internal error has occured. Please try again later");
			throw error;
		}
		return new GenericDocument(entity);
	}
	
	/**
	 * Wraps a single row by its type code; any code other than 0, 1 or 2 is reported as
	 * DOCUMENT_NOT_FOUND instead of producing an untyped document.
	 */
	protected InkSpaceDocument getDocument(int documentId) throws CloudError{
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		DocumentEntity documentEntity = documentDao.getDocument(documentId);
		InkSpaceDocument doc;
		switch (documentEntity.getDocumentType()) {
			case 0:
				doc = new PageDocument(documentEntity);
				break;
			case 1:
				doc = new CanvasDocument(documentEntity);
				break;
			case 2:
				doc = new GenericDocument(documentEntity);
				break;
			default:
				throw CloudError.DOCUMENT_NOT_FOUND;
		}
		return doc;
	}
	
	/**
	 * Returns every document for the current user in the requested order; a null or empty DAO
	 * result gives an empty list, never null, and rows with an unknown type code are silently
	 * dropped.
	 */
	protected ArrayList<InkSpaceDocument> getDocumentList(InkSpaceFileManager.SortOrder sortOrder) throws CloudError {
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		ArrayList<DocumentEntity> documentList = documentDao.getDocumentList(userId, sortOrder);
		ArrayList<InkSpaceDocument> docList = new ArrayList<InkSpaceDocument>();
		if(documentList!=null && documentList.size()>0){
			for(DocumentEntity documentEntity : documentList){
				switch (documentEntity.getDocumentType()) {
					case 0:
						PageDocument pageDoc = new PageDocument(documentEntity);
						docList.add(pageDoc);
						break;
					case 1:
						CanvasDocument canvasDoc = new CanvasDocument(documentEntity);
						docList.add(canvasDoc);
						break;
					case 2:
						GenericDocument genericDoc = new GenericDocument(documentEntity);
						docList.add(genericDoc);
						break;
					default:
						break;
					}
				}
		}
		return docList;
	}

	/**
	 * Paged form of the list call: a count of zero or less fails with INVALID_COUNT before any
	 * lookup, and lastLoadedDocId is passed to the DAO along with count and sortOrder.
	 */
	protected ArrayList<InkSpaceDocument> getDocumentList(int lastLoadedDocId, int count, InkSpaceFileManager.SortOrder sortOrder) throws CloudError {
		if(count <= 0){
			throw CloudError.INVALID_COUNT;
		}
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		ArrayList<DocumentEntity> documentList = documentDao.getDocumentList(userId,lastLoadedDocId,count, sortOrder);
		ArrayList<InkSpaceDocument> docList = new ArrayList<InkSpaceDocument>();
		if(documentList!=null && documentList.size()>0){
			for(DocumentEntity documentEntity : documentList){
				switch (documentEntity.getDocumentType()) {
					case 0:
						PageDocument pageDoc = new PageDocument(documentEntity);
						docList.add(pageDoc);
						break;
					case 1:
						CanvasDocument canvasDoc = new CanvasDocument(documentEntity);
						docList.add(canvasDoc);
						break;
					case 2:
						GenericDocument genericDoc = new GenericDocument(documentEntity);
						docList.add(genericDoc);
						break;
					default:
						break;
					}
				}
		}
		return docList;	
	}
	
	/**
	 * Returns a map from each requested id to a result code: 200 for accepted, or a CloudError
	 * code. For example, a request for [5, 7] where only 5 exists and belongs to the user gives
	 * {5: 200, 7: DOCUMENT_NOT_FOUND code}.
	 */
	protected HashMap<Integer, Integer> deleteDocuments(List<Integer> docIds, boolean isForceDelete) throws CloudError{
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		HashMap<Integer, Integer> responseMap = new HashMap<Integer,Integer>();
		ArrayList<Integer> allDocumentIds = new ArrayList<Integer>();
		ArrayList<Integer> needDeleteDocumentIdList = new ArrayList<Integer>();
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		List<DocumentEntity> documentList = documentDao.getDocumentList(docIds);
		// Starts from all requested ids and removes each one whose row is found, so whatever is
		// left afterwards is the set of ids with no row.
		allDocumentIds.addAll(docIds);
		for(DocumentEntity documentEntity  : documentList){
			// The checks run in a fixed order: already deleted, then owned by another user, then
			// conflicted without force. A row that fails several checks gets only the first
			// matching code.
			if(documentEntity.getDeleteStatus() != 0){
				responseMap.put(documentEntity.getLocalId(), CloudError.DOCUMENT_NOT_FOUND.getErrorCode());
			} else if(!documentEntity.getUserId().equals(userId)){
				responseMap.put(documentEntity.getLocalId(), CloudError.UN_AUTHORIZED_ACCESS.getErrorCode());
			} else if(documentDao.isDocumentConflicted(documentEntity.getLocalId()) && !isForceDelete){
				responseMap.put(documentEntity.getLocalId(), CloudError.DOCUMENT_CONFLICTED.getErrorCode());
			} else{
				responseMap.put(documentEntity.getLocalId(), 200);
				// never uploaded, or a conflict resolved as a new copy: remove locally right away
				if(documentEntity.getServerId() == -1 && documentEntity.getSyncStatus()!=InkSpaceFileManager.SyncStatus.SYNCING.ordinal()){
					// Only rows that are not currently SYNCING are removed at once here; a SYNCING
					// row falls through to the deferred list.
					documentDao.deleteDocument(documentEntity.getLocalId());
				} else if(documentEntity.getResolveConflict() == 2 && documentEntity.getSyncStatus()!=InkSpaceFileManager.SyncStatus.SYNCING.ordinal()){
					// A row whose resolveConflict value is 2 is removed immediately, under the
					// same not-SYNCING condition.
					documentDao.deleteDocument(documentEntity.getLocalId());
				} else{
					// Everything else is deferred, so the row's delete status can be set and
					// handed to upload sync below.
					needDeleteDocumentIdList.add(documentEntity.getLocalId());
				}
			}
			// The cast makes this call remove(Object) rather than remove(int index); without it
			// the local id would be taken as a list position.
			allDocumentIds.remove((Integer)documentEntity.getLocalId());
		}
		
		
		for(Integer documentId : allDocumentIds){
			responseMap.put(documentId, CloudError.DOCUMENT_NOT_FOUND.getErrorCode());
		}
		
		// Each deferred row is marked deleted, with the force flag, before it is passed to
		// syncDocumentAsNext; nothing is marked if the earlier loop threw.
		for(Integer documentId : needDeleteDocumentIdList){
			documentDao.updateDeleteStatus(userId, documentId, isForceDelete);
			UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncDocumentAsNext(documentId);
		}
		return responseMap;
	}
	
	protected boolean getSyncStatus() throws CloudError{
		String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		int overallSyncStatus = documentDao.getOverallSyncStatus(userId);
		// True while any of the user's documents is not synced yet.
		return overallSyncStatus>0;
	}
	
	protected boolean getAutoUploadStatus() throws CloudError{
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1;
	}
	
	/**
	 * If the flag is unchanged, the method only logs and returns 1. Otherwise a positive write
	 * either queues pending documents (when enabling) or clears the upload queue (when disabling),
	 * and a write result of zero or less raises INTERNAL_ERROR.
	 */
	protected int setAutoUploadStatus(boolean flag) throws CloudError{
		boolean oldStatus = getAutoUploadStatus();
		int returnStatus = 1;
		if(oldStatus != flag){
			returnStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateAutoUploadStatus(flag ? 1 : 0);
			if(returnStatus>0){
				if(flag){
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
				} else{
					UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).clearUploadQueue();
				}
			} else{
				throw CloudError.INTERNAL_ERROR;
			}
		} else{
			InkLog.d(TAG, "Auto upload status is already "+ flag + "!!!!!");
		}
		return returnStatus;
	}
	
	protected boolean getDownloadSyncStatus() throws CloudError{
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1;
	}
	
	/**
	 * Follows the same pattern as setAutoUploadStatus, except that a successful change starts or
	 * stops download sync.
	 */
	protected int setDownloadSyncStatus(boolean flag) throws CloudError{
		boolean oldStatus = getDownloadSyncStatus();
		int returnStatus = 1;
		if(oldStatus != flag){
			int downloadSyncStatus = flag ? 1 : 0;
			returnStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDownloadSyncStatus(downloadSyncStatus);
			if(returnStatus>0){
				if(flag){
					DownloadSyncManager.getInstance().sync();
				} else{
					DownloadSyncManager.getInstance().stopSync();
				}
			} else{
				throw CloudError.INTERNAL_ERROR;
			}
		} else{
			InkLog.d(TAG, "Download sync status is already "+ flag + "!!!!!");
		}
		return returnStatus;
	}
	
	protected int getSyncInterval() throws CloudError{
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getSyncInterval();
	}

	/**
	 * Writes the interval without comparing it to the old value, and reschedules download sync
	 * only if download sync is currently on.
	 */
	protected int setSyncInterval(int syncInterval) throws CloudError{
		int returnStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateSyncInterval(syncInterval);
		if(returnStatus > 0){
			if(getDownloadSyncStatus())
				DownloadSyncManager.getInstance().reScheduleDownloadSync();	
		} else{
			throw CloudError.INTERNAL_ERROR;
		}
		return returnStatus;
	}
	
	protected boolean getCacheStatus() throws CloudError{
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getCacheStatus() == 1;
	}
	
	/**
	 * Follows the same pattern as the other setters, but with no follow-up action; only a failed
	 * write matters, and it raises INTERNAL_ERROR.
	 */
	protected int setCacheStatus(boolean flag) throws CloudError{
		boolean oldStatus = getCacheStatus();
		int returnStatus = 1;
		if(oldStatus != flag){
			int cacheStatus = flag ? 1 : 0;
			returnStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateCacheStatus(cacheStatus);
			if(returnStatus>0){
			} else{
				throw CloudError.INTERNAL_ERROR;
			}
		} else{
			InkLog.d(TAG, "Cache status is already "+ flag + "!!!!!");
		}
		return returnStatus;
	}
	
	protected int getCacheLimit() throws CloudError{
		long cache = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getCacheLimit();
		// Converts stored bytes to megabytes with integer division, which truncates: 5,767,168
		// bytes gives 5.
		return (int)((cache/(1024*1024)));
	}
	
	// limit is given in megabytes and stored in bytes
	protected int setCacheLimit(int cache) throws CloudError{
		// Widening to long before multiplying keeps large values from overflowing int: 4096 MB is
		// 4,294,967,296 bytes, above the int maximum of 2,147,483,647.
		long cacheLimit = cache;
		cacheLimit = cacheLimit * 1024 * 1024;
		int returnStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateCacheLimit(cacheLimit);
		if(returnStatus > 0){
		} else{
			throw CloudError.INTERNAL_ERROR;
		}
		return returnStatus;
	}

	/**
	 * Fails with NOT_CONFLICTED before reading anything, then pairs the local row with the stored
	 * conflicting copy.
	 */
	protected ConflictedDocument getConflictedDetails(int documentId) throws CloudError{
		DocumentDao documentDao = DocumentDao.getInstance(mContext);
		boolean isDocumentConflicted = documentDao.isDocumentConflicted(documentId);
		if(!isDocumentConflicted){
			throw CloudError.NOT_CONFLICTED;
		}
		DocumentEntity localDocumentEntity = documentDao.getDocument(documentId);
		DocumentEntity serverDocumentEntity = documentDao.getConflictedDocumentOnly(documentId);
		return new ConflictedDocument(localDocumentEntity, serverDocumentEntity);
	}
	
	/**
	 * Reads all pending notification ids and loads both update and conflict notifications for
	 * them. The update list is then split into added, deleted and remaining updated documents.
	 * When nothing is pending, the lists stay empty and NOTIFICATION_ID is null.
	 */
	protected Intent getPendingUpdates() throws CloudError {
		String lastNotificationId = null;		
		ArrayList<Integer> adddedDocuments = new ArrayList<Integer>();
		ArrayList<Integer> deletedDocuments = new ArrayList<Integer>();
		ArrayList<NotificationData.Document> updatedDocuments = new ArrayList<NotificationData.Document>();
		ArrayList<NotificationData.Document> conflictedDocuments = new ArrayList<NotificationData.Document>();
		
		NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());		
		ArrayList<Integer> notificationIds = notificationDao.getPendingNotificationIds();		
		
		if(notificationIds!=null && notificationIds.size()>0){
			ArrayList<NotificationEntity> updatedNotification = notificationDao.getPendingUpdateNotification(notificationIds);
			ArrayList<NotificationEntity> conflictedNotification = notificationDao.getPendingConflictNotification(notificationIds);
			updatedDocuments = NotificationEntity.convertToNotificationDocument(updatedNotification);
			conflictedDocuments = NotificationEntity.convertToNotificationDocument(conflictedNotification);			
			
			// An explicit iterator is used so entries can be removed during the walk; removing
			// from the list inside a for-each loop would throw ConcurrentModificationException.
			Iterator<NotificationData.Document> iterator = updatedDocuments.listIterator();
			
			while(iterator.hasNext()){
				NotificationData.Document document = iterator.next();

				// actions 2 and 3 are additions, 4 is a deletion; the rest stay as updates
				switch (document.getAction()) {
					case 2:
					case 3:
						adddedDocuments.add(document.getDocumentId());
						iterator.remove();
						break;
						
					case 4:
						deletedDocuments.add(document.getDocumentId());
						iterator.remove();
						break;
					}
			}
			
			// Finds the largest pending id rather than trusting list order; for ids [12, 40, 31]
			// the result is "40".
			int maxNotificationId = notificationIds.get(0);
			
			for(int i = 1; i < notificationIds.size(); i++){
				int notificaionId = notificationIds.get(i);
				if(notificaionId>maxNotificationId){
					maxNotificationId = notificaionId;
				}
			}
			lastNotificationId = ""+maxNotificationId;
		}

		// The extras are filled in the same way whether or not anything was pending, so readers
		// always find every key present.
		Intent intent = new Intent();
		intent.putExtra("NOTIFICATION_ID", lastNotificationId);
		intent.putIntegerArrayListExtra("ADDED_DOCUMENTS", adddedDocuments);
		intent.putExtra("UPDATED_DOCUMENTS", NotificationData.convertDocumentListAsMapList(updatedDocuments)); 
		intent.putIntegerArrayListExtra("DELETED_DOCUMENTS", deletedDocuments);
		intent.putExtra("CONFLICTED_DOCUMENTS", NotificationData.convertDocumentListAsMapList(conflictedDocuments));
		return intent;
	}
	
	/**
	 * The string is forwarded to the notification store unchanged.
	 */
	protected void clearPendingUpdates(String notificationIds) throws CloudError {
		NotificationDao notificationDao = NotificationDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
		notificationDao.clearPendingNotification(notificationIds);
	}
	
	protected boolean getWifiSyncStatus() throws CloudError{
		return UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus() == 1;
	}
	
	/**
	 * Follows the same pattern as the other setters, but any follow-up runs only when Wi-Fi-only
	 * sync is turned off while online.
	 */
	protected int setWifiSyncStatus(boolean flag) throws CloudError {
		boolean oldStatus = getWifiSyncStatus();
		int returnStatus = 1;
		if(oldStatus != flag){
			// Despite its name, this variable holds the Wi-Fi sync flag as 1 or 0.
			int cacheStatus = flag ? 1 : 0;
			returnStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateWifiSyncStatus(cacheStatus);
			if(returnStatus>0){
				// sync is no longer limited to Wi-Fi: start pending work if online
				if(!flag && Utilities.isOnline(false)){
					// Both statuses are compared as the string "1", so any other stored value
					// counts as disabled and nothing is started.
					boolean isInkSpaceEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getInkSpaceStatus().equals(String.valueOf(1));
					boolean isUserEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserStatus().equals(String.valueOf(1));
					if(isInkSpaceEnabled && isUserEnabled){
						// Any pending uploads are processed first. Then either all pending
						// documents or only pending deletions are queued, depending on the
						// auto-upload flag, and finally download sync starts if it is enabled.
						UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);
						if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getAutoUploadStatus() == 1){
							UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDocumentsToSyncQueue();
						} else{
							UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addPendingDeletedDocumentsToSyncQueue();
						}
						if(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1){
							DownloadSyncManager.getInstance().sync();
						}
					}
				}
			} else{
				throw CloudError.INTERNAL_ERROR;
			}
		} else{
			InkLog.d(TAG, "Wi-Fi sync status is already "+ flag + "!!!!!");
		}
		return returnStatus;
	}
	
}
