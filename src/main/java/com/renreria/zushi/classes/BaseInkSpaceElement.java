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
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This is base class for {@link BaseInkElement}, {@link BaseImageElement}, {@link BaseTextElement}
 * and {@link BaseGenericElement}. This class holds all basic details of a element. Also provides
 * access to the original content data of the element.
 */
/** @hide */
public abstract class BaseInkSpaceElement implements Parcelable {

    /**
     * This enum values specifies the element's respective content type. 
     */
    public enum CONTENT_TYPE {
        /** Specifies the content originally represents the ink information. */
        INK_CONTENT,
        /** Specifies the content originally represents the image information. */
        IMAGE_CONTENT,
        /** Specifies the content originally represents the text information. */
        TEXT_CONTENT,
        /** Specifies the content originally represents some other forms of data. */
        GENERIC_CONTENT
    }

    /**
     * This enum represents the entity type of the parent .
     */
    public enum PARENT_TYPE {
        /** Specifies the parent type as page, this element is associated with a document page. */
        PAGE_DOCUMENT,
        /** Specifies the parent type as document, this element is associated with a canvas document. */
        CANVAS_DOCUMENT
    }

    // Element entity fields
    private int id;
    private int pageId;
    private int documentId;
    private int parentId;
    private int parentType;
    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private boolean isDeleted;

    /**
     * parentType is stored as the PARENT_TYPE ordinal. Reordering that enum changes the meaning of
     * stored and parcelled values. The parentId field is not set here; getParentId derives the
     * parent from parentType.
     */
    public BaseInkSpaceElement(ElementEntity elementEntity) {
        id = elementEntity.getLocalId();
        documentId = elementEntity.getDocumentId();
        pageId = elementEntity.getPageId();
        parentType = elementEntity.getParentType().ordinal();
        version = elementEntity.getVersion();
        createDate = elementEntity.getCreatedDate();
        lastModifiedDate = elementEntity.getLastModifiedDate();
        lastSyncDate = elementEntity.getLastSyncDate();
        isDeleted = (elementEntity.getDeleteStatus() == 1) ? true : false;
    }

    /**
     * This method retrieves element data from local storage if present, otherwise it will try to retrieve from online.
     * @param zushiHandler {@link CloudResponseHandler} instance which receives the response. 
     * @throws CloudError
     */
    public void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        // getData reads the element data on a worker thread and returns at once. The handler is
        // called on that thread with either onSuccess or onFailure.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Initialise database and read data.
                    InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    ElementEntity elementEntity = elementDao.getBaseElement(getId(), dbHelper);

                    // Check if element data is present locally.
                    if (elementEntity.getDataPath() != null && elementEntity.getDataPath().length() > 0) {
                        // Read content data from local storage.
                        byte[] documentData = elementDao.fetchData(elementEntity.getDataPath(), false);
                        // The local file is used only if it is non-empty. Otherwise the server is
                        // tried.
                        if (documentData != null && documentData.length > 0) {
                            // Handle success.
                            zushiHandler.onSuccess(documentData);
                            return;
                        }
                    }

                    // Read data from server instead of local storage
                    if (elementEntity.getServerId() != -1) {
                        AsyncResult asyncResult = RequestManager.getElement(elementEntity.getServerId(), (int) elementEntity.getVersion());
                        // A server id of -1 never reaches this block and ends in DATA_IS_NULL.
                        // Only HTTP 200 is parsed, and the content URL comes from the "result"
                        // object.
                        if (asyncResult.getResponseCode() == 200) {
                            ParseUploadSyncResponse.ElementEntitySync elementEntitySync = new ParseUploadSyncResponse.ElementEntitySync(new JSONObject(
                                    asyncResult.getData()).optJSONObject("result"));
                            String contentUrl = elementEntitySync.contentUrl;
                            byte[] documentData = RequestManager.getData(contentUrl);

                            // Handle success.
                            if (documentData != null && documentData.length > 0) {
                                zushiHandler.onSuccess(documentData);
                                return;
                            }
                        } else {
                            CloudError cloudError = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                            // check for 4110 error to return version outdated error.
                            cloudError = (cloudError.getErrorCode() == 4110) ? CloudError.VERSION_OUTDATED : cloudError;
                            // The error is thrown so the CloudError catch below delivers it
                            // through onFailure.
                            throw cloudError;
                        }
                    }

