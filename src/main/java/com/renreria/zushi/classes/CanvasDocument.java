/*
 * Represents a canvas document whose elements are kept in an in-memory map that mirrors the
 * element rows ElementDao returns for this document id and page id. The create, delete and
 * preview-image methods check service state and pending updates through Utilities. They write
 * through DocumentDao or ElementDao while holding UploadSyncManager.GLOBAL_EDIT_LOCK, then ask
 * UploadSyncManager to sync the document when UserDao reports an auto-upload status of 1. The read
 * methods build wrapper objects from entities but copy their values into wrappers already cached,
 * so references handed out earlier stay current. Parcelling carries only the superclass fields and
 * the preview-image flag.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Document and page ids come from InkSpaceDocument through getId and getPageId; the per-document
 * element queries below scope by both.
 */
public class CanvasDocument extends InkSpaceDocument{

    private static final String TAG = "CanvasDocument";

    /**
     * Cache of element wrappers keyed by element id. The LinkedHashMap keeps insertion order, so
     * getElements lists surviving elements in the order they were first cached, with newly seen
     * ones after them. The map is not parcelled, so an unparcelled document starts with it empty.
     */
    public HashMap<Integer,InkSpaceElement> inkSpaceElementMap = new LinkedHashMap<Integer,InkSpaceElement>();

    /**
     * Cached copy of the stored preview-image status, where true stands for a stored value of 1;
     * isPreviewImageRequired reads only this field, never the database.
     */
    private boolean previewImageStatus;

    /**
     * Reads the superclass fields first and then one int, in the same order writeToParcel writes
     * them; any value other than 1 gives false.
     */
    private CanvasDocument(Parcel in) {
        super(in);
        previewImageStatus = in.readInt() == 1;
    }

