package com.renreria.zushi;

import android.content.Context;
import android.content.Intent;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.classes.CanvasDocument;
import com.renreria.zushi.classes.ConflictedDocument;
import com.renreria.zushi.classes.GenericDocument;
import com.renreria.zushi.classes.InkSpaceDocument;
import com.renreria.zushi.classes.PageDocument;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CacheFile;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.Utilities;
import com.renreria.zushi.ui.Logout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @hide
 * 
 * This is a proxy class to ContainerManager. Class caches all documents returned to it through all
 * APIs touching documents. Cached documents are updated on upload start, upload success, upload failure
 * and download sync completion.
 * 
 * Each getDocuments request removes from the cache all documents that are not returned by the local DB.
 * getDocument requests fetch the document from local DB and either cache it or update the cached
 * instance with its values, and return the cached document.
 * 
 * This is a singleton class. Class needs context at the time of creation
 */
public class InkSpaceFileManager implements UploadSyncManager.UploadSyncCompleteListener,
		DownloadSyncManager.DownloadSyncCompletedListener, Logout.LogoutCompleteListener {

	private final static String TAG = "InkSpaceFileManager";
	private static InkSpaceFileManager fileManager;
	/**
	 * Cache of document id to document. getDocument and the list methods return these cached
	 * instances, so later updates change objects that callers already hold.
	 */
	private static ConcurrentHashMap<Integer, InkSpaceDocument> mDocumentList;
	private ContainerManager containerManager;

	

	/**
	 * Private constructor. It gets the ContainerManager, creates the map that caches the documents and
	 * registers itself for upload, download sync and logout callbacks.
	 * @param context - Context
	 */
	private InkSpaceFileManager(Context context) {
		// The constructor registers itself for upload, download sync and logout callbacks, so the
		// cache follows changes made outside these APIs.
		containerManager = ContainerManager.getContainerManager(context);
		mDocumentList = new ConcurrentHashMap<Integer, InkSpaceDocument>();
		NotificationManager mManager = NotificationManager.getInstance();
		mManager.setUploadCompleteListener(this);
		mManager.setDownlaodCompleteListener(this);
		Logout.setLogoutCompleteListener(this);
	}

	/**
	 * This method returns an instance of itself. Expects context at the time of instance creation.
	 * @param context - Context
	 * @return InkSpaceFileManager - instance
	 */
	protected static InkSpaceFileManager getInstance(Context context) {
		// Created lazily on the first call, and only that call's context is used. Later calls
		// return the same instance whatever context they pass.
		if (fileManager == null) {
			fileManager = new InkSpaceFileManager(context);
		}
		return fileManager;
	}

	/**
	 * This method creates a PageDocument, caches it and returns the handler to caller.
	 * @return PageDocument
	 * @throws CloudError on failure
	 */
	public PageDocument createPageDocument() throws CloudError {
		// Every public API checks this first, so a disabled service fails the call before the
		// local DB or the cache is touched.
		Utilities.throwErrorOnServiceDisabled(true);
		PageDocument document = containerManager.createPageDocument();
		// Caching the new document means later fetches update this instance in place instead of
		// handing out a second object for the same id.
		mDocumentList.put(document.getId(), document);
		return document;
	}

	/**
	 * This method creates a CanvasDocument, caches it and returns the handler to caller.
	 * @return CanvasDocument
	 */
	public CanvasDocument createCanvasDocument() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		CanvasDocument document = containerManager.createCanvasDocument();
		mDocumentList.put(document.getId(), document);
		return document;
	}

	/**
	 * This method creates a GenericDocument, caches it and returns the handler to caller.
	 * @return GenericDocument
	 */
	public GenericDocument createGenericDocument() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		GenericDocument document = containerManager.createGenericDocument();
		mDocumentList.put(document.getId(), document);
		return document;
	}

	/**
	 * This method fetches all documents from local DB for the given sort order. It sets fresh entries
	 * in cache, updates cached entries and removes entries in cache that don't exist in local DB.
	 * The returned list is sorted by created date.
	 * @param sortOrder - Sort Order , SortOrder.ASCENDING / SortOrder.DESCENDING
	 * @return ArrayList of InkSpaceDocument
	 * @throws CloudError on failure
	 */
	public ArrayList<InkSpaceDocument> getDocuments(SortOrder sortOrder) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// The sortOrder goes only to the DB query. The returned list is always re-sorted by
		// created date in generateSortedList.
		ArrayList<InkSpaceDocument> documentList = containerManager.getDocumentList(sortOrder);
		// First pass marks every cached id, then unmarks each one that the DB still returns. For
		// example, cache {1,2,3} and DB {2,3,4} leaves only 1 to delete.
		ArrayList<Integer> needToDeleteDocuments = new ArrayList<Integer>();
		for (Integer id : mDocumentList.keySet()) {
			needToDeleteDocuments.add(id);
			for (InkSpaceDocument document : documentList) {
				if (document.getId() == id) {
					needToDeleteDocuments.remove(id);
				}
			}
		}
		// The stale ids are removed after the scan, so the key set is not changed while it is
		// being walked.
		for (Integer deleteNoteId : needToDeleteDocuments) {
			mDocumentList.remove(deleteNoteId);
		}
		InkSpaceDocument updatedDocument = null;
		for (Iterator<InkSpaceDocument> iterator = documentList.iterator(); iterator.hasNext();) {
			updatedDocument = iterator.next();
			// A cached document gets the DB values copied into it, keeping its identity. An
			// uncached one is stored as returned. In the example above, 2 and 3 are updated and 4
			// is added.
			if (mDocumentList.containsKey(updatedDocument.getId())) {
				if (updatedDocument instanceof PageDocument) {
					PageDocument document = (PageDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				} else if (updatedDocument instanceof CanvasDocument) {
					CanvasDocument document = (CanvasDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				} else if (updatedDocument instanceof GenericDocument) {
					GenericDocument document = (GenericDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				}
			} else {
				mDocumentList.put(updatedDocument.getId(), updatedDocument);
			}
		}
		// The result is built from the cache, not the DB list, so it holds the cached instances.
		ArrayList<InkSpaceDocument> docList = new ArrayList<InkSpaceDocument>(mDocumentList.values());
		return generateSortedList(docList);
	}

	/**
	 * This method fetches a batch of documents from local DB, starting at the given index. It sets fresh
	 * entries in cache, updates cached entries and removes entries in cache that are not in the batch.
	 * Removed documents are not returned. The returned list is sorted by created date.
	 * @param startIndex - int (pagination index of documents )
	 * @param count - number of documents
	 * @param sortOrder - Sort Order , SortOrder.ASCENDING / SortOrder.DESCENDING
	 * @return ArrayList of InkSpaceDocument
	 * @throws CloudError on failure
	 */
	public ArrayList<InkSpaceDocument> getDocumentList(int startIndex, int count, SortOrder sortOrder) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// The cache is pruned to this batch alone. With 50 documents cached, a request for start
		// 50 and count 10 leaves only those 10 cached.
		ArrayList<InkSpaceDocument> documentList = containerManager.getDocumentList(startIndex, count, sortOrder);
		ArrayList<Integer> needToDeleteDocuments = new ArrayList<Integer>();
		for (Integer id : mDocumentList.keySet()) {
			needToDeleteDocuments.add(id);
			for (InkSpaceDocument document : documentList) {
				if (document.getId() == id) {
					needToDeleteDocuments.remove(id);
				}
			}
		}
		for (Integer deleteNoteId : needToDeleteDocuments) {
			mDocumentList.remove(deleteNoteId);
		}
		InkSpaceDocument updatedDocument = null;
		for (Iterator<InkSpaceDocument> iterator = documentList.iterator(); iterator.hasNext();) {
			updatedDocument = iterator.next();
			if (mDocumentList.containsKey(updatedDocument.getId())) {
				if (updatedDocument instanceof PageDocument) {
					PageDocument document = (PageDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				} else if (updatedDocument instanceof CanvasDocument) {
					CanvasDocument document = (CanvasDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				} else if (updatedDocument instanceof GenericDocument) {
					GenericDocument document = (GenericDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				}
			} else {
				mDocumentList.put(updatedDocument.getId(), updatedDocument);
			}
		}

		// Skip documents marked as removed
		ArrayList<InkSpaceDocument> docList = new ArrayList<InkSpaceDocument>();
		Collection<InkSpaceDocument> values = mDocumentList.values(); //returns a collection view of the values contained in the map
		for (Iterator<InkSpaceDocument> iterator = values.iterator(); iterator.hasNext();) {
			InkSpaceDocument inkSpaceDocument =  iterator.next();
			// Documents flagged isRemoved stay cached but are left out of the returned list.
			if (!inkSpaceDocument.isRemoved)
				docList.add(inkSpaceDocument);
		}
		return generateSortedList(docList);
	}

	/**
	 * This method returns a document from local DB in the instance of InkSpaceDocument. The cached
	 * instance is updated with the values from local DB, or the document is cached if not yet cached.
	 * @param documentId - Document Id (int)
	 * @return InkSpaceDocument
	 * @throws CloudError Throws these errors in case of Failure :<br>
	 *                    <li>CloudError.INTERNAL_ERROR<br>
	 */
	public InkSpaceDocument getDocument(int documentId) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		try {
			// Any CloudError from the lookup is replaced by INTERNAL_ERROR. The service-disabled
			// check above is outside the try, so its error passes through unchanged.
			InkSpaceDocument updatedDocument = containerManager.getDocument(documentId);
			if (mDocumentList.containsKey(updatedDocument.getId())) {
				if (updatedDocument instanceof PageDocument) {
					PageDocument document = (PageDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				} else if (updatedDocument instanceof CanvasDocument) {
					CanvasDocument document = (CanvasDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				} else if (updatedDocument instanceof GenericDocument) {
					GenericDocument document = (GenericDocument) mDocumentList.get(updatedDocument.getId());
					document.updateDocumentValues(updatedDocument);
				}
			} else {
				mDocumentList.put(updatedDocument.getId(), updatedDocument);
			}

			// The cached instance is returned, not the freshly read one, so all holders see the
			// same values.
			return mDocumentList.get(documentId);

		} catch (CloudError ex) {
			throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * This method deletes the list of documents passed to it and returns their status in a HashMap.
	 * Documents deleted with status 200 have their references removed and are removed from cache.
	 * @param docIds - List of Integer
	 * @return HashMap (Document Id (int) as key and status (int) as value)
	 * @throws CloudError on failure
	 */
	public HashMap<Integer, Integer> deleteDocuments(List<Integer> docIds) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// false requests a normal delete. Only ids with status 200 that are also cached touch the
		// cache. Other statuses and uncached ids leave it as it is.
		HashMap<Integer, Integer> statusMap = containerManager.deleteDocuments(docIds, false);
		InkSpaceDocument document = null;
		for (Integer documentId : statusMap.keySet()) {
			if (statusMap.get(documentId) == 200 && mDocumentList.containsKey(documentId)) {
				document = mDocumentList.get(documentId);
				if (document instanceof PageDocument) {
					// The reference is removed before the entry leaves the cache.
					document.removeReference();
				} else if (document instanceof CanvasDocument) {
					document.removeReference();
				} else {
					document.removeReference();
				}
				mDocumentList.remove(documentId);
			}
		}
		return statusMap;
	}

	/**
	 * This method force deletes the list of documents passed to it and returns their status in a HashMap.
	 * Documents deleted with status 200 have their references removed and are removed from cache.
	 * @param docIds - List of Integer
	 * @return HashMap ( Document Id (int) as key and documents status (int) as value )
	 * @throws CloudError on failure
	 */
	public HashMap<Integer, Integer> forceDeleteDocuments(List<Integer> docIds) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// true requests a forced delete. The cache handling matches deleteDocuments.
		HashMap<Integer, Integer> statusMap = containerManager.deleteDocuments(docIds, true);
		InkSpaceDocument document = null;
		for (Integer documentId : statusMap.keySet()) {
			if (statusMap.get(documentId) == 200 && mDocumentList.containsKey(documentId)) {
				document = mDocumentList.get(documentId);
				if (document instanceof PageDocument) {
					document.removeReference();
				} else if (document instanceof CanvasDocument) {
					document.removeReference();
				} else {
					document.removeReference();
				}
				mDocumentList.remove(documentId);
			}
		}
		return statusMap;
	}

	/**
	 * This method initiates sync for all files again.
	 * @throws CloudError throws following errors:<br>
	 *                    <li>CloudError.WIFI_NOT_AVAILABLE<br>
	 *                    <li>CloudError.NO_NETWORK_ERROR<br>
	 *                    <li>CloudError.VERSION_UPDATE_REQUIRED<br>
	 */
	public void sync() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// Sync is requested before the network and version checks, so these errors are thrown
		// after syncAllDocuments has already run.
		UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).syncAllDocuments();
		if (!Utilities.isOnline()) {
			InkLog.w(TAG, "No network available");
			int isWifiSyncEnabled = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getWifiSyncStatus();
			// With wifi-only sync enabled the error is WIFI_NOT_AVAILABLE, otherwise
			// NO_NETWORK_ERROR.
			if (isWifiSyncEnabled == ServiceStatus.ENABLED) {//1
				throw CloudError.WIFI_NOT_AVAILABLE;
			} else {
				throw CloudError.NO_NETWORK_ERROR;
			}
		} else if (UploadSyncManager.isVersionUpdateRequired()) {
			InkLog.w(TAG, "SDK version outdated");
			throw CloudError.VERSION_UPDATE_REQUIRED;
		}
	}

	/**
	 * This method returns the sync status of entire SDK.
	 * @return boolean
	 * i.e <code>true</code> if any sync ( upload / download ) is in progress <br>
	 *      <code>false</code> if there is no sync in progress
	 * 
	 * @throws CloudError on failure
	 */
	public boolean getSyncStatus() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getSyncStatus();
	}

	/**
	 * This method returns last download sync update date. If it is not set, method returns -1
	 * 
	 * @return long , last update date
	 * @throws CloudError on failure
	 */
	public long getLastUpdated() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		long lastUpdated = -1;
		// The shared preference has to be set before the value can be read.
		CloudBasePreference.setSharedPreference(CloudInkSpace.getCloudInkSpaceContext());
		try {
			lastUpdated = CloudBasePreference.getLongPreference("inkpsace-last-update-date");
			// Zero, a negative value, or any exception while reading all map to -1.
			if (lastUpdated <= 0) {
				lastUpdated = -1;
			}
		} catch (Exception ex) {
			lastUpdated = -1;
		}
		return lastUpdated;

	}

	/**
	 * This method returns count of documents cached by this instance. If the cache is empty, documents
	 * are fetched from local DB first.
	 * @return int <br>
	 *             i.e
	 *             <code>value</code> Number of cached documents<br>
	 */
	public int getDocumentCount() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// The count is of cached documents, not of DB rows. While the cache is empty, each call
		// runs a full getDocuments first, which also replaces the cache contents.
		if (mDocumentList == null || mDocumentList.size() == 0) {
			getDocuments(SortOrder.ASCENDING);
		}
		return mDocumentList.size();
	}

	/**
	 * This method sets auto-upload status to given value.
	 * @param value - to enable auto upload ( <code>true</code> / <code>false</code> )
	 * @throws CloudError on failure
	 */
	public void setAutoUploadStatus(boolean value) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setAutoUploadStatus(value);
	}

	/**
	 * This method returns current auto-upload status.
	 * @return boolean
	 * @throws CloudError on failure
	 */
	public boolean isAutoUploadEnabled() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getAutoUploadStatus();
	}

	/**
	 * This method enables or disables download sync.
	 * @param isEnabled - to enable download sync ( <code>true</code> / <code>false</code> )
	 * @throws CloudError on failure
	 */
	public void setDownloadSyncEnabled(boolean isEnabled) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setDownloadSyncStatus(isEnabled);
	}

	/**
	 * This method returns the download sync status.
	 * @return boolean
	 * @throws CloudError on failure
	 */
	public boolean isDownloadSyncEnabled() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getDownloadSyncStatus();
	}

	/**
	 * This method sets the sync interval
	 * @param interval - to set sync interval
	 * @throws CloudError Throws these errors in case of Failure :<br>
	 *                    <li>CloudError.INVALID_SYNC_INTERVAL <br>
	 */
	public void setSyncInterval(int interval) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// Only positive intervals are accepted; zero or negative throws INVALID_SYNC_INTERVAL.
		if (interval > 0) {
			containerManager.setSyncInterval(interval);
		} else {
			throw CloudError.INVALID_SYNC_INTERVAL;
		}

	}

	/**
	 * This method returns sync interval
	 * @return int - sync interval
	 * @throws CloudError on failure
	 */
	public int getSyncInterval() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getSyncInterval();
	}

	/**
	 * This method enables the caching of files
	 * @param enabled - if value is <code>true</code> it turns on cache else turns it off
	 * @throws CloudError on failure
	 */
	public void setCacheEnabled(boolean enabled) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setCacheStatus(enabled);
	}

	/**
	 * This method Returns cache status (enabled or disabled)
	 * @return boolean
	 * i.e <code>true</code> cache is enabled <br>
	 *      <code>false</code> cache is disabled
	 * @throws CloudError on failure
	 */
	public boolean isCacheEnabled() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getCacheStatus();
	}

	/**
	 * This method clears the cache (i.e deletes cached files) of the current user.
	 * @throws CloudError on failure
	 */
	public void clearCache() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		CacheFile.clearCache(UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId());
	}

	/**
	 * This method sets the limit of cache, i.e up to which the cache size will be increased.
	 * @param size - limit to be set 
	 * @throws CloudError Throws these errors in case of Failure :<br>
	 *                    <li>CloudError.INVALID_CACHE_LIMIT<br>
	 */
	public void setCacheLimit(int size) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// Only positive limits are accepted; zero or negative throws INVALID_CACHE_LIMIT.
		if (size > 0) {
			containerManager.setCacheLimit(size);
		} else {
			throw CloudError.INVALID_CACHE_LIMIT;
		}
	}

	/**
	 * This method returns the cache limit
	 * @return cache limit (int)
	 * 
	 * @throws CloudError on failure
	 */
	public int getCacheLimit() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getCacheLimit();
	}

	/**
	 * This method returns the total size of cached files
	 * @return total size of cached files (int)
	 * @throws CloudError on failure
	 */
	public int getTotalStorage() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return CacheFile.getCachedFileSize();
	}

	/**
	 * This method returns the conflict details of document ( if any ) for given document id
	 * @param documentId ( Primary Key of the document in local DB )
	 * @return ConflictedDocument object that contain details of conflicts
	 * @throws CloudError on failure
	 */
	public ConflictedDocument getConflictDetails(int documentId) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getConflictedDetails(documentId);
	}

	/**
	 * This method returns the pending updates
	 * @return <code>Intent</code> that contains the changes information.
	 * @throws CloudError on failure
	 */
	public Intent getPendingUpdates() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getPendingUpdates();
	}

	/**
	 * This method clears the pending updates of SDK for given notification id. 
	 * @param notificationId notification id
	 * @throws CloudError Throws these errors in case of Failure :<br>
	 *                    <li>CloudError.INVALID_NOTIFICATION_ID<br>
	 */
	public void clearPendingUpdates(String notificationId) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// Null, empty and whitespace-only ids are rejected. The trimmed id is what gets passed on.
		if (notificationId == null || notificationId.trim().equals("") || notificationId.trim().length() == 0) {
			throw CloudError.INVALID_NOTIFICATION_ID;
		}
		containerManager.clearPendingUpdates(notificationId.trim());
	}

	/**
	 * This method enables or disables syncing only over WiFi network. 
	 * @param isWiFiOnlyEnabled - to enable the wifi only
	 * @throws CloudError on failure
	 */
	public void setSyncOnlyWithWifi(boolean isWiFiOnlyEnabled) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		containerManager.setWifiSyncStatus(isWiFiOnlyEnabled);
	}

	/**
	 * This method returns wifi only status
	 * 
	 * @return boolean
	 * i.e <code>true</code> sync enabled only with wifi is enabled <br>
	 *      <code>false</code> Sync only with wifi disabled
	 * @throws CloudError on failure
	 */
	public boolean isSyncOnlyWithWifi() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return containerManager.getWifiSyncStatus();
	}

	/**
	 * Called when upload of a document has completed successfully. Updates the cached instance
	 * with the values from local DB.
	 * @param documentId - id of the uploaded document
	 */
	@Override
	public void onUploadSuccess(int documentId) {
		try {
			// Ids of zero or less are ignored. Only documents already cached are refreshed; an
			// uploaded document that is not cached is not added. A CloudError is printed and not
			// rethrown, leaving the cached values as they were.
			if (documentId > 0) {
				if (mDocumentList.containsKey(documentId)) {
					InkSpaceDocument updatedDocument = containerManager.getDocument(documentId);
					InkSpaceDocument document = mDocumentList.get(documentId);
					if (updatedDocument instanceof PageDocument) {
						document.updateDocumentValues(updatedDocument);
					} else if (updatedDocument instanceof CanvasDocument) {
						document.updateDocumentValues(updatedDocument);
					} else {
						document.updateDocumentValues(updatedDocument);
					}
				}
			}
		} catch (CloudError e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called when upload of a document has failed. Updates the cached instance with the values
	 * from local DB.
	 * @param documentId - id of the document
	 */
	@Override
	public void onUploadFailure(int documentId) {
		try {
			// Same handling as onUploadSuccess: ids of zero or less are skipped, only cached
			// documents are refreshed, and errors are printed.
			if (documentId > 0) {
				if (mDocumentList.containsKey(documentId)) {
					InkSpaceDocument updatedDocument = containerManager.getDocument(documentId);
					InkSpaceDocument document = mDocumentList.get(documentId);
					if (updatedDocument instanceof PageDocument) {
						document.updateDocumentValues(updatedDocument);
					} else if (updatedDocument instanceof CanvasDocument) {
						document.updateDocumentValues(updatedDocument);
					} else {
						document.updateDocumentValues(updatedDocument);
					}
				}
			}
		} catch (CloudError e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called when upload of a document has started. Updates the cached instance with the values
	 * from local DB.
	 * @param documentId - id of the document
	 */
	@Override
	public void onUploadStart(int documentId) {
		try {
			// Same handling as onUploadSuccess, run when the upload begins.
			if (documentId > 0) {
				if (mDocumentList.containsKey(documentId)) {
					InkSpaceDocument updatedDocument = containerManager.getDocument(documentId);
					InkSpaceDocument document = mDocumentList.get(documentId);
					if (updatedDocument instanceof PageDocument) {
						document.updateDocumentValues(updatedDocument);
					} else if (updatedDocument instanceof CanvasDocument) {
						document.updateDocumentValues(updatedDocument);
					} else {
						document.updateDocumentValues(updatedDocument);
					}
				}
			}
		} catch (CloudError e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is called when download sync is complete. Added documents are put in cache, deleted
	 * documents are removed from cache, and cached updated / conflicted documents get the values from local DB.
	 */
	@Override
	public void onDownloadSyncCompleted(ArrayList<Integer> addedDocs, ArrayList<Integer> deletedDocs,
			ArrayList<Integer> updatedDocs, ArrayList<Integer> conflictedDocs) {
			InkSpaceDocument document = null;
			InkSpaceDocument updatedDocument = null;
			// Order matters. Adds run first and replace any cached instance for that id, then
			// deletes run. An id in both lists ends up removed.
			if (addedDocs.size() > 0) {
				// Cache the newly added documents
				for (Integer id : addedDocs) {
					try {
						document = containerManager.getDocument(id);
						mDocumentList.put(id, document);
					} catch (CloudError e) {
						e.printStackTrace();
					}
				}
			}
			// Only cached documents have their reference removed. Deleted ids that are not cached
			// are skipped.
			if (deletedDocs.size() > 0) {
				// Remove the deleted documents from cache
				for (Integer id : deletedDocs) {
					if (mDocumentList.containsKey(id)) {
						document = mDocumentList.get(id);
						document.removeReference();
						mDocumentList.remove(id);
					}
				}
			}
			if (updatedDocs.size() > 0 || conflictedDocs.size() > 0) {
				// conflictedDocs is appended to the caller's updatedDocs list, so that list grows.
				// Only ids already cached are refreshed.
				updatedDocs.addAll(conflictedDocs);
				for (int id : updatedDocs) {
					try {
					if (mDocumentList.containsKey(id)) {
						updatedDocument = containerManager.getDocument(id);
						document = mDocumentList.get(id);
						if (updatedDocument instanceof PageDocument) {
							document.updateDocumentValues(updatedDocument);
						} else if (updatedDocument instanceof CanvasDocument) {
							document.updateDocumentValues(updatedDocument);
						} else {
							document.updateDocumentValues(updatedDocument);
						}
					}
					} catch (CloudError e) {
						// A CloudError on one id is only printed, and the remaining ids are still
						// processed.
						e.printStackTrace();
					}
				}

			}
	}

	/**
	 * This method is called after logout is performed. It clears the cached documents and registers
	 * again for the next logout (Logout empties its listeners).
	 */
	@Override
	public void onLogoutComplete() {
		InkLog.i(TAG, "On Logout Completed");
		// After the clear, the next getDocuments or getDocumentCount rebuilds the cache from the
		// local DB.
		if (mDocumentList != null) {
			mDocumentList.clear();
		}
		Logout.setLogoutCompleteListener(this);
	}
	
	/**
	 * This method sorts document list based on created date before returns to user.
	 */
	private ArrayList<InkSpaceDocument> generateSortedList(ArrayList<InkSpaceDocument> documentList){
		// The sort runs on a copy and a new list is returned, so the list passed in keeps its
		// order.
		List<InkSpaceDocument> list = new LinkedList<InkSpaceDocument>(documentList);
		Collections.sort(list, new Comparator<InkSpaceDocument>() {
			@Override
			public int compare(InkSpaceDocument lhs, InkSpaceDocument rhs) {
				int returnValue = 0;
				try {
					// A created date of -1 sorts after every dated document, and two undated ones
					// are ordered by id. For example, dates 300, -1 (id 7), 100, -1 (id 5) sort as
					// 100, 300, id 5, id 7.
					if (lhs.getCreatedDate() == -1 && rhs.getCreatedDate() == -1) { //compare with document id
						returnValue = Double.compare(lhs.getId(),rhs.getId());
					} else if (lhs.getCreatedDate() == -1) { //Check if created time is -1
						returnValue = 1;
					}else if (rhs.getCreatedDate() == -1) { //Check if created time is -1
						returnValue = -1;
					}else { //if no conditions are met
						// Dated documents come in ascending created date, oldest first.
						returnValue = Double.compare(lhs.getCreatedDate(),rhs.getCreatedDate());
					}
					
				} catch (CloudError e) {
				}
				// If getCreatedDate throws, the pair compares as equal, and Collections.sort,
				// being stable, keeps their input order.
				return returnValue;
			}
		});
		return new ArrayList<>(list);
	}

	/**
	 * Class contains ENUM to set the sort order of documents. It is used with getDocuments() apis
	 * 
	 */
	public enum SortOrder {
		/**
		 * This order is only passed to the DB query. getDocuments and getDocumentList re-sort
		 * their results by created date.
		 */
		ASCENDING,
		DESCENDING
	}

	/**
	 * Sync status of a document
	 * 
	 */
	public enum SyncStatus {
		NOT_SYNCED, SYNCING, SYNCED, ERROR;
	}

	/**
	 * Edit status of a document
	 *  
	 */
	public static class EditStatus {
		public static final short EDITED = 1;
		public static final short UPLOADED = 0;
	}

	/**
	 * Delete status of a document
	 *  
	 */
	public static class DeleteStatus {
		public static final short DELETED = 1;
		public static final short NOT_DELETED = 0;
	}

	/**
	 * Conflict status of a document
	 *  
	 */
	public static class ConflictStatus {
		public static final short CONFLICTED = 1;
		public static final short NOT_CONFLICTED = 0;
	}

	/**
	 * Flag telling how a conflict is resolved
	 *  
	 */
	public static class ResolveConflictFlag {
		public static final short NOT_SET = 0;
		public static final short KEEP_LOCAL = 1;
		public static final short SAVE_AS_NEW = 2;
	}

	/**
	 * Type of a document
	 *  
	 */
	public static class DocumentType {
		public static final short PAGE_DOCUMENT = 0;
		public static final short CANVAS_DOCUMENT = 1;
		public static final short GENERIC_DOCUMENT = 2;
	}
	
	/**
	 * Service status values
	 *  
	 */
	public static class ServiceStatus{
		public static final short DISABLED = 0;
		/**
		 * ENABLED is compared as a number in sync and, in NetworkStateChangedReceiver, as the
		 * string "1".
		 */
		public static final short ENABLED = 1;
	}

}
