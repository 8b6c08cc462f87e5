/*
 * Holds one stored content element of a document: its local ids, parent link, version, dates and
 * sync flags, plus content and key-value metadata operations backed by ElementDao, the local file
 * cache and the cloud request layer. Instances come either from a database ElementEntity or from a
 * Parcel, and the Parcel constructor and writeToParcel must handle fields in the same order.
 * Content reads and writes run on their own worker threads and report through CloudResponseHandler
 * callbacks, while the metadata calls run on the caller's thread and throw CloudError. Edits
 * refuse documents with pending updates, serialize on UploadSyncManager.GLOBAL_EDIT_LOCK, and
 * start a document sync when the user's auto-upload status is 1. Every getter first checks that
 * the service is enabled.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.ParseUploadSyncResponse;
import com.renreria.zushi.helpers.Utilities;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class InkSpaceElement implements Parcelable {

    /**
     * Log tag passed to InkLog.w when saving content data fails.
     */
    private static final String TAG = "InkSpace - InkSpaceElement";

    /**
     * Local database id of the element. getData, getSyncStatus and the metadata calls use it to
     * look the element up in ElementDao.
     */
    private int id;
    private int pageId;
    private int documentId;
    /**
     * Not parceled and not read from the entity, so a new or unparceled instance always starts
     * with false. removeReference is the only method here that sets it.
     */
    public boolean isRemoved = false;

    /**
     * Written to and read from the Parcel, but the entity constructor does not set it. getParentId
     * builds its answer from parentType instead.
     */
    private int parentId;
    /**
     * Stored as a PARENT_TYPE ordinal and turned back with PARENT_TYPE.values()[parentType].
     * Reordering the enum constants would change the meaning of stored and parceled values.
     */
    private int parentType;

    /**
     * Version of the content. getData sends it to the server together with the server id when it
     * requests the element.
     */
    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;

    /**
     * The three status flags are parceled as 1 or 0, and the entity constructor treats any status
     * other than 1 as false.
     */
    private boolean isDeleted;
    private boolean isInSync;
    private boolean isConflicted;


    /**
     * The declaration order fixes the ordinals: PAGE_DOCUMENT is 0 and CANVAS_DOCUMENT is 1.
     * parentType depends on these values.
     */
    public enum PARENT_TYPE {
        PAGE_DOCUMENT,
        CANVAS_DOCUMENT
    }
    public enum CONTENT_TYPE {
        INK_CONTENT,
        IMAGE_CONTENT,
        TEXT_CONTENT,
        GENERIC_CONTENT
    }

    //region Constructors & Data Binding Methods

    public InkSpaceElement(Parcel in) {
        // The reads must mirror writeToParcel exactly: three ids, parentId, parentType, version,
        // three dates, then three flags. Any change in order or type in one method must be matched
        // in the other.
        id = in.readInt();
        pageId = in.readInt();
        documentId = in.readInt();

        parentId = in.readInt();
        parentType = in.readInt();

        version = in.readInt();
        createDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();

        isDeleted = in.readInt() == 1;
        isInSync = in.readInt() == 1;
        isConflicted = in.readInt() == 1;
    }

    /**
     * Copies state from a database row. The parent type is stored as its enum ordinal, and each
     * status integer becomes true only when it equals 1.
     */
    public InkSpaceElement(ElementEntity entity) {
        id = entity.getLocalId();
        documentId = entity.getDocumentId();
        pageId = entity.getPageId();

        parentType = entity.getParentType().ordinal();

        version = entity.getVersion();
        createDate = entity.getCreatedDate();
        lastModifiedDate =  entity.getLastModifiedDate();
        lastSyncDate = entity.getLastSyncDate();

        isDeleted = entity.getDeleteStatus() == 1;
        isInSync = entity.getSyncStatus() == 1;
        isConflicted = entity.getConflictStatus() == 1;

    }

    //endregion

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract the Parcel constructor reads back. isRemoved is left
        // out, so it resets to false on the receiving side.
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
        dest.writeInt(isInSync ? 1 : 0);
        dest.writeInt(isConflicted ? 1 : 0);
    }

    /**
     * Reads the content on a new thread. It tries the local cached file first and then the server,
     * and it reports through the handler. Errors inside the thread reach the handler's onFailure
     * and are not thrown to the caller.
     */
    public void getData(final CloudResponseHandler<byte[]> zushiHandler) throws CloudError {

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Check service availability
                    Utilities.throwErrorOnServiceDisabled(true);

                    ElementDao elemDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                    ElementEntity resultEntity = elemDao.getElement(getId());

                    // Fetch the file path from the database and try and fetch data from the cache
                    String contentFilePath = elemDao.getContentPath(resultEntity.getLocalId());
                    // A null or empty stored path skips the cache and goes straight to the server
                    // path.
                    if (contentFilePath != null && contentFilePath.length() > 0){
                        // Get the synchronization status
                        boolean syncing = elemDao.getElementSyncStatus(getId()) == InkSpaceFileManager.SyncStatus.SYNCING;
                        boolean fixedElement = (resultEntity.getFileUpdatedStatus() != 0);

                        // The second argument is true only when the element is not SYNCING and its
                        // file-updated status is 0. Example: syncing false and status 0 give true;
                        // a status of 2 gives false. If the cache returns null or empty bytes, the
                        // method moves on to the server.
                        byte[] data = elemDao.fetchData(contentFilePath, !syncing && !fixedElement);
                        if(data != null && data.length > 0){
                            zushiHandler.onSuccess(data);
                            return;
                        }
                    }

                    // Fetch data directly from the server, only when the
                    // server ID is valid
                    if (resultEntity.getServerId() != -1) {
                        // A server id of -1 skips this whole block, so an element that exists only
                        // locally with no cached bytes ends in DATA_IS_NULL.
                        AsyncResult asyncResult = RequestManager.getElement(resultEntity.getServerId(), resultEntity.getVersion());

                        if (asyncResult.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The element description is read from the "result" object of the
                            // response JSON. Its contentUrl is then fetched as a second request.
                            ParseUploadSyncResponse.ElementEntitySync element = new ParseUploadSyncResponse.ElementEntitySync(new JSONObject(asyncResult.getData()).optJSONObject("result"));

                            // Get Data from the download link
                            String downloadLink = element.contentUrl;
                            byte[] resultData = RequestManager.getData(downloadLink);

                            // If the download comes back empty, control falls through to the
                            // DATA_IS_NULL failure below.
                            if (resultData != null && resultData.length > 0) {
                                zushiHandler.onSuccess(resultData);
                                return;
                            }
                        } else {
                            // Rethrow error if required
                            CloudError error = Utilities.generateCloudError(asyncResult.getResponseCode(), asyncResult.getData());
                            // An error code of 4110 from Utilities.generateCloudError is reported
                            // to the handler as CloudError.VERSION_OUTDATED. Every other code is
                            // passed on unchanged.
                            if(error.getErrorCode() == 4110){
                                error = CloudError.VERSION_OUTDATED;
                            }
                            throw error;
                        }
                    }
                    // Unable to find data
                    zushiHandler.onFailure(CloudError.DATA_IS_NULL);

                } catch (CloudError e) {
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(e);
                    }
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    if (zushiHandler != null) {
                        zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        }, "Cloud-IEGetData");
        worker.start();

    }

    /**
     * Saves the content on a new thread. The thread holds GLOBAL_EDIT_LOCK across the availability
     * check, the pending-update check, the save and the optional auto-sync, so it also waits on
     * any other edit holding that lock.
     */
    public void setData(final byte[] data, final CloudResponseHandler<Integer> zushiHandler)  {

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK){
                    try {
                        // Check service availability
                        Utilities.throwErrorOnServiceDisabled(true);
                        // Throws when the document has pending updates. The save is then skipped
                        // and the handler receives that CloudError.
                        Utilities.throwErrorOnPendingUpdates(documentId);

                        ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

                        // Save the file to cache and db
                        String contentFilePath = elementDao.saveData(data, getId(), pageId, documentId);

                        // Check if the contentFilePath is valid
                        if (contentFilePath != null && contentFilePath.length() > 0) {

                            // Invoke the handler
                            if (zushiHandler != null) {
                                // Success is reported before auto-sync starts. A failing
                                // auto-sync is only logged, so the handler never gets both.
                                zushiHandler.onSuccess(HttpURLConnection.HTTP_OK);
                            }

                            try {
                                //Check if the user is auto-synchronizing
                                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                int autoSync = userDao.getAutoUploadStatus();
                                // An auto-upload status of 1 starts a sync of the whole document,
                                // not just this element.
                                if (autoSync == 1) {

                                    //Sync the documents with the backend
                                    UploadSyncManager syncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                    syncManager.syncDocument(documentId);
                                }
                            } catch (Exception e) {
                                InkLog.printStackTrace(e);
                            }

                        } else {
                            // Saving failed
                            InkLog.w(TAG, "Failed to save content data @ document#" + getId());
                        }

                    } catch (CloudError e) {
                        InkLog.printStackTrace(e);
                        if (zushiHandler != null) {
                            zushiHandler.onFailure(e);
                        }
                    } catch (Exception e) {
                        InkLog.printStackTrace(e);
                        if (zushiHandler != null) {
                            zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                        }
                    }
                }
            }
        }, "Cloud-IESetData");
        worker.start();
    }

    /**
     * Like every getter below, this throws when the service is disabled instead of returning the
     * cached value.
     */
    public int getId() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return id;
    }

    public int getParentId() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        int targetParentId = -1;
        // Example: parentType 1 is CANVAS_DOCUMENT, so the result is documentId; parentType 0
        // gives pageId. The -1 default stays only if neither case matches. An ordinal outside the
        // enum's range throws when indexing values().
        switch (PARENT_TYPE.values()[parentType]) {
            case CANVAS_DOCUMENT:
                targetParentId = documentId;
                break;
            case PAGE_DOCUMENT:
                targetParentId = pageId;
                break;
        }
        return targetParentId;
    }

    public PARENT_TYPE getParentType() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return PARENT_TYPE.values()[parentType];
    }

    public int getVersion() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return version;
    }

    public long getCreateDate() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return createDate;
    }

    public long getLastModifiedDate() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return lastModifiedDate;
    }

    public long getLastSyncDate() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return lastSyncDate;
    }

    public boolean isDeleted() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return isDeleted;
    }

    /**
     * Reads the current status from the database rather than from the cached isInSync field, and
     * wraps any failure as INTERNAL_ERROR.
     */
    public InkSpaceFileManager.SyncStatus getSyncStatus() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            ElementDao element = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            return element.getElementSyncStatus(this.getId());
        } catch (Exception e) {
            throw CloudError.INTERNAL_ERROR;
        }
    }

    public boolean isConflicted() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        return isConflicted;
    }

    /**
     * The availability and pending-update checks run before the lock is taken, so they can fail
     * without waiting on other edits. Inside the lock, any failure, including one from the
     * auto-sync, becomes INTERNAL_ERROR, even when the metadata write itself has already
     * succeeded.
     */
    public void addMetaData(String key, String value) throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(documentId);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {
                ElementDao elemDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                elemDao.addMetaData(documentId, pageId, id, key, value);

                //Get the user and check if the user is auto-synchronizing
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoSync = userDao.getAutoUploadStatus();
                if (autoSync == 1) {
                    //Sync the documents with the backend
                    UploadSyncManager syncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    syncManager.syncDocument(documentId);
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Returns null when the key has no entry. The lookup is chosen by the element's edit status.
     */
    public String getMetadata(String key) throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            ElementDao element = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity currentElement = element.getElement(this.id);

            MetaDataEntity result;
            // An edit status of 1 reads the edited metadata table. Any other value reads the base
            // metadata.
            if (currentElement.getEditStatus() == 1) {
                result = element.getMetadata(this.id, key);
            } else {
                result = element.getBaseMetadata(this.id, key);
            }

            if (result != null) {
                return result.getValue();
            } else {
                return null;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Uses the same edit-status rule as getMetadata to choose between the edited and base lists,
     * then converts the chosen list to a key-value map with MetaDataEntity.convertAsMap.
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            ElementDao element = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity currentElement = element.getElement(this.id);

            ArrayList<MetaDataEntity> result;
            if (currentElement.getEditStatus() == 1) {
                result = new ArrayList<MetaDataEntity>(element.getMetaDataList(this.id));
            } else {
                result = new ArrayList<MetaDataEntity>(element.getMetaDataListBase(this.id));
            }
            return MetaDataEntity.convertAsMap(result);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Uses the same check, lock and auto-sync order as addMetaData. Any failure after the checks
     * is rethrown as INTERNAL_ERROR.
     */
    public void deleteMetaData(String key) throws CloudError {
        // Check service availability
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(documentId);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK){
            try {
                ElementDao elemDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                elemDao.deleteMetaData(documentId, pageId, id, key);

                //Get the user and check if the user is auto-synchronizing
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoSync = userDao.getAutoUploadStatus();
                if (autoSync == 1) {
                    //Sync the documents with the backend
                    UploadSyncManager syncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    syncManager.syncDocument(documentId);
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Copies only the version, dates, deleted and in-sync values from another instance. The ids,
     * parent fields, isConflicted and isRemoved keep their current values.
     */
    public void updateElementValues(InkSpaceElement element) {
        this.version = element.version;
        this.createDate = element.createDate;
        this.lastModifiedDate = element.lastModifiedDate;
        this.lastSyncDate = element.lastSyncDate;
        this.isDeleted = element.isDeleted;
        this.isInSync = element.isInSync;
    }

    /**
     * This is a one-way flag: nothing in this class sets isRemoved back to false.
     */
    public void removeReference(){
        this.isRemoved = true;
    }
}
