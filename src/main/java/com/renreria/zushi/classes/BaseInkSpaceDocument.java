package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is base class for {@link BaseCanvasDocument} and {@link BaseGenericDocument}. This class
 * holds all basic details of a document.
 */
/** @hide */
public abstract class BaseInkSpaceDocument implements Parcelable {
    // Base-document entity fields
    private int id;
    private String name;
    private int version;
    private long createdDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private boolean deleteStatus;
    private int pageId;

    /**
     * The id is the entity's local id, not its server id. For deleteStatus, only the stored value
     * 1 counts as deleted.
     */
    public BaseInkSpaceDocument(DocumentEntity documentEntity) {
        // Base-document entity fields
        id = documentEntity.getLocalId();
        name = documentEntity.getDocumentName();
        version = documentEntity.getVersion();
        createdDate = documentEntity.getCreatedDate();
        lastModifiedDate = documentEntity.getModifiedDate();
        lastSyncDate = documentEntity.getLastSyncDate();
        deleteStatus = (documentEntity.getDeleteStatus() == 1) ? true : false;
        pageId = documentEntity.getPageId();
    }

    /**
     * This method returns document id.
     * @return document id.
     * @category Getters
     */
    public int getId() {
        return id;
    }

    /**
     * This method returns document name given by user.
     * @return document name.
     * @category Getters
     */
    public String getName() {
        return name;
    }

    /**
     * This method returns the document version.
     * @return document version.
     * @category Getters
     */
    public int getVersion() {
        return version;
    }

    /**
     * This method returns document created date.
     * @return created date.
     * @category Getters
     */
    public long getCreatedDate() {
        return createdDate;
    }

    /**
     * This method returns document last modified date.
     * @return modified date
     * @category Getters
     */
    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * This method returns the document last sync time.
     * @return last sync time.
     * @category Getters
     */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * This method returns the status whether the document is deleted by user.
     * @return <b>true</b> is deleted, otherwise <b>false</b>.
     * @category Getters
     */
    public boolean isDeleted() {
        return deleteStatus;
    }

    /**
     * This method returns meta-data value of given key.
     * @param key specifies meta-data key.
     * @return meta-data value.
     * @throws CloudError
     */
    public String getMetaData(String key) throws CloudError {
        try {
            // Get document DAO instance.
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            // Retrieve meta-data from local storage.
            MetaDataEntity metaDataEntity = documentDao.getBaseMetaData(getId(), key);
            // Returns null when the key has no stored metadata. A missing key is not an error.
            return (metaDataEntity != null) ? metaDataEntity.getValue() : null;
        } catch (Exception exp) {
            InkLog.printStackTrace(exp);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * This method returns list of meta-data available for a document.
     * @return list of meta-data.
     * @throws CloudError
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        try {
            // Get document DAO instance.
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            // Retrieve meta-data list from local storage.
            ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>(documentDao.getMetaDataListBase(getId()));
            // The DAO result is copied into a new list before it is converted to a map. Any
            // storage failure surfaces as INTERNAL_ERROR.
            return MetaDataEntity.convertAsMap(metaDataEntityList);
        } catch (Exception exp) {
            InkLog.printStackTrace(exp);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * This method returns id of the associated page, if present.
     * @return page id.
     */
    protected int getPageId() {
        // BaseCanvasDocument uses this, together with the document id, to select its elements.
        return pageId;
    }

    /**
     * Booleans are written as 1 or 0. Subclasses call this first and then append their own fields,
     * so this order is the prefix of every subclass parcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(version);
        out.writeLong(createdDate);
        out.writeLong(lastModifiedDate);
        out.writeLong(lastSyncDate);
        out.writeInt((deleteStatus) ? 1 : 0);
        out.writeInt(pageId);
    }

    /**
     * This is public so that subclass Parcel constructors can call it first. It must read in the
     * same order writeToParcel writes.
     */
    public BaseInkSpaceDocument(Parcel in) {
        id = in.readInt();
        name = in.readString();
        version = in.readInt();
        createdDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
        deleteStatus = (in.readInt() == 1) ? true : false;
        pageId = in.readInt();
    }
}
