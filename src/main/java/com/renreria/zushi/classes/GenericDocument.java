package com.renreria.zushi.classes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Class which represents generic document.
 * <p>
 * Generic document contains raw data as bytearray.
 * 
 *
 */
public class GenericDocument extends InkSpaceDocument {
	private static final String TAG = "InkSpace - GenericDocument";
	
	private double size;	//< size of document (in bytes) on server storage
	
	/**
	 * Simple generic document constructor
	 * @param documentEntity
	 */
	public GenericDocument(DocumentEntity documentEntity) {
		super(documentEntity);
		this.size = documentEntity.getFileSize();
	}
	
	/**
	 * Document size on server storage.
	 * @return double representation of document size in bytes.
	 * @throws CloudError -&gt; See {@link com.renreria.zushi.api.CloudError}
	 */
	public double getSize() throws CloudError {
		// Throws when the service is disabled, even though the value is held locally.
		Utilities.throwErrorOnServiceDisabled(true);
		return this.size;
	}
	
	/**
	 * Sets the document size.
	 * @param size double representation of document size in bytes
	 * @throws CloudError -&gt; See {@link com.renreria.zushi.api.CloudError}
	 */
	public void setSize(double size) throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		// Refuses the change while this document has pending updates.
		Utilities.throwErrorOnPendingUpdates(getId());

		// Only this object's field changes; nothing is stored here.
		this.size = size;
	}
		
	/**
	 * Setting raw document data.
	 * @param data bytearray format.
	 */
	public void setContentData(final byte[] data, final CloudResponseHandler<Integer> zushiHandler) {
		// Work runs on a new thread, so this method returns at once and the handler is called from
		// that thread, not the caller's.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Make sure that only one thread can access upload method.
				synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
					try {
						Utilities.throwErrorOnServiceDisabled(true);
						Utilities.throwErrorOnPendingUpdates(getId());
						
						Context context = CloudInkSpace.getCloudInkSpaceContext();
						DocumentDao documentDao = DocumentDao.getInstance(context);
						
						String filePath = documentDao.saveData(data, getId());
						
						if (filePath != null && filePath.length() > 0) {
							if (zushiHandler != null) {
								// Success is reported once the data is stored locally, before any
								// auto sync starts.
								zushiHandler.onSuccess(HttpURLConnection.HTTP_OK);
							}
							
							try {
								UserDao userDao = UserDao.getInstance(context);
								int mode = userDao.getAutoUploadStatus();
								if (mode == 1) {		// Auto Sync is enabled.
									UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(context);
									// The sync is started while the global edit lock is still held.
									uploadSyncManager.syncDocument(getId());			
								}
							} catch (Exception e) {
								// onSuccess was already sent; a failing auto sync must not add onFailure.
								InkLog.printStackTrace(e);
							}
						} else {
							InkLog.w(TAG, "Failed to save content data @ document#" + getId());
							if (zushiHandler != null) {
								zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
							}
						}
						
					} catch (CloudError cloudError) {
						InkLog.printStackTrace(cloudError);
						if (zushiHandler != null) {
							zushiHandler.onFailure(cloudError);
						}
					} catch (Exception e) {
						InkLog.printStackTrace(e);
						if (zushiHandler != null) {
							zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
						}
					}
				}
			}
		}, "Cloud-GDSetContentData");
		t.start();
	}
	
	/**
	 * Retrieving raw document data.
	 * @param zushiHandler receives the document data as bytearray.
	 * @throws CloudError -&gt; See {@link com.renreria.zushi.api.CloudError}
	 */
	public void getContentData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		// Runs on a new thread; results and errors reach the handler from that thread.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Utilities.throwErrorOnServiceDisabled(true);

					Context context = CloudInkSpace.getCloudInkSpaceContext();
					
					DocumentDao documentDao = DocumentDao.getInstance(context);
					DocumentEntity documentEntity = documentDao.getDocument(getId());
					String localPath = documentDao.getContentPath(documentEntity.getLocalId());
					
					/*
					 * Step 1: Try to get document-data from local path.
					 */
					if (localPath != null && localPath.length() > 0) {
						// The local fetch may retry only when no sync is in progress and the
						// file-updated status is 0.
						boolean retry = (documentDao.getDocumentSyncStatus(getId()) != InkSpaceFileManager.SyncStatus.SYNCING) &&
								(documentEntity.getFileUpdatedStatus() == 0);
						
						byte[] content = documentDao.fetchData(localPath, retry);
						// Missing or empty local content falls through to the server.
						if (content != null && content.length > 0) {
							zushiHandler.onSuccess(content);					
							return;
						}
					}

					/*
					 * Step 2: Try to get content-data from cloud service.
					 */
					if (documentEntity.getServerId() != -1) {
						// Resolve-conflict status 2 requests by server id alone; any other value
						// also passes the local version.
						final AsyncResult asyncTask = (documentEntity.getResolveConflict() == 2)?
								RequestManager.getDocument(documentEntity.getServerId()) : 
								RequestManager.getDocument(documentEntity.getServerId(), documentEntity.getVersion());
								
						if (asyncTask.getResponseCode() == HttpURLConnection.HTTP_OK) {
							JSONObject jsonObject = new JSONObject(asyncTask.getData());
							JSONObject resultObject = jsonObject.optJSONObject("result");
							
							ParseUploadSyncResponse.DocumentEntitySync documentResultEntity = new ParseUploadSyncResponse.DocumentEntitySync(resultObject);
							String url = documentResultEntity.contentUrl;	// DocumentUrl
							
							// The document response carries only a content URL; the bytes come
							// from this second request.
							byte[] docData = RequestManager.getData(url);
							if (docData != null && docData.length > 0) {
								zushiHandler.onSuccess(docData);					
								return;
							}
						} 
						else {
							CloudError cloudError =  Utilities.generateCloudError(asyncTask.getResponseCode(), asyncTask.getData());
							// Server error code 4110 reaches the handler as VERSION_OUTDATED;
							// other errors pass through unchanged.
							if (cloudError.getErrorCode() == 4110)
								cloudError = CloudError.VERSION_OUTDATED;
							
							throw cloudError;
						}
					}

					// Reached when neither source yields data, including an empty download.
					zushiHandler.onFailure(CloudError.DATA_IS_NULL);	
				} catch (CloudError cloudError) {
					InkLog.printStackTrace(cloudError);
					if (zushiHandler != null) {
						zushiHandler.onFailure(cloudError);
					}
				} catch (Exception e) {
					InkLog.printStackTrace(e);
					if (zushiHandler != null) {
						zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
					}
				}
			}
		}, "Cloud-GDGetContentData");
		t.start();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Size follows the superclass fields and is read back in the same position.
		dest.writeDouble(this.size);
	}

	private GenericDocument(Parcel in) {
		super(in);
		this.size = in.readDouble();
	}
	
	public static final Parcelable.Creator<GenericDocument> CREATOR = new Parcelable.Creator<GenericDocument>() {
		@Override
		public GenericDocument createFromParcel(Parcel source) {
			return new GenericDocument(source);
		}

		@Override
		public GenericDocument[] newArray(int size) {
			return new GenericDocument[size];
		}
	};
}
