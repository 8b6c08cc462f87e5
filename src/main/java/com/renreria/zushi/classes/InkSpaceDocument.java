/*
 * Wraps one locally stored document record: its fields are filled from a DocumentEntity or a
 * Parcel, and every getter first calls Utilities.throwErrorOnServiceDisabled(true), so even a
 * cached value can come back as a CloudError. Name and metadata edits first call
 * Utilities.throwErrorOnPendingUpdates, then write through DocumentDao while holding
 * UploadSyncManager.GLOBAL_EDIT_LOCK, and ask UploadSyncManager to sync the document when the
 * user's auto-upload status is 1. Sync status, conflict state and metadata are read live from
 * DocumentDao rather than from the cached fields. sync checks a never-uploaded document's content
 * by its subclass, then either hands the document to UploadSyncManager or queues it. The conflict
 * methods build a typed conflicted copy and resolve it in one of three ways.
 */
package com.renreria.zushi.classes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base class for InkSpace documents
 */
public abstract class InkSpaceDocument implements Parcelable {

    private static final String TAG =  InkSpaceDocument.class.getSimpleName();
    /**
     * Local database id taken from DocumentEntity.getLocalId; every DAO, sync and queue call in
     * this class is keyed by it.
     */
    private int id;
    private String name;
    private int version;

    private long createdDate;
    private long lastModifiedDate;

    private long lastSyncDate;

    /**
     * Cached delete flag, true only when the stored status was exactly 1; isDeleted returns this
     * value without querying the DAO.
     */
    private boolean deleteStatus;

    /**
     * Cached sync status as read at construction; getSyncStatus does not use it and queries
     * DocumentDao instead.
     */
    private int sycStatus;

    /**
     * Cached conflict flag; isConflicted, getConflictedVersion and manageConflict all query
     * DocumentDao instead of this field.
     */
    private boolean conflictStatus;
    /**
     * Page id from the entity, used by sync to count a CanvasDocument's elements on that page.
     */
    private int pageId;

    /**
     * Set to true by removeReference; it is public and has no getter.
     */
    public boolean isRemoved = false;

    /**
     * Resolution choices for manageConflict, each routed to a different DocumentDao resolve call.
     */
    public enum ManageConflict {
        MANAGE_CONFLICT_KEEP_LOCAL_VERSION, MANAGE_CONFLICT_KEEP_SERVER_VERSION, MANAGE_CONFLICT_SAVE_AS_NEW
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: int, string, int, three longs,
     * then four ints with the two booleans stored as 1 or 0; changing one side alone misaligns
     * every later field.
     */
    public InkSpaceDocument(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.version = in.readInt();

        this.createdDate = in.readLong();
        this.lastModifiedDate = in.readLong();
        this.lastSyncDate = in.readLong();

        this.deleteStatus = in.readInt() == 1;
        this.sycStatus = in.readInt();
        this.conflictStatus = in.readInt() == 1;
        this.pageId = in.readInt();
    }

    /**
     * Copies the entity's columns as they are; delete and conflict statuses become true only for
     * the int 1, so a stored 0 or 2 both read as false.
     */
    public InkSpaceDocument(DocumentEntity doc) {
        this.id = doc.getLocalId();
        this.name = doc.getDocumentName();
        this.version = doc.getVersion();

        this.createdDate = doc.getCreatedDate();
        this.lastModifiedDate = doc.getModifiedDate();
        this.lastSyncDate = doc.getLastSyncDate();

        this.deleteStatus = doc.getDeleteStatus() == 1;
        this.sycStatus = doc.getSyncStatus();

        this.conflictStatus = doc.getConflictStatus() == 1;
        this.pageId = doc.getPageId();

    }

    /**
     * Like every getter here, it runs the service-disabled check first, so reading a cached field
     * can still throw CloudError.
     */
    public int getId()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return id;
    }

