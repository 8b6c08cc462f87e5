/*
 * Wraps the server-side copy of a conflicted element as a Parcelable that can be handed across
 * Android components. The constructor copies IDs, version and dates from an ElementEntity and
 * turns its content type into a numeric code. Every accessor first calls
 * Utilities.throwErrorOnServiceDisabled, so any read can fail with CloudError. Metadata is read
 * from ElementDao when requested. Content bytes are fetched on a background thread and delivered
 * through a CloudResponseHandler; the four type-specific getters allow this only for the matching
 * element type.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ServerElement implements Parcelable {
	/**
	 * elementType holds 1 for ink, 2 for image, 3 for text and 4 for generic content, and 0 when
	 * the entity's type matches none of these.
	 */
	private int elementId, elementType, version;
	private long createDate, lastModifiedDate, lastSyncDate;
	/**
	 * metaData and contentData are filled only by getMetaDataList and getData; writeToParcel does
	 * not write them, so an unparcelled copy starts with both null.
	 */
	private HashMap<String, String> metaData;
	private byte[] contentData;

	public ServerElement(ElementEntity elementEntity) {
		this.elementId = elementEntity.getLocalId();
		switch (elementEntity.getContentType()) {
			case INK_CONTENT:
				elementType = 1;
				break;
			case IMAGE_CONTENT:
				elementType = 2;
				break;
			case TEXT_CONTENT:
				elementType = 3;
				break;
			case GENERIC_CONTENT:
				elementType = 4;
				break;
			// An unmatched type leaves elementType at 0, so 0 - 1 = -1 never equals an enum
			// ordinal and all four get*Element methods throw UNSUPPORTED_METHOD.
			default:
				break;
		}
		this.version = elementEntity.getVersion();
		this.createDate = elementEntity.getCreatedDate();
		this.lastModifiedDate = elementEntity.getLastModifiedDate();
		this.lastSyncDate = elementEntity.getLastSyncDate();
	}

	/**
	 * Every getter runs the service-enabled check before returning its field, so a disabled
	 * service surfaces as a thrown CloudError, not a stale value.
	 */
	public int getElementId() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return elementId;
	}

	/** Content-type of the element. */
	public int getElementType() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return elementType;
	}

	/** Version of data as a sequence number */
	public int getVersion() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return version;
	}

	/** Date and time when element was created.*/
	public long getCreateDate() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		return createDate;
	}

	/** Date and time when the last modification of element was done on client side.*/
	public long getLastModifiedDate() throws CloudError{
		Utilities.throwErrorOnServiceDisabled(true);
		return lastModifiedDate;
	}

	/** Date and time when element was last time in sync with server.*/
	public long getLastSyncDate() throws CloudError{
		Utilities.throwErrorOnServiceDisabled(true);
		return lastSyncDate;
	}
	
	/** Returns the list of metadata associated with the element. */
	public HashMap<String, String> getMetaDataList() throws CloudError {
		Utilities.throwErrorOnServiceDisabled(true);
		try {
			ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
			// Metadata is read from the conflicted copy of the element and converted into a
			// key/value map, which is also kept in metaData.
			ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>(elementDao.getMetaDataListConflicted(elementId));
			metaData = new HashMap<String, String>();
			metaData = MetaDataEntity.convertAsMap(metaDataEntityList);
			return metaData;
		} catch (Exception e) {
			InkLog.printStackTrace(e);
			// A CloudError is rethrown as is; any other failure, such as a DAO or conversion
			// error, is reported as INTERNAL_ERROR.
			if (e instanceof CloudError)
				throw (CloudError)e;
			else
				throw CloudError.INTERNAL_ERROR;
		}
	}

	/**
	 * Fetches the content asynchronously: locally stored bytes first, then the element's content
	 * URL from the server; the result or the error goes only to zushiHandler, from the worker
	 * thread.
	 */
	private void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		try {
			Utilities.throwErrorOnServiceDisabled(true);
		} catch (CloudError error) {
			if (zushiHandler != null) zushiHandler.onFailure(error);
		}
		// The work runs on its own thread named "Cloud-SEGetData", so the handler's callbacks do
		// not run on the caller's thread.
		Thread getDataThread = new Thread(new Runnable() {

			public void run() {
				try {
					ElementDao dao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
					ElementEntity elementEntity = dao.getConflictedElementOnly(elementId);
					// Prefer locally cached content before downloading from the server
					if ((elementEntity.getDataPath() != null) && (elementEntity.getDataPath().length() > 0)) {
						contentData = dao.fetchData(elementEntity.getDataPath(), false);
						if ((contentData != null) && (contentData.length > 0)) {
							zushiHandler.onSuccess(contentData);
							return;
						}
					}

					// A server ID of -1 means there is no server copy, so the download is skipped
					// and the method falls through to DATA_IS_NULL.
					if (elementEntity.getServerId() != -1) {
						AsyncResult result = RequestManager.getElement(elementEntity.getServerId(), elementEntity.getVersion());
						if (result.getResponseCode() == 200) {
							JSONObject jsonObject = new JSONObject(result.getData());
							// The element response wraps its fields in a "result" object; its
							// contentUrl is the address the raw bytes are then downloaded from.
							ParseUploadSyncResponse.ElementEntitySync sync = new ParseUploadSyncResponse.ElementEntitySync(jsonObject.optJSONObject("result"));
							String url = sync.contentUrl;
							contentData = RequestManager.getData(url);
							if ((contentData != null) && (contentData.length > 0)) {
								zushiHandler.onSuccess(contentData);
								return;
							}
						} else {
							CloudError error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
							// Server error code 4110 is reported to the handler as
							// VERSION_OUTDATED; any other code keeps the error that
							// generateCloudError built.
							if (error.getErrorCode() == 4110) {
								error = CloudError.VERSION_OUTDATED;
							}
							throw error;
						}
					}

					// Reached when neither the local file nor the download produced any bytes.
					zushiHandler.onFailure(CloudError.DATA_IS_NULL);
				} catch (CloudError ce) {
					InkLog.printStackTrace(ce);
					if (zushiHandler != null) zushiHandler.onFailure(ce);
				} catch (Exception e) {
					InkLog.printStackTrace(e);
					if (zushiHandler != null) zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
				}
			}
		}, "Cloud-SEGetData");
		getDataThread.start();
	}
	
	/**
	 * Returns the serialized InkElement content.
	 * @param zushiHandler handler to receive the serialized ink element.
	 */
	public void getInkElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		// The stored code is shifted down by one and compared with the enum ordinal, e.g. an ink
		// element stores 1 and is tested as 0 against INK_CONTENT.ordinal().
		if (getElementType() - 1 == InkSpaceElement.CONTENT_TYPE.INK_CONTENT.ordinal()) {
			getData(zushiHandler);
		} else {
			throw CloudError.UNSUPPORTED_METHOD;
		}
	}
	
	/**
	 * Returns the serialized ImageElement content.
	 * @param zushiHandler handler to receive the serialized image element.
	 */
	public void getImageElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		if (getElementType() - 1 == InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT.ordinal()) {
			getData(zushiHandler);
		} else {
			throw CloudError.UNSUPPORTED_METHOD;
		}
	}
	
	/**
	 * Returns the serialized TextElement content.
	 * @param zushiHandler handler to receive the serialized TextElement.
	 */
	public void getTextElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		if (getElementType() - 1 == InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT.ordinal()) {
			getData(zushiHandler);
		} else {
			throw CloudError.UNSUPPORTED_METHOD;
		}
	}
	
	/**
	 * Returns the serialized GenericElement content.
	 * @param zushiHandler handler to receive the serialized GenericElement.
	 */
	public void getGenericElement(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
		if (getElementType() - 1 == InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT.ordinal()) {
			getData(zushiHandler);
		} else {
			throw CloudError.UNSUPPORTED_METHOD;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes six fields in a fixed order that the Parcel constructor below must read in the same
	 * order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(elementId);
		dest.writeInt(elementType);
		dest.writeInt(version);
		dest.writeLong(createDate);
		dest.writeLong(lastModifiedDate);
		dest.writeLong(lastSyncDate);
	}
	
	public static final Parcelable.Creator<ServerElement> CREATOR = new Parcelable.Creator<ServerElement>() {
		@Override
		public ServerElement createFromParcel(Parcel source) {
			return new ServerElement(source);
		}

		@Override
		public ServerElement[] newArray(int size) {
			return new ServerElement[size];
		}
		
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; changing either side alone
	 * scrambles the values.
	 */
	private ServerElement(Parcel in) {
		elementId = in.readInt();
		elementType = in.readInt();
		version = in.readInt();
		createDate = in.readLong();
		lastModifiedDate = in.readLong();
		lastSyncDate = in.readLong();
	}
}
