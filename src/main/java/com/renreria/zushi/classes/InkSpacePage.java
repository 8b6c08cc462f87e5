package com.renreria.zushi.classes;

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
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represent one page data.
 * <p>
 * Object of this class has id, index, version, create date, last modified date and isDeleted status.
 * <p>
 * Operation that can be performed on this class:
 * <li> Can get all information mentioned except server id.
 * <li> Can set preview image
 * <li> Can add and delete meta data
 * <li> Can create and delete elements.
 * <li> Can sync page changes to server.
 */
public class InkSpacePage implements Parcelable {

    /**
     * Set by removeReference. It is public and is not written by writeToParcel, so a page restored
     * from a parcel always starts at false.
     */
    public boolean isRemoved=false;
    private int id;
    private int documentId;
    private int index;
    private int version;
    private long createDate;
    private long lastModifiedDate;
    private long lastSyncDate;
    private boolean isDeleted;
    private boolean isInSync;
    private boolean isConflicted;

    // All element that created by using this object, used to sync same object method with data model layer.
    private HashMap<Integer, InkSpaceElement> inkSpaceElementMap = new HashMap<>();

    public static final Creator<InkSpacePage> CREATOR = new Creator<InkSpacePage>() {
        @Override
        public InkSpacePage createFromParcel(Parcel in) {
            return new InkSpacePage(in);
        }

        @Override
        public InkSpacePage[] newArray(int size) {
            return new InkSpacePage[size];
        }
    };

    private static final String TAG = "InkSpacePage";

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Each boolean travels as
     * an int, where 1 means true and anything else means false.
     */
    protected InkSpacePage(Parcel in) {
        id = in.readInt();
        documentId = in.readInt();
        index = in.readInt();
        version = in.readInt();
        createDate = in.readLong();
        lastModifiedDate = in.readLong();
        lastSyncDate = in.readLong();
        isDeleted = in.readInt() == 1;
        isInSync = in.readInt() == 1;
        isConflicted = in.readInt() == 1;
    }

    public InkSpacePage(PageEntity pageEntity) {
        this.id = pageEntity.getLocalId();
        this.documentId = pageEntity.getDocumentId();
        this.index = pageEntity.getPageIndex();
        this.version = pageEntity.getVersion();
        this.createDate = pageEntity.getCreatedDate();
        this.lastModifiedDate = pageEntity.getLastModifiedDate();
        this.lastSyncDate = pageEntity.getLastSyncDate();
        this.isDeleted = pageEntity.getDeleteStatus() == 1;
        this.isInSync = pageEntity.getSyncStatus() == 1;
        this.isConflicted = pageEntity.getConflictStatus() == 1;
    }


    /**
     * Get page id
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page id
     *
     * @throws CloudError
     */
    public int getId() throws CloudError {
        // Even reads of in-memory fields throw SERVICE_IS_DISABLED when the service is not
        // running. The same holds for every getter below.
        Utilities.throwErrorOnServiceDisabled(true);

        return id;
    }