    public String getName()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return name;
    }

    /**
     * Validates and trims the new name, writes it through DocumentDao, and only then updates the
     * cached field and optionally triggers an upload.
     */
    public void setName(String name)
            throws CloudError {

        Utilities.throwErrorOnServiceDisabled(true);
        // The pending-updates check runs before the lock is taken, so an edit rejected here never
        // waits on GLOBAL_EDIT_LOCK.
        Utilities.throwErrorOnPendingUpdates(id);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

            try {
                if (name != null && name.length() != 0) {
                    // The limit is checked on the untrimmed length: 99 characters pass, while 100
                    // are rejected even if trailing spaces would have trimmed them below the
                    // limit.
                    if (name.length() > 99) {
                        throw CloudError.DOCUMENT_NAME_EXCEEDS_LIMIT;
                    }
                    // Catches whitespace-only input: "   " has length 3, so it passes the checks
                    // above, but it trims to length 0 and is rejected as invalid.
                    if (name.trim().length() == 0) {
                        throw CloudError.DOCUMENT_NAME_INVALID;
                    }
                    // The stored name is trimmed, so "  Notes " is saved and cached as "Notes".
                    name = name.trim();
                }else{
                    throw CloudError.DOCUMENT_NAME_EMPTY;
                }

                String userId = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getUserId();
                // The DAO returns a count of updated records; getId here re-runs the service check
                // inside the lock.
                int value = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDocumentName(userId, getId(), name);

                // The cached name changes only after the DAO reports at least one update, so a
                // failed write leaves this object matching the stored record.
                if (value > 0) {
                    this.name = name;

                    UserDao dao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    int autoUploadStatus = dao.getAutoUploadStatus();
                    // 1 = auto upload enabled
                    if (autoUploadStatus == 1) {
                        UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        manager.syncDocument(id);
                    }
                } else {
                    InkLog.w(TAG, "Failed to update document name of document with ID "+ getId());
                    throw CloudError.INTERNAL_ERROR;
                }
            } catch (CloudError e) {
                throw e;
            }catch (Exception e) {
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    public int getVersion()
            throws CloudError {

        Utilities.throwErrorOnServiceDisabled(true);

        return version;
    }

    public long getCreatedDate()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return createdDate;
    }

    public long getLastModifiedDate()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return lastModifiedDate;

    }

    public long getLastSyncDate()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return lastSyncDate;
    }

    public boolean isDeleted()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return deleteStatus;
    }

    /**
     * Reads the status from DocumentDao on every call, so it reflects sync progress made after
     * this object was built.
     */
    public InkSpaceFileManager.SyncStatus getSyncStatus()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        return dao.getDocumentSyncStatus(id);
    }

    /**
     * Queries DocumentDao each time rather than returning the cached conflictStatus.
     */
    public boolean isConflicted()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        boolean value = dao.isDocumentConflicted(id);
        return value;
    }

    /**
     * Stores the key/value pair through DocumentDao under the edit lock, with no checks on key or
     * value here, then syncs the document when auto-upload is 1.
     */
    public void addMetaData(String key, String value)
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(id);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

            try {
                Context context = CloudInkSpace.getCloudInkSpaceContext();
                String userId = UserDao.getInstance(context).getUserId();
                DocumentDao dao = DocumentDao.getInstance(context);
                dao.addMetaData(userId, getId(), key, value);

                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUploadStatus = userDao.getAutoUploadStatus();
                if (autoUploadStatus == 1) {
                    UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    manager.syncDocument(id);
                }
            } catch (Exception e) {
                // Same error mapping as setName: CloudError unchanged, anything else becomes
                // INTERNAL_ERROR.
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                } else {
                    throw CloudError.INTERNAL_ERROR;
                }
            }
        }
    }

    /**
     * Returns the value for key from whichever metadata copy the document's state selects, or null
     * when that copy has no entry for the key.
     */
    public String getMetaData(String key)
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        String metaData = null;
        try {
            DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // If no entity is returned, the status calls below raise NullPointerException, which
            // the catch turns into INTERNAL_ERROR.
            DocumentEntity entity = dao.getDocument(id);
            MetaDataEntity data = null;

            // Edited properties or a cloud-version resolution read the current metadata, otherwise the base copy
            if(entity.getDocumentPropertyEditStatus() == 1) {
                data = dao.getMetaData(getId(), key);
            }else if(entity.getResolveConflict() == 2){
                data = dao.getMetaData(getId(), key);
            }else{
                data = dao.getBaseMetaData(getId(), key);
            }

            if(data != null){
                metaData = data.getValue();
            }
        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        }
        return metaData;
    }

    /**
     * Builds a key-to-value map using the same current-versus-base choice as getMetaData, so for a
     * given document state the two methods read the same copy.
     */
    public HashMap<String, String> getMetaDataList()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        HashMap<String, String> metaDataList = null;
        try {
            DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            DocumentEntity entity = dao.getDocument(id);
            ArrayList<MetaDataEntity> list = null;

            if(entity.getDocumentPropertyEditStatus() == 1) {
                list = new ArrayList<>(dao.getMetaDataList(getId()));
            }else if(entity.getResolveConflict() == 2){
                list = new ArrayList<>(dao.getMetaDataList(getId()));
            }else{
                list = new ArrayList<>(dao.getMetaDataListBase(getId()));
            }

            // MetaDataEntity.convertAsMap turns the selected records into the returned
            // key-to-value map.
            metaDataList = MetaDataEntity.convertAsMap(list);
        } catch (Exception e) {
            if (e instanceof CloudError) {
                throw (CloudError) e;
            } else {
                throw CloudError.INTERNAL_ERROR;
            }
        }
        return metaDataList;
    }

    /**
     * Removes the key through DocumentDao under the edit lock, then syncs the document when
     * auto-upload is 1; errors map as in addMetaData.
     */
    public void deleteMetaData(String key)
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        Utilities.throwErrorOnPendingUpdates(id);
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

            try {
                Context context = CloudInkSpace.getCloudInkSpaceContext();
                String userId = UserDao.getInstance(context).getUserId();
                DocumentDao dao = DocumentDao.getInstance(context);
                dao.deleteMetaData(userId, getId(), key);

                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUploadStatus = userDao.getAutoUploadStatus();
                if (autoUploadStatus == 1) {
                    UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    manager.syncDocument(id);
                }
            } catch (Exception e) {
                if (e instanceof CloudError) {
                    {
                        throw (CloudError) e;
                    }
                } else {
                    throw CloudError.INTERNAL_ERROR;
                }
            }
        }
    }

    /**
     * Uploads the document now, queues it for later, or throws, depending on conflict state,
     * whether it was ever uploaded, its content and network state; every exit except a direct
     * upload or code 4000 ends in a CloudError.
     */
    public void sync()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            DocumentDao docInstance = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Reads the edited version of the record, whose server id and name decide the branches
            // below.
            DocumentEntity docEntity = docInstance.getDocumentEdited(id);
            long serverId = docEntity.getServerId();
            String docName = docEntity.getDocumentName();

            //check if document is conflicted
            boolean conflictStatus = docInstance.isDocumentConflicted(id);
            // A conflicted document fails before any queueing, so it is never added to the pending
            // sync list.
            if (conflictStatus) {
                InkLog.e(TAG, "Document is in conflicted state.");
                throw CloudError.DOCUMENT_CONFLICTED;
            }

            // A server id of 0 or less means the document was never uploaded; only these documents
            // have their content checked, by subclass.
            if (serverId <= 0) { // New Document , needs to sync according to type of document.
                //Check if document has name or not

                if (docName == null || docName.length() <= 0) {
                    InkLog.e(TAG, "Document name can not be null.");
                    throw CloudError.DOCUMENT_NAME_REQUIRED;
                } else if (this instanceof PageDocument) { //check if pagedocument have pages or not - at least one empty page is required.

                    // A new PageDocument needs at least one page, even an empty one.
                    PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    int pageCount = pageDao.getPageCount(id);
                    if (pageCount <= 0) {
                        InkLog.e(TAG, "PageDocument need at least one page to sync.");
                        throw CloudError.PAGE_REQUIRED;
                    }else{
                        // Offline: the document is queued as a DOCUMENT sync before the error is
                        // thrown, so the caller sees a failure while the queued record stays for a
                        // later sync.
                        if(!Utilities.isOnline()){
                            InkLog.w(TAG, "No network available");

                            //Add a node to sync when internet available.
                            UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                            data.setDocumentId(id);
                            data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                            UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            manager.addProcessedDataToDB(data, false);

                            UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            int wifiSyncStatus = userDao.getWifiSyncStatus();

                            // 1 = sync only on wifi
                            if(wifiSyncStatus == 1){
                                throw CloudError.WIFI_NOT_AVAILABLE;
                            }else{
                                throw CloudError.NO_NETWORK_ERROR;
                            }
                        }else{

                            // When an update is required, the document is queued the same way and
                            // VERSION_UPDATE_REQUIRED is thrown instead of uploading.
                            if(UploadSyncManager.isVersionUpdateRequired()){
                                //Will sync when version is updated.
                                UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                                data.setDocumentId(id);
                                data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                                UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                manager.addProcessedDataToDB(data, false);
                                throw CloudError.VERSION_UPDATE_REQUIRED;
                            }else {
                                UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                // Online with no update required, the document is handed straight
                                // to UploadSyncManager.
                                manager.syncDocument(id);
                            }
                        }
                    }

                } else if (this instanceof CanvasDocument) { //check if CanvasDocument have elements - at least one  is required.

                    ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // Elements are counted for this document on the cached pageId; zero or fewer
                    // means there is nothing to upload.
                    int elementCount = elementDao.getElementsCount(id, pageId);
                    if (elementCount <= 0) {
                        InkLog.e(TAG, "CanvasDocument need at least one element to sync.");
                        throw CloudError.ELEMENT_REQUIRED;
                    }else{
                        if(!Utilities.isOnline()){
                            InkLog.w(TAG, "No network available");

                            //Add a node to sync when internet available.
                            UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                            data.setDocumentId(id);
                            data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                            UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            manager.addProcessedDataToDB(data, false);

                            UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            int wifiSyncStatus = userDao.getWifiSyncStatus();

                            if(wifiSyncStatus == 1){
                                throw CloudError.WIFI_NOT_AVAILABLE;
                            }else{
                                throw CloudError.NO_NETWORK_ERROR;
                            }
                        }else{

                            if(UploadSyncManager.isVersionUpdateRequired()){
                                //Will sync when version is updated.
                                UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                                data.setDocumentId(id);
                                data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                                UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                manager.addProcessedDataToDB(data, false);
                                throw CloudError.VERSION_UPDATE_REQUIRED;
                            }else {
                                UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                manager.syncDocument(id);
                            }
                        }
                    }

                }else if (this instanceof GenericDocument) { //check if data exists or not for Generic Type

                    // A new GenericDocument needs a stored, non-empty file path before it can be
                    // queued or uploaded.
                    String zushiFilePath = docInstance.getFilePath(id);
                    if (zushiFilePath == null || zushiFilePath.length() <= 0) {
                        throw CloudError.DATA_REQUIRED;
                    }else{
                        if(!Utilities.isOnline()){
                            InkLog.w(TAG, "No network available");

                            //Add a node to sync when internet available.
                            UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                            data.setDocumentId(id);
                            data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                            UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            manager.addProcessedDataToDB(data, false);

                            UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            int wifiSyncStatus = userDao.getWifiSyncStatus();

                            if(wifiSyncStatus == 1){
                                throw CloudError.WIFI_NOT_AVAILABLE;
                            }else{
                                throw CloudError.NO_NETWORK_ERROR;
                            }
                        }else{

                            if(UploadSyncManager.isVersionUpdateRequired()){
                                //Will sync when version is updated.
                                UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                                data.setDocumentId(id);
                                data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                                UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                manager.addProcessedDataToDB(data, false);
                                throw CloudError.VERSION_UPDATE_REQUIRED;
                            }else {
                                UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                manager.syncDocument(id);
                            }
                        }
                    }
                }
            } else { // Existing Document

                // Documents that already have a server id skip the content checks and go straight
                // to the offline, version and upload steps used above.
                if(!Utilities.isOnline()){
                    InkLog.w(TAG, "No network available");

                    //Add a node to sync when internet available.
                    UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                    data.setDocumentId(id);
                    data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                    UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    manager.addProcessedDataToDB(data, false);

                    UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    int wifiSyncStatus = userDao.getWifiSyncStatus();

                    if(wifiSyncStatus == 1){
                        throw CloudError.WIFI_NOT_AVAILABLE;
                    }else{
                        throw CloudError.NO_NETWORK_ERROR;
                    }
                }else{

                    if(UploadSyncManager.isVersionUpdateRequired()){
                        //Will sync when version is updated.
                        UploadSyncManager.ProcessedData data = new UploadSyncManager.ProcessedData();
                        data.setDocumentId(id);
                        data.setType(UploadSyncManager.SYNC_TYPE.DOCUMENT);
                        UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        manager.addProcessedDataToDB(data, false);
                        throw CloudError.VERSION_UPDATE_REQUIRED;
                    }else {
                        UploadSyncManager manager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        manager.syncDocument(id);
                    }

                }
            }
        }catch(Exception e){
            // Every failure, including expected ones such as NO_NETWORK_ERROR thrown above, passes
            // through here and has its stack trace printed before it is mapped.
            e.printStackTrace();
            if(e instanceof CloudError){
                // 4000 = no changes to upload
                if(((CloudError)e).getErrorCode() == 4000){
                    InkLog.w(TAG, "Document Sync - No changes to upload");

                }else{
                    throw  (CloudError)e;
                }
            }else {
                // Non-CloudError exceptions, for example a NullPointerException from a missing
                // record, become INTERNAL_ERROR.
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Builds a typed view of the conflicted copy of this document; throws NOT_CONFLICTED when
     * DocumentDao reports no conflict.
     */
    public ConflictedInkSpaceDocument getConflictedVersion()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        if (dao.isDocumentConflicted(id) == false) {
            InkLog.d(TAG, "Document not conflicted !!!");
            throw CloudError.NOT_CONFLICTED;
        }

        ConflictedInkSpaceDocument doc = null;
        dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        DocumentEntity entity = dao.getConflictedDocument(id);

        // 0 = page, 1 = canvas, 2 = generic
        switch (entity.getDocumentType()){
            case 0:
                doc = new ConflictedPageDocument(entity);
                break;
            case 1:
                doc = new ConflictedCanvasDocument(entity);
                break;
            case 2:
                doc = new ConflictedGenericDocument(entity);
                break;
            default:
                throw CloudError.DOCUMENT_NOT_FOUND;
        }
        return doc;
    }

    public void manageConflict(ManageConflict resolveMethod)
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        // The lock is held for all the checks and the resolve call together, so edits that take
        // GLOBAL_EDIT_LOCK cannot change the document in between.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

            DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // Preconditions run in this order: the document must be conflicted, with no
            // document-level and then no page-level resolution already in progress; each failure
            // throws its own CloudError.
            if (dao.isDocumentConflicted(getId()) == false) {

                InkLog.d(TAG, "Document not conflicted !!!");
                throw CloudError.NOT_CONFLICTED;
            }
            dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if (dao.isDocumentConflictResolvingInProgress(getId())) {
                InkLog.d(TAG, "Resolving document conflict. Please perform this action later.");
                throw CloudError.DOCUMENT_RESOLVING_CONFLICT;
            }

            dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            if(dao.isPageConflictResolvingInProgress(getId())){
                InkLog.d(TAG, "Resolving page conflict. Please perform this action later.");
                throw CloudError.PAGE_RESOLVING_CONFLICT;
            }

            // A null resolveMethod makes this enum switch throw NullPointerException, which this
            // method does not catch or map.
            switch (resolveMethod) {
                case MANAGE_CONFLICT_KEEP_LOCAL_VERSION:
                    DocumentEntity entity = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getConflictedDocument(id);
                    // A deleted conflicted copy cannot be kept as the local version
                    if(entity.getDeleteStatus() == 1){
                        InkLog.w(TAG, "Invalid conflict resolve option.");
                        throw CloudError.INVALID_RESOLVE_OPTION;
                    }
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithLocalVersion(getId());
                    break;
                case MANAGE_CONFLICT_KEEP_SERVER_VERSION:
                    // getConflictedVersion re-runs the service and conflict checks; the conflicted
                    // copy is passed to the server-version resolve together with true.
                    ConflictedInkSpaceDocument doc = getConflictedVersion();
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithServerVersion(doc, true);
                    break;
                case MANAGE_CONFLICT_SAVE_AS_NEW:
                    // Save-as-new passes the conflicted copy to DocumentDao, which receives both
                    // the local and the server version to keep.
                    ConflictedInkSpaceDocument confVersion = getConflictedVersion();
                    DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).manageConflictWithBothVersion(confVersion);
                    break;
            }
        }
    }

    /**
     * Protected so subclasses can read the page id; it still runs the service-disabled check.
     */
    protected int getPageId()
            throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return pageId;
    }

    /**
     * Writes in the same order as the Parcel constructor reads: booleans become ints, e.g.
     * deleteStatus true is written as 1 and read back as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(version);

        dest.writeLong(createdDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);

        dest.writeInt(deleteStatus ? 1 : 0);
        dest.writeInt(sycStatus);
        dest.writeInt(conflictStatus ? 1 : 0);
        dest.writeInt(pageId);
    }

    /**
     * Copies id, name, version, the three dates and the delete flag from doc with no service
     * check; sync status, conflict flag, page id and isRemoved keep this object's own values.
     */
    public void updateDocumentValues(InkSpaceDocument doc) {

        id = doc.id;
        name = doc.name;
        version = doc.version;

        createdDate = doc.createdDate;
        lastModifiedDate = doc.lastModifiedDate;
        lastSyncDate = doc.lastSyncDate;

        deleteStatus = doc.deleteStatus;
    }

    /**
     * Only sets the in-memory flag; it makes no DAO or sync call.
     */
    public void removeReference(){
        isRemoved = true;
    }
}
