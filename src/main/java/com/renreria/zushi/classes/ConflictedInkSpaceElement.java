/*
 * Holds the shared state of an element in a sync conflict and serves its content bytes and
 * metadata. State is copied from an ElementEntity or read from a Parcel in a fixed field order
 * that subclasses extend. getData loads the bytes on a worker thread, preferring local storage and
 * then the server, and reports only through the handler. The metadata methods query ElementDao for
 * conflicted rows keyed by this element's local id. The parent is stored as a PARENT_TYPE ordinal
 * and resolved to a page id or a document id on request.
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

public abstract class ConflictedInkSpaceElement implements Parcelable {

    private int id;
    private int pageId;
    private int documentId;
    /**
     * Carried through the parcel only; getParentId derives its answer from parentType and does not
     * read this field.
     */
    private int parentId;
    /**
     * Ordinal of PARENT_TYPE. It must stay a valid index into values(), or the getters throw
     * ArrayIndexOutOfBoundsException.
     */
    private int parentType;
    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private boolean isDeleted;

    public ConflictedInkSpaceElement(ElementEntity conflictedInkSpaceElement) {
        this.id = conflictedInkSpaceElement.getLocalId();
        this.documentId = conflictedInkSpaceElement.getDocumentId();
        this.pageId = conflictedInkSpaceElement.getPageId();
        // Stores the enum's ordinal; getParentType converts it back with values().
        this.parentType = conflictedInkSpaceElement.getParentType().ordinal();
        this.version = conflictedInkSpaceElement.getVersion();
        this.createDate = conflictedInkSpaceElement.getCreatedDate();
        this.lastModifiedDate = conflictedInkSpaceElement.getLastModifiedDate();
        this.lastSyncDate = conflictedInkSpaceElement.getLastSyncDate();
        this.isDeleted = conflictedInkSpaceElement.getDeleteStatus() == 1;
    }

    /**
     * Returns at once and reports on the worker thread. Local bytes win; otherwise, when the
     * element's server id is not -1, the server copy for this version is downloaded. Example: an
     * empty data path and a server id of -1 give onFailure(DATA_IS_NULL).
     */
    public void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    ElementEntity conflictedInkSpaceElement = elementDao.getConflictedElement(getId());
                    if (conflictedInkSpaceElement.getDataPath() != null && conflictedInkSpaceElement.getDataPath().length() > 0) {
                        byte[] data = elementDao.fetchData(conflictedInkSpaceElement.getDataPath(), false);
                        if (data != null && data.length > 0) {
                            zushiHandler.onSuccess(data);
                            return;
                        }
                    }
                    if (conflictedInkSpaceElement.getServerId() != -1) {
                        AsyncResult asyncResult = RequestManager.getElement(conflictedInkSpaceElement.getServerId(), conflictedInkSpaceElement.getVersion());
                        if (asyncResult.getResponseCode() == 200) {
                            // The "result" object of the JSON body supplies the content URL. An
                            // empty download falls through to DATA_IS_NULL.
                            ParseUploadSyncResponse.ElementEntitySync elementResultEntity = new ParseUploadSyncResponse.ElementEntitySync(new JSONObject(asyncResult.getData()).optJSONObject("result"));
                            String filePath = elementResultEntity.contentUrl;
                            byte[] documentData = RequestManager.getData(filePath);
                            if (documentData != null && documentData.length > 0) {
                                zushiHandler.onSuccess(documentData);
                                return;
                            }
                        } else {
                            // The error is thrown so that the CloudError catch below delivers it
                            // to onFailure; 4110 is swapped for VERSION_OUTDATED before that.
                            CloudError error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                            if (error.getErrorCode() == 4110) { // server reports an outdated version
                                error = CloudError.VERSION_OUTDATED;
                            }
                            throw error;
                        }
                    }

                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);
                } catch (CloudError e) {
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(e);
                    }
                } catch (Exception e) {
                    // Anything else, such as malformed JSON, becomes INTERNAL_ERROR.
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-CEGetData").start();
    }

    public int getId() {
        return id;
    }

    /**
     * Example: a PAGE_DOCUMENT parent returns pageId and a CANVAS_DOCUMENT parent returns
     * documentId. Both constants are handled, so the trailing -1 is reached only if constants are
     * added without a matching case.
     */
    public int getParentId() {
        switch (PARENT_TYPE.values()[parentType]) {
            case PAGE_DOCUMENT:
                return pageId;
            case CANVAS_DOCUMENT:
                return documentId;
        }
        return -1;
    }

    public PARENT_TYPE getParentType() {
        return PARENT_TYPE.values()[parentType];
    }

    public int getVersion() {
        return version;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public long getLastSyncDate() {
        return lastSyncDate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Kinds of element content, named like the cases the canvas document switches on to choose an
     * element subclass.
     */
    public enum CONTENT_TYPE {
        INK_CONTENT,
        IMAGE_CONTENT,
        TEXT_CONTENT,
        GENERIC_CONTENT
    }

    /**
     * Get metadata by key for this element.
     *
     * @param key associated with metadata.
     * @return the metadata value.
     */
    public String getMetadata(String key) throws CloudError {
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Returns null when no metadata row exists for the key; DAO failures become
            // INTERNAL_ERROR.
            MetaDataEntity metaDataEntity = elementDao.getConflictedMetadata(getId(), key);
            return metaDataEntity != null ? metaDataEntity.getValue() : null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get all metadata.
     *
     * @return map of all metadata.
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Copies the conflicted rows into a new list and converts them to a key-to-value map.
            ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<MetaDataEntity>(elementDao.getMetaDataListConflicted(getId()));
            return MetaDataEntity.convertAsMap(metaDataEntityList);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Order matters: parentType stores ordinals, so reordering these constants changes which
     * parent an existing value or parcel refers to.
     */
    public enum PARENT_TYPE {
        PAGE_DOCUMENT,
        CANVAS_DOCUMENT
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format and must match the reading constructor below.
        dest.writeInt(id);
        dest.writeInt(pageId);
        dest.writeInt(documentId);
        dest.writeInt(parentId);
        dest.writeInt(parentType);
        dest.writeInt(version);
        dest.writeLong(createDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);
        dest.writeInt(isDeleted ? 1 : 0);
    }

    public ConflictedInkSpaceElement(Parcel in) {
        id = in.readInt();
        pageId = in.readInt();
        documentId = in.readInt();
        parentId = in.readInt();
        parentType = in.readInt();
        version = in.readInt();
        createDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
        // Decodes the 1-or-0 delete flag written above.
        isDeleted = in.readInt() == 1;
    }
}