    /**
     * Get id of the document containing the page
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return document id
     *
     * @throws CloudError
     */
    public int getDocumentId() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return documentId;
    }

    /**
     * Get page index
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page index
     *
     * @throws CloudError
     */
    public int getIndex() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return index;
    }

    /**
     * Get page version
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page version
     *
     * @throws CloudError
     */
    public int getVersion() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return version;
    }

    /**
     * Get page create date
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page create date
     *
     * @throws CloudError
     */
    public long getCreateDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return createDate;
    }

    /**
     * Get page last modified date
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page last modified date
     *
     * @throws CloudError
     */
    public long getLastModifiedDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return lastModifiedDate;
    }

    /**
     * Get page last sync  date
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page last sync date
     *
     * @throws CloudError
     */
    public long getLastSyncDate() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return lastSyncDate;
    }

    /**
     * Check if the page is deleted or not
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page deleted status
     *
     * @throws CloudError
     */
    public boolean isDeleted() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        return isDeleted;
    }

    /**
     * Get page sync status from database
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page sync status
     *
     * @throws CloudError
     */
    public InkSpaceFileManager.SyncStatus getSyncStatus() throws CloudError {
        // As with isConflicted, the status comes from the database, not from the isInSync field
        // captured at construction.
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());

            return pageDao.getPageSyncStatus(getId());
        } catch (Exception exception) {
            // Only a CloudError is rethrown as is. Any other exception is swallowed here and
            // reported as INTERNAL_ERROR.
            if (exception instanceof CloudError)
                throw (CloudError) exception;
        }

        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * Check if page is conflicted
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return page conflict status
     *
     * @throws CloudError
     */
    public boolean isConflicted() throws CloudError {
        // Reads the conflict flag from the database instead of the isConflicted field. That field
        // is set only at construction or from a parcel, and updatePageValues never refreshes it.
        Utilities.throwErrorOnServiceDisabled(true);

        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        return pageDao.isPageConflicted(id);
    }

    /**
     * Add meta data to the page
     *
     * @param key   meta data key
     * @param value value corresponding to key
     *              <p>
     *              Below is the reason of error you might get from this function:
     *              - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *              - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     *
     * @throws CloudError
     */
    public void addMetaData(String key, String value) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                pageDao.addMetaData(getDocumentId(), getId(), key, value);

                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUpload = userDao.getAutoUploadStatus();
                // An auto-upload status of 1 syncs the whole document right after the change. Any
                // failure here, including a CloudError from the sync, is reported as
                // INTERNAL_ERROR.
                if (autoUpload == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(documentId);
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Get meta data value from database
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @param key key of meta data
     *
     * @return meta data value corresponding to the key
     *
     * @throws CloudError
     */
    public String getMetaData(String key) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            PageEntity pageEntity = pageDao.getPage(id);
            MetaDataEntity metaDataEntity;

            //if page not editing and not resolving conflict then page metadata value is base metadata value
            if (pageEntity.getPagePropertyEditStatus() == 1) {
                metaDataEntity = pageDao.getMetadata(getId(), key);
            }
            //if page resolve as both version (Saved as new) then return current metadata value
            else if (pageEntity.getResolveConflict() == 2) {
                metaDataEntity = pageDao.getMetadata(getId(), key);
            } else {
                metaDataEntity = pageDao.getBaseMetadata(getId(), key);
            }

            if (metaDataEntity != null) {
                return metaDataEntity.getValue();
            } else {
                return null;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get meta data list of page.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return List of meta data
     *
     * @throws CloudError
     */
    public HashMap<String, String> getMetaDataList() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            PageEntity pageEntity = pageDao.getPage(id);
            ArrayList<MetaDataEntity> metaDataEntityList;

            //if page not editing and not resolving conflict then page metadata value is base metadata value
            if (pageEntity.getPagePropertyEditStatus() == 1) {
                metaDataEntityList = new ArrayList<>(pageDao.getMetaDataList(getId()));
            }
            //if page resolve as both version (Saved as new) then return current metadata value
            else if (pageEntity.getResolveConflict() == 2) {
                metaDataEntityList = new ArrayList<>(pageDao.getMetaDataList(getId()));
            } else {
                metaDataEntityList = new ArrayList<>(pageDao.getMetaDataListBase(getId()));
            }

            return MetaDataEntity.convertAsMap(metaDataEntityList);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Delete meta data corresponding to given key.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @param key key of meta data to delete.
     *
     * @throws CloudError
     */
    public void deleteMetaData(String key) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                pageDao.deleteMetaData(getDocumentId(), getId(), key);

                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUpload = userDao.getAutoUploadStatus();
                if (autoUpload == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(documentId);
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Save thumbnail of page on a background thread
     *
     * @param previewImage Pre-processed image matrix.
     * @param cloudResponseHandler Handler to get status of saving. status can be error and success code. Can be null.
     *                      <p>
     *                      Below is the reason of error you might get from this function:
     *                      - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *                      - CloudError.INTERNAL_ERROR : Unable to save preview image of page.
     *                      - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     */
    public void setPreviewImage(final byte[] previewImage, final CloudResponseHandler<Integer> cloudResponseHandler) {

        // All checks run on the new thread, so this method never throws. Service, pending-update
        // and save errors reach the caller only through cloudResponseHandler, and are lost when it
        // is null.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is taken on the background thread, so the caller returns at once even
                // while another edit holds GLOBAL_EDIT_LOCK.
                synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

                    try {
                        Utilities.throwErrorOnServiceDisabled(true);
                        Utilities.throwErrorOnPendingUpdates(getDocumentId());

                        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        pageDao.savePreviewImage(previewImage, false, getDocumentId(), getId());

                        // Success is reported as soon as the image is saved, before the auto-sync
                        // step starts.
                        if (cloudResponseHandler != null) {
                            cloudResponseHandler.onSuccess(200);
                        }

                        //Auto sync
                        try {
                            UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                            int autoUpload = userDao.getAutoUploadStatus();
                            if (autoUpload == 1) {
                                UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                uploadSyncManager.syncDocument(documentId);
                            }
                        } catch (Exception e) {
                            InkLog.printStackTrace(e);
                        }
                    } catch (CloudError e) {
                        InkLog.printStackTrace(e);
                        if (cloudResponseHandler != null) {
                            cloudResponseHandler.onFailure(e);
                        }
                    } catch (Exception e) {
                        InkLog.printStackTrace(e);
                        if (cloudResponseHandler != null) {
                            cloudResponseHandler.onFailure(CloudError.INTERNAL_ERROR);
                        }
                    }
                }
            }
        }, "Cloud-IPSetPreviewImage");
        thread.start();
    }

    /**
     * Create a new InkElement inside the page. The inkElement is added to the list of elements inside a given page.
     * The InkElement object represent a single Renreria stroke elements.
     * When a new Ink Element is added, function return the InkElement instance.
     * Operation which can be done on InkElement can be found under {@link InkElement}.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     *
     * @return instance of {@link InkElement}.
     * @throws CloudError
     */
    public InkElement createInkElement() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                // The row is created in the database first. The element object is built from the
                // returned entity and cached only after the optional auto-sync succeeds. If that
                // sync throws, the caller gets INTERNAL_ERROR while the row already exists.
                ElementEntity elementEntity = elementDao.createElement(documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.INK_CONTENT);

                //Auto sync
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUpload = userDao.getAutoUploadStatus();
                if (autoUpload == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(documentId);
                }

                InkElement inkElement = new InkElement(elementEntity);
                // Cached so that getElements and getElement return this same instance.
                inkSpaceElementMap.put(inkElement.getId(), inkElement);
                return inkElement;
            } catch (Exception exception) {
                InkLog.printStackTrace(exception);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Create a new ImageElement inside the page. The ImageElement is added to the list of elements inside a given page.
     * The ImageElement object represent a single Image (e.g: gallery image) elements.
     * When a new Image Element is added, function return the ImageElement instance.
     * Operation which can be done on ImageElement can be found under {@link ImageElement}.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     *
     * @return instance of {@link ImageElement}.
     * @throws CloudError
     */
    public ImageElement createImageElement() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ElementEntity elementEntity = elementDao.createElement(documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT);

                //Auto sync
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUpload = userDao.getAutoUploadStatus();
                if (autoUpload == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(documentId);
                }

                // Same order as for ink: create the row, auto-sync, then wrap and cache.
                ImageElement imageElement = new ImageElement(elementEntity);
                inkSpaceElementMap.put(imageElement.getId(), imageElement);
                return imageElement;
            } catch (Exception exception) {
                InkLog.printStackTrace(exception);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Create a new TextElement inside the page. The TextElement is added to the list of elements inside a given page.
     * When a new Text Element is added, function return the TextElement instance.
     * Operation which can be done on TextElement can be found under {@link TextElement}.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     *
     * @return instance of {@link TextElement}.
     * @throws CloudError
     */
    public TextElement createTextElement() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ElementEntity elementEntity = elementDao.createElement(documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT);

                //Auto sync
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUpload = userDao.getAutoUploadStatus();
                if (autoUpload == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(documentId);
                }

                // Same order as for ink: create the row, auto-sync, then wrap and cache.
                TextElement textElement = new TextElement(elementEntity);
                inkSpaceElementMap.put(textElement.getId(), textElement);
                return textElement;
            } catch (Exception exception) {
                InkLog.printStackTrace(exception);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Create a new GenericElement inside the page. The GenericElement is added to the list of elements inside a given page.
     * The GenericElement object represent generic data elements.
     * When a new GenericElement is added, function return the GenericElement instance.
     * Operation which can be done on GenericElement can be found under {@link GenericElement}.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     *
     * @return instance of {@link GenericElement}.
     * @throws CloudError
     */
    public GenericElement createGenericElement() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {

            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ElementEntity elementEntity = elementDao.createElement(documentId, id, InkSpaceElement.PARENT_TYPE.PAGE_DOCUMENT, InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT);

                //Auto sync
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                int autoUpload = userDao.getAutoUploadStatus();
                if (autoUpload == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(documentId);
                }

                // Same order as for ink: create the row, auto-sync, then wrap and cache.
                GenericElement genericElement = new GenericElement(elementEntity);
                inkSpaceElementMap.put(genericElement.getId(), genericElement);
                return genericElement;
            } catch (Exception exception) {
                InkLog.printStackTrace(exception);
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Get the list of elements that are added in the current page.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @return List of each element type objects.
     * @throws CloudError
     */
    public ArrayList<InkSpaceElement> getElements() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ArrayList<ElementEntity> elementEntities = elementDao.getElements(getDocumentId(), getId());

            ArrayList<Integer> needToDeleteElements = new ArrayList<>();
            // Reconciles the cache with the database. Any cached element id that no longer has a
            // row for this page is collected here and evicted below. For example, cached ids {4,
            // 7, 9} against database rows {4, 9} evicts 7.
            for (Integer pageId : inkSpaceElementMap.keySet()) {
                needToDeleteElements.add(pageId);
                for (ElementEntity page : elementEntities) {
                    if (page.getLocalId() == pageId) {
                        // The argument is an Integer, so this calls remove(Object) and drops the
                        // id value. With an int it would call remove(int) and drop whatever sits
                        // at that index.
                        needToDeleteElements.remove(pageId);
                    }
                }
            }

            // Stale ids are removed in a second loop because removing from the map while iterating
            // its keySet would throw ConcurrentModificationException.
            for (Integer deleteNoteId : needToDeleteElements) {
                inkSpaceElementMap.remove(deleteNoteId);
            }

            // Create or update cached element objects from the database entities
            for (ElementEntity elementEntity : elementEntities) {
                switch (elementEntity.getContentType()) {
                    case INK_CONTENT:
                        InkElement updatedInkElement = new InkElement(elementEntity);
                        if (inkSpaceElementMap.containsKey(updatedInkElement.getId())) {
                            InkElement inkElement = (InkElement) inkSpaceElementMap.get(updatedInkElement.getId());
                            inkElement.updateElementValues(updatedInkElement);
                        } else {
                            inkSpaceElementMap.put(updatedInkElement.getId(), updatedInkElement);
                        }
                        break;

                    case IMAGE_CONTENT:
                        ImageElement updatedImageElement = new ImageElement(elementEntity);
                        if (inkSpaceElementMap.containsKey(updatedImageElement.getId())) {
                            ImageElement imageElement = (ImageElement) inkSpaceElementMap.get(updatedImageElement.getId());
                            imageElement.updateElementValues(updatedImageElement);
                        } else {
                            inkSpaceElementMap.put(updatedImageElement.getId(), updatedImageElement);
                        }
                        break;
                    case TEXT_CONTENT:
                        TextElement updatedTextElement = new TextElement(elementEntity);
                        if (inkSpaceElementMap.containsKey(updatedTextElement.getId())) {
                            TextElement textElement = (TextElement) inkSpaceElementMap.get(updatedTextElement.getId());
                            textElement.updateElementValues(updatedTextElement);
                        } else {
                            inkSpaceElementMap.put(updatedTextElement.getId(), updatedTextElement);
                        }
                        break;

                    case GENERIC_CONTENT:
                        GenericElement updatedGenericElement = new GenericElement(elementEntity);
                        if (inkSpaceElementMap.containsKey(updatedGenericElement.getId())) {
                            GenericElement genericElement = (GenericElement) inkSpaceElementMap.get(updatedGenericElement.getId());
                            genericElement.updateElementValues(updatedGenericElement);
                        } else {
                            inkSpaceElementMap.put(updatedGenericElement.getId(), updatedGenericElement);
                        }
                        break;
                }
            }
            // Returns a new list, so callers may modify it without touching the cache. The order
            // follows HashMap iteration, not the element order.
            return new ArrayList<>(inkSpaceElementMap.values());

        } catch (Exception exception) {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Delete an element from the page.
     * Note: We do perform auto synchronization after this operation - if autoUpload true.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.INTERNAL_ERROR : Unable to delete InkSpaceElement from database.
     * - CloudError.CLOUD_UPDATE_IN_PROGRESS : Meta data update is in progress on document.
     *
     * @param elementId   Id of the element that should be deleted.
     *
     * @return delete status
     *
     * @throws CloudError
     */
    public int deleteElement(int elementId) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getDocumentId());

        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ElementEntity elementEntity = elementDao.getElement(elementId);
                int state;
                // An element that never got a server id and is not mid-upload exists only locally,
                // so its row is deleted outright and no sync is started. Otherwise it is only
                // marked deleted, so the deletion can still be sent to the server.
                if (elementEntity.getServerId() == -1 && elementEntity.getSyncStatus() != InkSpaceFileManager.SyncStatus.SYNCING.ordinal()) {
                    ElementDao elementDaodel = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    state = elementDaodel.deleteElement(elementId);
                    // The cached object is detached and evicted only when the database reports at
                    // least one affected row. With a state of 0 the cached object stays usable.
                    if (state > 0 && inkSpaceElementMap.containsKey(elementId)) {
                        InkSpaceElement element = inkSpaceElementMap.get(elementId);
                        element.removeReference();
                        inkSpaceElementMap.remove(elementId);
                    }

                } else {
                    ElementDao elementDaodel = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    state = elementDaodel.updateDeleteStatus(elementId, getId(), getDocumentId());

                    //Auto sync
                    UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    int autoUpload = userDao.getAutoUploadStatus();
                    if (autoUpload == 1) {
                        UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        uploadSyncManager.syncDocument(documentId);
                    }
                    if (state > 0 && inkSpaceElementMap.containsKey(elementId)) {
                        InkSpaceElement inkElement = inkSpaceElementMap.get(elementId);
                        inkElement.removeReference();
                        inkSpaceElementMap.remove(elementId);
                    }

                }
                return state;
            } catch (Exception e) {
                // A CloudError passes through unchanged. Any other exception falls out of the
                // catch and becomes INTERNAL_ERROR below.
                if (e instanceof CloudError)
                    throw (CloudError) e;
            }
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get Element by elementId from database and return respective object whether it is InkElement/ImageElement/TextElement/GenericElement.
     *  <P>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     *
     * @param elementId Id of the element to get from database.
     *
     * @throws CloudError
     */
    public InkSpaceElement getElement(int elementId) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try{
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity elementEntity = elementDao.getElement(elementId);
            // Fetching a single element also refreshes or fills the cache entry for that id. An
            // unknown content type returns null and leaves the cache unchanged.
            switch (elementEntity.getContentType()) {
                case INK_CONTENT:
                    InkElement updatedInkElement = new InkElement(elementEntity);
                    if (inkSpaceElementMap.containsKey(updatedInkElement.getId())) {
                        InkElement inkElement = (InkElement) inkSpaceElementMap.get(updatedInkElement.getId());
                        inkElement.updateElementValues(updatedInkElement);
                    } else {
                        inkSpaceElementMap.put(updatedInkElement.getId(), updatedInkElement);
                    }
                    return inkSpaceElementMap.get(elementId);

                case IMAGE_CONTENT:
                    ImageElement updatedImageElement = new ImageElement(elementEntity);
                    if (inkSpaceElementMap.containsKey(updatedImageElement.getId())) {
                        ImageElement imageElement = (ImageElement) inkSpaceElementMap.get(updatedImageElement.getId());
                        imageElement.updateElementValues(updatedImageElement);
                    } else {
                        inkSpaceElementMap.put(updatedImageElement.getId(), updatedImageElement);
                    }
                    return inkSpaceElementMap.get(elementId);
                case TEXT_CONTENT:
                    TextElement updatedTextElement = new TextElement(elementEntity);
                    if (inkSpaceElementMap.containsKey(updatedTextElement.getId())) {
                        TextElement textElement = (TextElement) inkSpaceElementMap.get(updatedTextElement.getId());
                        textElement.updateElementValues(updatedTextElement);
                    } else {
                        inkSpaceElementMap.put(updatedTextElement.getId(), updatedTextElement);
                    }
                    return inkSpaceElementMap.get(elementId);
                case GENERIC_CONTENT:
                    GenericElement updatedGenericElement = new GenericElement(elementEntity);
                    if (inkSpaceElementMap.containsKey(updatedGenericElement.getId())) {
                        GenericElement genericElement = (GenericElement) inkSpaceElementMap.get(updatedGenericElement.getId());
                        genericElement.updateElementValues(updatedGenericElement);
                    } else {
                        inkSpaceElementMap.put(updatedGenericElement.getId(), updatedGenericElement);
                    }
                    return inkSpaceElementMap.get(elementId);
                default:
                    return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. Every failure, including a CloudError, is reported as
        // INTERNAL_ERROR.
        throw CloudError.INTERNAL_ERROR;
    }

    /**
     * This function will trigger page synchronization if the document is successfully saved on server (server id is made).
     * Call this method only when auto sync is OFF else page is already synced after add/delete/update operation.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.DOCUMENT_CONFLICTED
     * - CloudError.DOCUMENT_NOT_SYNCED : Document is not sync because it is not uploaded on server.
     * - CloudError.WIFI_NOT_AVAILABLE : user has chosen wifi sync only but wifi is not available
     * - CloudError.NO_NETWORK_ERROR : There is no network
     * - CloudError.VERSION_UPDATE_REQUIRED : Version update is required
     *
     * @throws CloudError
     */
    public void sync() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);

        try {
            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            int docServerId = documentDao.getServerId(documentId);
            boolean docConflictStatus = documentDao.isDocumentConflicted(documentId);
            // The conflict check runs before the server-id check, so a conflicted document reports
            // DOCUMENT_CONFLICTED even if it has never been uploaded.
            if (docConflictStatus) {
                InkLog.w(TAG, "Upload Failed - Document is in conflicted state");
                throw CloudError.DOCUMENT_CONFLICTED;
            } else if (docServerId <= 0) {
                throw CloudError.DOCUMENT_NOT_SYNCED;
            }

            //CHECK NETWORK
            int isOnline = Utilities.isOnline() ? 1 : 0;
            // When offline, the page is recorded as pending in the database before the error is
            // thrown, so the sync can be retried later. The Wi-Fi-only setting changes only which
            // error the caller sees.
            if (isOnline == 0) {
                InkLog.w(TAG, "No network available");
                UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                processedData.setPageId(id);
                processedData.setType(UploadSyncManager.SYNC_TYPE.PAGE);
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(processedData, false);

                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                if (userDao.getWifiSyncStatus() == 1) {
                    throw CloudError.WIFI_NOT_AVAILABLE;
                }
                throw CloudError.NO_NETWORK_ERROR;
            }

            // The page is queued for later in the same way before VERSION_UPDATE_REQUIRED is
            // thrown.
            if (UploadSyncManager.isVersionUpdateRequired()) {
                UploadSyncManager.ProcessedData processedData = new UploadSyncManager.ProcessedData();
                processedData.setPageId(id);
                processedData.setType(UploadSyncManager.SYNC_TYPE.PAGE);
                UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addProcessedDataToDB(processedData, false);

                throw CloudError.VERSION_UPDATE_REQUIRED;
            }

            UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            uploadSyncManager.syncPage(id);

        } catch (Exception exception) {
            exception.printStackTrace();
            // The errors thrown inside the try, such as DOCUMENT_CONFLICTED, land here as well.
            // They are rethrown unchanged, except error code 4000, which is treated as nothing to
            // upload and returns normally.
            if (!(exception instanceof CloudError)) {
                throw CloudError.INTERNAL_ERROR;
            } else if (((CloudError) exception).getErrorCode() == 4000) {
                // No page changes to upload
                InkLog.w(TAG, "Page Sync - No changes to upload");
            } else {
                throw (CloudError) exception;
            }
        }
    }

    /**
     * This method is used to get the other version of conflicted page object.
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.NOT_CONFLICTED : page is not in conflict state
     *
     * @return the conflicted page object.
     * @throws CloudError
     */
    public ConflictedInkSpacePage getConflictedVersion() throws CloudError {

        Utilities.throwErrorOnServiceDisabled(true);

        PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        boolean isConflicted = pageDao.isPageConflicted(id);

        if (!isConflicted) {
            InkLog.d(TAG, "Page not conflicted !!!");
            throw CloudError.NOT_CONFLICTED;
        }

        // The same PageDao instance is fetched again. getConflictedPage returns the other version
        // stored for this page id.
        pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
        PageEntity pageEntity = pageDao.getConflictedPage(id);

        return new ConflictedInkSpacePage(pageEntity);
    }

    /**
     * This method is used to resolve page conflict.
     * There are 3 Manage Conflict method present can be used, that resolve method helps us to resolve the page conflict as per our requirements.
     *
     * <p>
     * Below is the reason of error you might get from this function:
     * - CloudError.SERVICE_IS_DISABLED : Service is not started properly
     * - CloudError.DOCUMENT_RESOLVING_CONFLICT : document conflict resolving is in progress, can not perform resolving conflict
     * - CloudError.PAGE_RESOLVING_CONFLICT : page conflict resolving is in progress, can not perform resolving conflict
     * - CloudError.NOT_CONFLICTED : page is not in conflict state
     *
     * @throws CloudError
     */
    public void manageConflict(InkSpaceDocument.ManageConflict resolveMethod) throws CloudError {

        Utilities.throwErrorOnServiceDisabled(true);
        // All three checks and the resolution run under GLOBAL_EDIT_LOCK, so no edit can
        // interleave between confirming the conflict and applying the chosen version.
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            boolean isConflicted = pageDao.isPageConflicted(id);
            // The conflict is checked first, so a page that is not conflicted reports
            // NOT_CONFLICTED even while a document resolve is in progress.
            if (!isConflicted) {
                InkLog.d(TAG, "Page not conflicted !!!");
                throw CloudError.NOT_CONFLICTED;
            }

            DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // No page resolution may start while the containing document's conflict is being
            // resolved. No second resolution may start while one is already running on this page.
            boolean isDocumentResolving = documentDao.isDocumentConflictResolvingInProgress(getDocumentId());
            if (isDocumentResolving) {
                InkLog.d(TAG, "Resolving document conflict. Please perform this action later.");
                throw CloudError.DOCUMENT_RESOLVING_CONFLICT;
            }

            boolean isPageResolving = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflictResolvingInProgress(getId());
            if (isPageResolving) {
                InkLog.d(TAG, "Resolving page conflict. Please perform this action later.");
                throw CloudError.PAGE_RESOLVING_CONFLICT;
            }

            switch (resolveMethod) {
                case MANAGE_CONFLICT_KEEP_LOCAL_VERSION:
                    pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    pageDao.manageConflictWithLocalVersion(getId());
                    break;

                case MANAGE_CONFLICT_KEEP_SERVER_VERSION:
                    // The server copy is fetched before resolving. getConflictedVersion checks the
                    // conflict again and throws NOT_CONFLICTED if the state changed.
                    ConflictedInkSpacePage pageCopyForUseServerVersion = getConflictedVersion();
                    pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    pageDao.manageConflictWithServerVersion(pageCopyForUseServerVersion, true);
                    break;

                case MANAGE_CONFLICT_SAVE_AS_NEW:

                    //Use both version: page will be saved as a new page
                    ConflictedInkSpacePage pageCopyForUseBothVersion = getConflictedVersion();
                    pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    pageDao.manageConflictWithBothVersion(pageCopyForUseBothVersion);
                    break;
            }
        }
    }


    /**
     * No file descriptors are written, so 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field. Adding or reordering a
        // field here without changing both sides corrupts every later value.
        dest.writeInt(id);
        dest.writeInt(documentId);
        dest.writeInt(index);
        dest.writeInt(version);
        dest.writeLong(createDate);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(lastSyncDate);
        dest.writeInt(isDeleted ? 1 : 0);
        dest.writeInt(isInSync ? 1 : 0);
        dest.writeInt(isConflicted ? 1 : 0);
    }


    /**
     * Copies only the displayed values. id and documentId identify the page and are kept, and
     * isInSync and isConflicted are not taken from the argument.
     */
    public void updatePageValues(InkSpacePage inkSpacePage) {
        this.index=inkSpacePage.index;
        this.version=inkSpacePage.version;
        this.createDate=inkSpacePage.createDate;
        this.lastModifiedDate=inkSpacePage.lastModifiedDate;
        this.lastSyncDate=inkSpacePage.lastSyncDate;
        this.isDeleted=inkSpacePage.isDeleted;

        // Elements are refreshed only if this object has already handed some out. An empty cache
        // is left empty, and getElements fills it on demand.
        if (inkSpaceElementMap.size() != 0) {
            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ArrayList<ElementEntity> elementEntities = elementDao.getElements(getDocumentId(), getId());

                ArrayList<Integer> needToDeleteElements = new ArrayList<>();
                // Same reconciliation as in getElements: evict ids with no row, then update or add
                // the rest.
                for (Integer pageId : inkSpaceElementMap.keySet()) {
                    needToDeleteElements.add(pageId);
                    for (ElementEntity page : elementEntities) {
                        if (page.getLocalId() == pageId) {
                            needToDeleteElements.remove(pageId);
                        }
                    }
                }

                for (Integer deleteNoteId : needToDeleteElements) {
                    inkSpaceElementMap.remove(deleteNoteId);
                }

                // Create or update cached element objects from the database entities
                for (ElementEntity elementEntity : elementEntities) {
                    switch (elementEntity.getContentType()) {
                        case INK_CONTENT:
                            InkElement updatedInkElement = new InkElement(elementEntity);
                            if (inkSpaceElementMap.containsKey(updatedInkElement.getId())) {
                                InkElement inkElement = (InkElement) inkSpaceElementMap.get(updatedInkElement.getId());
                                inkElement.updateElementValues(updatedInkElement);
                            } else {
                                inkSpaceElementMap.put(updatedInkElement.getId(), updatedInkElement);
                            }
                            break;

                        case IMAGE_CONTENT:
                            ImageElement updatedImageElement = new ImageElement(elementEntity);
                            if (inkSpaceElementMap.containsKey(updatedImageElement.getId())) {
                                ImageElement imageElement = (ImageElement) inkSpaceElementMap.get(updatedImageElement.getId());
                                imageElement.updateElementValues(updatedImageElement);
                            } else {
                                inkSpaceElementMap.put(updatedImageElement.getId(), updatedImageElement);
                            }
                            break;
                        case TEXT_CONTENT:
                            TextElement updatedTextElement = new TextElement(elementEntity);
                            if (inkSpaceElementMap.containsKey(updatedTextElement.getId())) {
                                TextElement textElement = (TextElement) inkSpaceElementMap.get(updatedTextElement.getId());
                                textElement.updateElementValues(updatedTextElement);
                            } else {
                                inkSpaceElementMap.put(updatedTextElement.getId(), updatedTextElement);
                            }
                            break;

                        case GENERIC_CONTENT:
                            GenericElement updatedGenericElement = new GenericElement(elementEntity);
                            if (inkSpaceElementMap.containsKey(updatedGenericElement.getId())) {
                                GenericElement genericElement = (GenericElement) inkSpaceElementMap.get(updatedGenericElement.getId());
                                genericElement.updateElementValues(updatedGenericElement);
                            } else {
                                inkSpaceElementMap.put(updatedGenericElement.getId(), updatedGenericElement);
                            }
                            break;
                    }
                }
            } catch (CloudError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks this object as detached and cascades the detach to every cached element, then drops
     * them. Later getElements or getElement calls would fill the cache again from the database.
     */
    public void removeReference() {
        this.isRemoved=true;
        for (InkSpaceElement element : inkSpaceElementMap.values()) {
            element.removeReference();
        }
        inkSpaceElementMap.clear();
    }
}