                    // Handle error.
                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                } catch (CloudError cloudError) {
                    InkLog.printStackTrace(cloudError);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(cloudError);
                    }
                } catch (Exception exp) {
                    // Any other exception, such as malformed JSON, becomes INTERNAL_ERROR.
                    InkLog.printStackTrace(exp);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-BEGetData");
        thread.start();
    }

    /**
     * This method returns local id of the element entity.
     * @return element id.
     * @category Getters
     */
    public int getId() {
        return id;
    }

    /**
     * This method returns the parent id of this element entity.
     * @return parent id.
     * @category Getters
     */
    public int getParentId() {
        // The parent is derived from parentType, not from the parentId field. For example, with
        // pageId 7 and documentId 3, PAGE_DOCUMENT gives 7 and CANVAS_DOCUMENT gives 3.
        int parentId = -1;
        // An ordinal outside 0 to 1 throws ArrayIndexOutOfBoundsException here instead of
        // returning -1.
        switch (PARENT_TYPE.values()[parentType]) {
            case PAGE_DOCUMENT:
                parentId = pageId;
                break;
            case CANVAS_DOCUMENT:
                parentId = documentId;
                break;
        }
        return parentId;
    }

    /**
     * This method returns the {@link PARENT_TYPE} of this element.
     * @return parent type.
     * @category Getters
     */
    public PARENT_TYPE getParentType() {
        // Same ordinal lookup as getParentId, so an out-of-range value throws here as well.
        return PARENT_TYPE.values()[parentType];
    }

    /**
     * This method returns the version of this element.
     * @return element version.
     * @category Getters
     */
    public int getVersion() {
        return version;
    }

    /**
     * This method returns created date of this element.
     * @return created date.
     * @category Getters
     */
    public long getCreateDate() {
        return createDate;
    }

    /**
     * This method returns last modified date of this element.
     * @return modified date.
     * @category Getters
     */
    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * This method returns the element last sync time.
     * @return last sync time.
     * @category Getters
     */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * This method returns the status whether this element is deleted by user.
     * @return <b>true</b> is deleted, otherwise <b>false</b>.
     * @category Getters
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * This method returns meta-data value of given key.
     * @param key specifies meta-data key.
     * @return meta-data value.
     * @throws CloudError
     */
    public String getMetadata(String key) throws CloudError {
        try {
            // Get element DAO instance.
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            // Retrieve meta-data from local storage.
            MetaDataEntity metaDataEntity = elementDao.getBaseMetadata(getId(), key);
            // Returns null when the key has no stored metadata.
            return (metaDataEntity != null) ? metaDataEntity.getValue() : null;
        } catch (Exception exp) {
            InkLog.printStackTrace(exp);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * This method returns list of meta-data available for this element.
     * @return list of meta-data.
     * @throws CloudError
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        try {
            // Get element DAO instance.
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            // Retrieve meta-data list from local storage.
            ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>(elementDao.getMetaDataListBase(getId()));
            // Any storage failure while listing is reported as INTERNAL_ERROR.
            return MetaDataEntity.convertAsMap(metaDataEntityList);
        } catch (Exception exp) {
            InkLog.printStackTrace(exp);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * isDeleted is written as 1 or 0. This order must match the Parcel constructor, and the
     * element subclasses add nothing after it.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(pageId);
        out.writeInt(documentId);
        out.writeInt(parentId);
        out.writeInt(parentType);
        out.writeInt(version);
        out.writeLong(createDate);
        out.writeLong(lastModifiedDate);
        out.writeLong(lastSyncDate);
        out.writeInt((isDeleted) ? 1 : 0);
    }

    /**
     * Reads in the same order writeToParcel writes. A change on one side alone shifts every later
     * field.
     */
    public BaseInkSpaceElement(Parcel in) {
        id = in.readInt();
        pageId = in.readInt();
        documentId = in.readInt();
        parentId = in.readInt();
        parentType = in.readInt();
        version = in.readInt();
        createDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
        isDeleted = (in.readInt() == 1) ? true : false;
    }
}