    /**
     * Any stored status other than 1, including 0, yields false.
     */
    public CanvasDocument(DocumentEntity entity){
        super(entity);
        previewImageStatus = entity.getPreviewImageStatus() == 1 ;

    }
    /**
     * Stores the preview image on a new thread named Cloud-CDSetPreviewImage and returns at once.
     * All errors, the service and pending-update checks included, reach the caller only through
     * zushiHandler, which may be null. The handler runs on that background thread while
     * GLOBAL_EDIT_LOCK is held, so other threads entering an edit method wait until it returns.
     */
    public void setPreviewImage(final byte[] previewImage, final CloudResponseHandler<Integer> zushiHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
                    try {
                        Utilities.throwErrorOnServiceDisabled(true);
                        Utilities.throwErrorOnPendingUpdates(getId());
                        DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).savePreviewImage( previewImage
                                , true, getId());
                        // Success is reported as 200 before the auto-upload step; if onSuccess
                        // itself throws, the outer catch below also calls onFailure with
                        // INTERNAL_ERROR.
                        if (zushiHandler != null)
                            zushiHandler.onSuccess(200);

                        // Failures in the auto-upload check or the sync are only logged, since by
                        // this point the image is saved and success has been reported.
                        try {
                            UserDao dao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                            int status =  dao.getAutoUploadStatus();
                            if(status == 1){
                                UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                                uploadSyncManager.syncDocument(getId());
                            }
                        } catch (Exception e) {
                            InkLog.printStackTrace(e);
                        }
                    } catch (CloudError error) {
                        InkLog.printStackTrace(error);
                        if (zushiHandler != null)
                            zushiHandler.onFailure(error);
                    } catch (Exception e){
                        InkLog.printStackTrace(e);
                        if (zushiHandler != null)
                            zushiHandler.onFailure(CloudError.INTERNAL_ERROR);
                    }
                }
            }
        },"Cloud-CDSetPreviewImage").start();
    }

    /**
     * Throws when the service is disabled, otherwise returns the cached flag; unlike the setter it
     * does not check pending updates.
     */
    public boolean isPreviewImageRequired() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return previewImageStatus;
    }

    /**
     * Both checks run before the comparison, so they can throw even when the value would not
     * change. An unchanged value only logs a warning and writes nothing, and the lock is taken
     * only on the path that writes.
     */
    public void setPreviewImageRequired( boolean isRequired) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        if (previewImageStatus == isRequired) {
            InkLog.w(TAG, "Preview image status is already " + isRequired);
        } else {
            synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
                try {
                    DocumentDao dao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // The database is written before the field, so a failing update leaves the
                    // cached flag as it was. If the sync step then throws, the field has already
                    // changed but the caller still gets INTERNAL_ERROR.
                    dao.updatePreviewImageStatus(getId(),isRequired ? 1 : 0);
                    previewImageStatus = isRequired;

                    UserDao userDao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                    int status =  userDao.getAutoUploadStatus();
                    if(status == 1){
                        UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        uploadSyncManager.syncDocument(getId());
                    }
                } catch (CloudError e){
                    throw e;
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                    throw CloudError.INTERNAL_ERROR;
                }
            }
        }
    }
    /**
     * Creates an ink element row under this document and page, triggers a sync when auto-upload is
     * on, then wraps the entity and caches it under its id. The two checks throw their CloudError
     * directly, but inside the try every exception, CloudError included, becomes INTERNAL_ERROR. A
     * failing sync therefore leaves the new row stored while the element is neither cached nor
     * returned.
     */
    public InkElement createInkElement()throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                ElementEntity entity = elementDao.createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT, InkSpaceElement.CONTENT_TYPE.INK_CONTENT);
                UserDao userDao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                int status =  userDao.getAutoUploadStatus();
                if(status == 1){
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // The sync uses the document id stored on the new entity rather than getId().
                    uploadSyncManager.syncDocument(entity.getDocumentId());
                }
                InkElement element = new InkElement(entity);
                inkSpaceElementMap.put(element.getId(),element);
                return element;
            } catch (Exception e) {
                e.printStackTrace();

                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Same steps as createInkElement, with IMAGE_CONTENT and an ImageElement wrapper.
     */
    public ImageElement createImageElement()throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                ElementEntity entity = elementDao.createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT, InkSpaceElement.CONTENT_TYPE.IMAGE_CONTENT);
                UserDao userDao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                int status =  userDao.getAutoUploadStatus();
                if(status == 1){
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(entity.getDocumentId());
                }
                ImageElement element = new ImageElement(entity);
                inkSpaceElementMap.put(element.getId(), element);
                return element;
            } catch (Exception e) {
                e.printStackTrace();

                throw CloudError.INTERNAL_ERROR;
            }
        }
    }



    /**
     * Same steps as createInkElement, with TEXT_CONTENT and a TextElement wrapper.
     */
    public TextElement createTextElement()throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                ElementEntity entity = elementDao.createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT, InkSpaceElement.CONTENT_TYPE.TEXT_CONTENT);
                UserDao userDao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                int status =  userDao.getAutoUploadStatus();
                if(status == 1){
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(entity.getDocumentId());
                }
                TextElement element = new TextElement(entity);
                inkSpaceElementMap.put(element.getId(), element);
                return element;
            } catch (Exception e) {
                e.printStackTrace();

                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Same steps as createInkElement, with GENERIC_CONTENT and a GenericElement wrapper.
     */
    public GenericElement createGenericElement()throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                ElementEntity entity = elementDao.createElement(getId(), getPageId(), InkSpaceElement.PARENT_TYPE.CANVAS_DOCUMENT, InkSpaceElement.CONTENT_TYPE.GENERIC_CONTENT);
                UserDao userDao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                int status =  userDao.getAutoUploadStatus();
                if(status == 1){
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(entity.getDocumentId());
                }
                GenericElement element = new GenericElement(entity);
                inkSpaceElementMap.put(element.getId(), element);
                return element;
            } catch (Exception e) {
                e.printStackTrace();

                throw CloudError.INTERNAL_ERROR;
            }
        }
    }


    /**
     * Reconciles the cache with the element rows stored for this document and page, then returns a
     * list of the cache. Unlike the edit methods it neither checks pending updates nor takes
     * GLOBAL_EDIT_LOCK. For example, with ids 3 and 5 cached and rows for 5 and 7 stored, 3 is
     * dropped, 5 is updated in place, 7 is added, and the result is [5, 7].
     */
    public ArrayList<InkSpaceElement> getElements()throws CloudError{
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ArrayList<ElementEntity> entities = elementDao.getElements(getId(),getPageId());
            ArrayList<Integer> needToDeleteElements = new ArrayList<Integer>();
            // Each cached id is added and then removed again when a stored row has the same local
            // id, leaving only ids with no matching row.
            for(Integer localId : inkSpaceElementMap.keySet()){
                needToDeleteElements.add(localId);
                for(ElementEntity entity: entities){
                    if(entity.getLocalId() == localId){
                        // Because localId is an Integer, this resolves to remove(Object) rather
                        // than remove(int index); a second match finds nothing left to remove.
                        needToDeleteElements.remove(localId);
                    }
                }
            }
            // Removal runs after the scan because removing from the map while iterating its keySet
            // would throw ConcurrentModificationException. Entries dropped here do not get
            // removeReference called, unlike in deleteElement.
            for(Integer deleteNoteId: needToDeleteElements){
                inkSpaceElementMap.remove(deleteNoteId);
            }
            // Each row is wrapped by content type; a cached wrapper with the same id takes the new
            // values through updateElementValues so its identity is kept, otherwise the new
            // wrapper is cached. A content type outside the four cases is skipped. If the cached
            // wrapper is of another class, the cast throws and the whole call fails with
            // INTERNAL_ERROR.
            for(ElementEntity entity: entities) {
                switch (entity.getContentType()) {
                    case INK_CONTENT:
                        InkElement updatedInkElement = new InkElement(entity);
                        if (inkSpaceElementMap.containsKey(updatedInkElement.getId())) {
                            InkElement element = (InkElement)inkSpaceElementMap.get(updatedInkElement.getId());
                            element.updateElementValues(updatedInkElement);
                        }else{
                            inkSpaceElementMap.put(updatedInkElement.getId(),updatedInkElement);
                        }
                        break;
                    case IMAGE_CONTENT:
                        ImageElement updatedImageElement = new ImageElement(entity);
                        if (inkSpaceElementMap.containsKey(updatedImageElement.getId())) {
                            ImageElement element = (ImageElement)inkSpaceElementMap.get(updatedImageElement.getId());
                            element.updateElementValues(updatedImageElement);
                        }else{
                            inkSpaceElementMap.put(updatedImageElement.getId(),updatedImageElement);
                        }
                        break;
                    case TEXT_CONTENT:
                        TextElement updatedTextElement = new TextElement(entity);
                        if (inkSpaceElementMap.containsKey(updatedTextElement.getId())) {
                            TextElement element = (TextElement)inkSpaceElementMap.get(updatedTextElement.getId());
                            element.updateElementValues(updatedTextElement);
                        }else{
                            inkSpaceElementMap.put(updatedTextElement.getId(),updatedTextElement);
                        }
                        break;
                    case GENERIC_CONTENT:
                        GenericElement updatedGenericElement = new GenericElement(entity);
                        if (inkSpaceElementMap.containsKey(updatedGenericElement.getId())) {
                            GenericElement element = (GenericElement)inkSpaceElementMap.get(updatedGenericElement.getId());
                            element.updateElementValues(updatedGenericElement);
                        }else{
                            inkSpaceElementMap.put(updatedGenericElement.getId(),updatedGenericElement);
                        }
                        break;
                }

            }
            // A fresh list is returned, so callers can reorder or shorten it without touching the
            // cache, though its elements are the cached instances.
            return new ArrayList<InkSpaceElement>(inkSpaceElementMap.values());
        }catch(Exception e){
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }

    }

    /**
     * Deletes or flags one element and returns the count ElementDao reports. The sync request runs
     * whatever the count is, and any exception becomes INTERNAL_ERROR.
     */
    public int deleteElement(int elementId)throws CloudError{
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ElementEntity elementEntity = elementDao.getElement(elementId);
                int result;
                // A row with server id -1 that is not in SYNCING state is deleted outright; any
                // other row is only flagged through updateDeleteStatus with this page and document
                // id.
                if(elementEntity.getServerId() == -1 && elementEntity.getSyncStatus()!= InkSpaceFileManager.SyncStatus.SYNCING.ordinal()){
                    result = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deleteElement(elementId);
                }else{
                    result = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDeleteStatus(elementId, getPageId(), getId());
                }
                UserDao userDao = UserDao.getInstance((CloudInkSpace.getCloudInkSpaceContext()));
                int status =  userDao.getAutoUploadStatus();
                if(status == 1){
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    // The sync targets the document id read from the element row before the
                    // delete.
                    uploadSyncManager.syncDocument(elementEntity.getDocumentId());
                }
                // The cached wrapper has removeReference called and is dropped only when the DAO
                // reports at least one affected row, so a zero count leaves the cache untouched.
                if(result>0){
                    if(inkSpaceElementMap.containsKey(elementId)) {
                        InkSpaceElement element = inkSpaceElementMap.get(elementId);
                        element.removeReference();
                        inkSpaceElementMap.remove(elementId);
                    }
                }
                return result;
            }catch(Exception e){
                e.printStackTrace();
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }
    /**
     * Loads one element row by id alone, not scoped to this document or page, refreshes or adds
     * its cached wrapper as getElements does, and returns the map entry for elementId. A content
     * type outside the four cases returns null. Any exception, including a failed cast when the
     * cached wrapper is of another class, becomes INTERNAL_ERROR; no lock is taken and pending
     * updates are not checked.
     */
    public InkSpaceElement getElement(int elementId)throws CloudError{
        Utilities.throwErrorOnServiceDisabled(true);
        try{
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity entity = elementDao.getElement(elementId);
            InkSpaceElement nsElement = null;
            switch (entity.getContentType()) {
                case INK_CONTENT:
                    InkElement updatedInkElement = new InkElement(entity);
                    if (inkSpaceElementMap.containsKey(updatedInkElement.getId())) {
                        InkElement element = (InkElement) inkSpaceElementMap.get(updatedInkElement.getId());
                        element.updateElementValues(updatedInkElement);
                    } else {
                        inkSpaceElementMap.put(updatedInkElement.getId(), updatedInkElement);
                    }
                    nsElement = inkSpaceElementMap.get(elementId);
                    break;
                case IMAGE_CONTENT:
                    ImageElement updatedImageElement = new ImageElement(entity);
                    if (inkSpaceElementMap.containsKey(updatedImageElement.getId())) {
                        ImageElement element = (ImageElement) inkSpaceElementMap.get(updatedImageElement.getId());
                        element.updateElementValues(updatedImageElement);
                    } else {
                        inkSpaceElementMap.put(updatedImageElement.getId(), updatedImageElement);
                    }
                    nsElement = inkSpaceElementMap.get(elementId);
                    break;
                case TEXT_CONTENT:
                    TextElement updatedTextElement = new TextElement(entity);
                    if (inkSpaceElementMap.containsKey(updatedTextElement.getId())) {
                        TextElement element = (TextElement) inkSpaceElementMap.get(updatedTextElement.getId());
                        element.updateElementValues(updatedTextElement);
                    } else {
                        inkSpaceElementMap.put(updatedTextElement.getId(), updatedTextElement);
                    }
                    nsElement = inkSpaceElementMap.get(elementId);
                    break;
                case GENERIC_CONTENT:
                    GenericElement updatedGenericElement = new GenericElement(entity);
                    if (inkSpaceElementMap.containsKey(updatedGenericElement.getId())) {
                        GenericElement element = (GenericElement) inkSpaceElementMap.get(updatedGenericElement.getId());
                        element.updateElementValues(updatedGenericElement);
                    } else {
                        inkSpaceElementMap.put(updatedGenericElement.getId(), updatedGenericElement);
                    }
                    nsElement = inkSpaceElementMap.get(elementId);
                    break;
            }
            return nsElement;
        } catch(Exception e){
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }




    /**
     * No special objects such as file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Appends the preview flag as 1 or 0 after the superclass fields, matching the read order of
     * the parcel constructor; the element cache is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(previewImageStatus ? 1 : 0);

    }
    /**
     * Android's Parcelable mechanism looks up this public static CREATOR field to rebuild
     * instances through the private parcel constructor.
     */
    public static final Parcelable.Creator<CanvasDocument> CREATOR
            = new Parcelable.Creator<CanvasDocument>() {
        public CanvasDocument createFromParcel(Parcel in) {
            return new CanvasDocument(in);
        }

        public CanvasDocument[] newArray(int size) {
            return new CanvasDocument[size];
        }
    };

    /**
     * Copies the superclass values and the preview flag from document, which must be a
     * CanvasDocument or the cast throws ClassCastException. Elements are refreshed only when some
     * are already cached, using the same drop, update and add steps as getElements. A CloudError
     * there is only printed, while other exceptions propagate to the caller.
     */
    @Override
    public void updateDocumentValues(InkSpaceDocument document) {
        super.updateDocumentValues(document);
        previewImageStatus = ((CanvasDocument)document).previewImageStatus;
        if(inkSpaceElementMap.size()!= 0){
            try{

                ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ArrayList<ElementEntity> elementEntities = elementDao.getElements(getId(),getPageId());
                ArrayList<Integer> needToDeleteElements = new ArrayList<Integer>();
                // The keys visited here are element ids, matched against each row's local id.
                for(Integer pageId : inkSpaceElementMap.keySet()){
                    needToDeleteElements.add(pageId);
                    for(ElementEntity entity: elementEntities){
                        if(entity.getLocalId() == pageId){
                            needToDeleteElements.remove(pageId);
                        }
                    }
                }
                // Deletion is deferred until after the key scan for the same
                // ConcurrentModificationException reason as in getElements.
                for(Integer deleteNoteId: needToDeleteElements){
                    inkSpaceElementMap.remove(deleteNoteId);
                }
                for(ElementEntity entity: elementEntities){
                    switch (entity.getContentType()) {
                        case INK_CONTENT:
                            InkElement updatedInkElement = new InkElement(entity);
                            if (inkSpaceElementMap.containsKey(updatedInkElement.getId())) {
                                InkElement element = (InkElement)inkSpaceElementMap.get(updatedInkElement.getId());
                                element.updateElementValues(updatedInkElement);
                            }else{
                                inkSpaceElementMap.put(updatedInkElement.getId(),updatedInkElement);
                            }
                            break;
                        case IMAGE_CONTENT:
                            ImageElement updatedImageElement = new ImageElement(entity);
                            if (inkSpaceElementMap.containsKey(updatedImageElement.getId())) {
                                ImageElement element = (ImageElement)inkSpaceElementMap.get(updatedImageElement.getId());
                                element.updateElementValues(updatedImageElement);
                            }else{
                                inkSpaceElementMap.put(updatedImageElement.getId(),updatedImageElement);
                            }
                            break;
                        case TEXT_CONTENT:
                            TextElement updatedTextElement = new TextElement(entity);
                            if (inkSpaceElementMap.containsKey(updatedTextElement.getId())) {
                                TextElement element = (TextElement)inkSpaceElementMap.get(updatedTextElement.getId());
                                element.updateElementValues(updatedTextElement);
                            }else{
                                inkSpaceElementMap.put(updatedTextElement.getId(),updatedTextElement);
                            }
                            break;
                        case GENERIC_CONTENT:
                            GenericElement updatedGenericElement = new GenericElement(entity);
                            if (inkSpaceElementMap.containsKey(updatedGenericElement.getId())) {
                                GenericElement element = (GenericElement)inkSpaceElementMap.get(updatedGenericElement.getId());
                                element.updateElementValues(updatedGenericElement);
                            }else{
                                inkSpaceElementMap.put(updatedGenericElement.getId(),updatedGenericElement);
                            }
                            break;
                    }
                }
            } catch (CloudError cloudError){
                cloudError.printStackTrace();
            }
        }
    }

    /**
     * Releases each cached element through its own removeReference before clearing the map; a
     * later getElements call rebuilds the cache from the database.
     */
    @Override
    public void removeReference() {
        super.removeReference();
        for(InkSpaceElement element: inkSpaceElementMap.values()){
            element.removeReference();
        }
        inkSpaceElementMap.clear();
    }
}
