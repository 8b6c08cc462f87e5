package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.InkSpaceFileManager;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.DocumentDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * @class PageDocument
 * @brief The type Page document.
 */
public class PageDocument extends InkSpaceDocument implements Parcelable {

    /**
     * Log tag for this class's warnings.
     */
    private final static String TAG = "PageDocument";

    /**
     * Android unmarshals a PageDocument through this public static CREATOR, and the private Parcel
     * constructor below must read fields in the same order writeToParcel writes them.
     */
    public static final Creator<PageDocument> CREATOR = new Creator<PageDocument>() {
        @Override
        public PageDocument createFromParcel(Parcel in) {
            return new PageDocument(in);
        }

        @Override
        public PageDocument[] newArray(int size) {
            return new PageDocument[size];
        }
    };
    /**
     * Cached pages of this document, keyed by local page id.
     */
    public HashMap<Integer, InkSpacePage> inkSpacePageMap = new LinkedHashMap<>();
    private boolean isPreviewImageRequired;
    /**
     * Reads the parent's fields first, then one int for the preview flag. This mirrors
     * writeToParcel: super fields, then 1 or 0.
     */
    private PageDocument(Parcel in) {
        super(in);
        isPreviewImageRequired = in.readInt() == 1;
    }

    /**
     * Instantiates a new Page document.
     *
     * @param documentEntity
     *            the document entity
     */
    public PageDocument(DocumentEntity documentEntity) {
        super(documentEntity);
        // Only a stored status of exactly 1 means required. Any other value reads as false.
        this.isPreviewImageRequired = documentEntity.getPreviewImageStatus() == 1;
    }

    /**
     * @brief
     * This method is used to create a so called 'fresh' new page inside a PageDocument.
     *
     * @throws CloudError a CloudError exception
     */
    public InkSpacePage createPage() throws CloudError {
        // Both checks run before the lock is taken, so a disabled service or a document with
        // pending updates fails without waiting on other edits.
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());

        // if another thread try create page for document
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            // Runs under UploadSyncManager.GLOBAL_EDIT_LOCK, the same lock deletePage and
            // setPreviewImageRequired hold, so page edits on this document are serialized.
            try {

                // create page
                PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).createPage(getId());

                // fetch isAutoSync
                UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                // A status of 1 means auto upload is on. Any other value skips the sync here.
                int autoUploadStatus = userDao.getAutoUploadStatus();

                // syn document only if auto upload is ON
                if (autoUploadStatus == 1) {
                    UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    uploadSyncManager.syncDocument(pageEntity.getDocumentId());
                }

                // The page is cached only after the row is created and any sync call returns. If
                // syncDocument throws, the row still exists but the page is not cached and the
                // caller gets an error.
                InkSpacePage page = new InkSpacePage(pageEntity);
                inkSpacePageMap.put(page.getId(), page);
                return page;

            } catch (Exception e) {
                // A CloudError passes through unchanged. Any other exception is reported as
                // INTERNAL_ERROR.
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                }
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * Deletes a page of this document.
     *
     * @param pageId the local id of the page
     * @return the delete status
     * @throws CloudError a CloudError exception
     */
    public int deletePage(int pageId) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());

        // if another thread try delete page for document
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                // The conflict check comes before any branch, so a conflicted page is never
                // deleted or marked deleted here.
                PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPage(pageId);
                boolean isConflicted = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).isPageConflicted(pageId);
                int result;
                // if page is in conflicted state, don't delete
                if (isConflicted) {
                    InkLog.w(TAG, "Failed- Page is in conflicted state !!!!");
                    throw CloudError.PAGE_CONFLICTED;
                }

                // if page has never been uploaded to the server DELETE for local
                if (pageEntity.getServerId() == -1L &&
                        pageEntity.getSyncStatus() != InkSpaceFileManager.SyncStatus.SYNCING.ordinal()) {

                    // delete page data
                    result = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePage(pageId);
                    // A hard delete applies to pages never uploaded (server id -1) and to pages
                    // whose conflict was resolved with option 2. Neither applies while the page is
                    // SYNCING, and no sync is queued for either.
                    if (result > 0) {

                        // update indexes of the remaining pages
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageIndexOnDelete(
                                null, pageEntity.getDocumentId(), pageEntity.getPageIndex());
                    }
                    if (result > 0 && inkSpacePageMap.containsKey(pageId)) {

                        // remove from pages map
                        InkSpacePage page = inkSpacePageMap.get(pageId);
                        // Releases the cached page before the map drops it.
                        page.removeReference();
                        inkSpacePageMap.remove(pageId);
                    }

                    // if page is deleted from conflicted state with resolve option delete, no sync is needed
                } else if (pageEntity.getResolveConflict() == 2 && pageEntity.getSyncStatus() !=
                        InkSpaceFileManager.SyncStatus.SYNCING.ordinal()) {

                    // delete page data
                    result = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).deletePage(pageId);
                    if (result > 0) {

                        // update indexes of the remaining pages
                        PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageIndexOnDelete(
                                null, pageEntity.getDocumentId(), pageEntity.getPageIndex());
                    }
                    if (result > 0 && inkSpacePageMap.containsKey(pageId)) {

                        // remove from pages map
                        InkSpacePage page = inkSpacePageMap.get(pageId);
                        page.removeReference();
                        inkSpacePageMap.remove(pageId);
                    }
                } else {

                    // update the page delete bit to be deleted
                    result = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updateDeleteStatus(pageId, getId());

                    // update indexes of the remaining pages
                    PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).updatePageIndexOnDelete(
                            null, pageEntity.getDocumentId(), pageEntity.getPageIndex());

                    // fetch isAutoSync and fetch server handler
                    UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    int autoUploadStatus = userDao.getAutoUploadStatus();

                    // sync queue only if auto upload is ON
                    if (autoUploadStatus == 1) {
                        UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        uploadSyncManager.syncDocument(pageEntity.getDocumentId());
                    }

                    // remove from pages map
                    if (result > 0 && inkSpacePageMap.containsKey(pageId)) {
                        InkSpacePage page = inkSpacePageMap.get(pageId);
                        page.removeReference();
                        inkSpacePageMap.remove(pageId);
                    }
                }
                // The row count from whichever DAO call ran. It is 0 when nothing matched.
                return result;
            } catch (Exception e) {
                // Unlike createPage, the stack trace is logged before rethrowing.
                InkLog.printStackTrace(e);
                if (e instanceof CloudError) {
                    throw (CloudError) e;
                }
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }

    /**
     * @brief
     * This method is used to fetch all pages list for the current document
     *
     * @throws CloudError a CloudError exception
     */
    public ArrayList<InkSpacePage> getPageList() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {
            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ArrayList<PageEntity> pageEntities = pageDao.getPageList(getId());
            ArrayList<Integer> deletePageList = new ArrayList<>();

            // fetch pages to be deleted
            for (Integer id : inkSpacePageMap.keySet()) {
                deletePageList.add(id);
                for (PageEntity nEntity : pageEntities) {
                    if (nEntity.getLocalId() == id.intValue()) {
                        // id is an Integer, so this calls remove(Object) and drops the value
                        // itself, not the element at position id.
                        deletePageList.remove(id);
                    }
                }
            }

            // delete all pages list
            for (int deleteNoteId : deletePageList) {
                inkSpacePageMap.remove(deleteNoteId);
            }

            // generate pages list
            for (PageEntity pageEntity : pageEntities) {
                if (inkSpacePageMap.containsKey(pageEntity.getLocalId())) {
                    InkSpacePage page = inkSpacePageMap.get(pageEntity.getLocalId());
                    InkSpacePage updatePage = new InkSpacePage(pageEntity);
                    // Updating in place keeps the InkSpacePage instances already handed to callers
                    // current, instead of replacing them.
                    page.updatePageValues(updatePage);
                } else {
                    inkSpacePageMap.put(pageEntity.getLocalId(), new InkSpacePage(pageEntity));
                }
            }

            // The result is ordered by page index, not by map order.
            return generateSortedList();
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Fetches a range of pages of the current document.
     *
     * @param startIndex the index of the first page
     * @param length the number of pages
     * @return the array list
     * @throws CloudError a CloudError exception
     */
    public ArrayList<InkSpacePage> getPageList(int startIndex, int length) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {

            PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ArrayList<PageEntity> pageEntities = pageDao.getPageList(getId(), startIndex, length);

            ArrayList<Integer> deletePageList = new ArrayList<>();

            // fetch pages to be deleted
            for (Integer id : inkSpacePageMap.keySet()) {
                deletePageList.add(id);
                for (PageEntity nEntity : pageEntities) {
                    if (nEntity.getLocalId() == id.intValue()) {
                        deletePageList.remove(id);
                    }
                }
            }

            // delete all pages list
            for (int deleteNoteId : deletePageList) {
                inkSpacePageMap.remove(deleteNoteId);
            }

            // generate pages list
            for (PageEntity pageEntity : pageEntities) {
                if (inkSpacePageMap.containsKey(pageEntity.getLocalId())) {
                    InkSpacePage page = inkSpacePageMap.get(pageEntity.getLocalId());
                    InkSpacePage updatePage = new InkSpacePage(pageEntity);
                    page.updatePageValues(updatePage);
                } else {
                    inkSpacePageMap.put(pageEntity.getLocalId(), new InkSpacePage(pageEntity));
                }
            }

            return generateSortedList();
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }

    }

    /**
     * Fetches a single page of the current document.
     *
     * @param pageId the local id of the page
     * @return the page
     * @throws CloudError a CloudError exception
     */
    public InkSpacePage getPage(int pageId) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        try {

            PageEntity pageEntity = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getPage(pageId);
            InkSpacePage updatePage = new InkSpacePage(pageEntity);
            // Always returns the cached instance, refreshed from storage, so repeated calls for
            // the same id yield the same object.
            if (inkSpacePageMap.containsKey(pageId)) {
                InkSpacePage page = inkSpacePageMap.get(pageId);
                page.updatePageValues(updatePage);
            } else {
                inkSpacePageMap.put(pageId, updatePage);
            }
            return inkSpacePageMap.get(pageId);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }




    /**
     * @brief
     * This method is used to get the value of currently set preview image status.
     *
     * @return true if preview image is set, false otherwise
     *
     * @throws CloudError a CloudError exception
     */
    public boolean isPreviewImageRequired() throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        return isPreviewImageRequired;
    }

    /**
     * @brief
     * This method is used to specify that a preview image of this pageDocument is required or not
     *
     * @param status
     * preview value
     *
     * @throws CloudError a CloudError exception
     */
    public void setPreviewImageRequired(boolean status) throws CloudError {
        Utilities.throwErrorOnServiceDisabled(true);
        Utilities.throwErrorOnPendingUpdates(getId());

        // Fast path outside the lock for a call that would change nothing.
        if (this.isPreviewImageRequired == status) {
            InkLog.w(TAG, "Preview image status is already " + status);
            return;
        }

        // if another thread try edit page for document
        synchronized (UploadSyncManager.GLOBAL_EDIT_LOCK) {
            try {
                // Checked again under the lock, because another thread may have set the same value
                // while this one waited.
                if (this.isPreviewImageRequired == status) {
                    InkLog.w(TAG, "Preview image status is already " + status);
                    return;
                }

                DocumentDao documentDao = DocumentDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                // Stored as 1 or 0, the same encoding the entity constructor reads back.
                int result = documentDao.updatePreviewImageStatus(getId(), status ? 1 : 0);
                this.isPreviewImageRequired = status;
                // A sync is requested only when a row was actually updated and auto upload is on
                // (status 1).
                if (result > 0) {
                    this.isPreviewImageRequired = status;
                    UserDao userDao = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                    int autoUploadStatus = userDao.getAutoUploadStatus();
                    if (autoUploadStatus == 1) {
                        UploadSyncManager uploadSyncManager = UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                        uploadSyncManager.syncDocument(getId());
                    }
                }
            } catch (Exception e) {
                InkLog.printStackTrace(e);
                // Every failure here, including a CloudError, is reported as INTERNAL_ERROR.
                throw CloudError.INTERNAL_ERROR;
            }
        }
    }


    /**
     * Describe contents int.
     *
     * @return the int
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Write to parcel.
     *
     * @param dest
     *            the dest
     * @param parcelableFlags
     *            the parcelable flags
     */
    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // Parent fields first, then the preview flag. The Parcel constructor reads them in this
        // order.
        super.writeToParcel(dest, parcelableFlags);
        dest.writeInt(this.isPreviewImageRequired ? 1 : 0);
    }

    /**
     * Copies the values of the given document and refreshes the cached pages.
     *
     * @param iDocument the document holding the new values
     */
    @Override
    public void updateDocumentValues(InkSpaceDocument iDocument) {
        super.updateDocumentValues(iDocument);
        // iDocument must be a PageDocument. Any other subtype throws ClassCastException here,
        // after the parent values are already copied.
        this.isPreviewImageRequired = ((PageDocument) iDocument).isPreviewImageRequired;
        // With an empty cache nothing is refreshed, and pages are loaded on the next getPageList
        // call.
        if (inkSpacePageMap.size() != 0) {
            try {
                PageDao pageDao = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
                ArrayList<PageEntity> pageEntities = pageDao.getPageList(getId());
                ArrayList<Integer> deletePageList = new ArrayList<>();

                // fetch pages to be deleted
                for (Integer id : inkSpacePageMap.keySet()) {
                    deletePageList.add(id);
                    for (PageEntity nEntity : pageEntities) {
                        if (nEntity.getLocalId() == id.intValue()) {
                            deletePageList.remove(id);
                        }
                    }
                }

                // delete all pages list
                for (int deleteNoteId : deletePageList) {
                    inkSpacePageMap.remove(deleteNoteId);
                }

                // generate pages list
                for (PageEntity pageEntity : pageEntities) {
                    if (inkSpacePageMap.containsKey(pageEntity.getLocalId())) {
                        InkSpacePage page = inkSpacePageMap.get(pageEntity.getLocalId());
                        InkSpacePage updatePage = new InkSpacePage(pageEntity);
                        page.updatePageValues(updatePage);
                    } else {
                        inkSpacePageMap.put(pageEntity.getLocalId(), new InkSpacePage(pageEntity));
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed. The document values stay updated, and the
                // cache may be only partly refreshed.
                InkLog.printStackTrace(e);
            }
        }
    }

    /**
     * Releases this document and all of its cached pages.
     */
    @Override
    public void removeReference() {
        // Releases every cached page as well, then empties the map so they cannot be reused.
        super.removeReference();
        for (InkSpacePage p : this.inkSpacePageMap.values()) {
            p.removeReference();
        }
        this.inkSpacePageMap.clear();
    }

    /**
     * Sorts a copy of the cached pages by index, ascending. For example, indexes 2, 0 and 1 come
     * back as 0, 1, 2.
     */
    private ArrayList<InkSpacePage> generateSortedList(){
        List<InkSpacePage> inkSpacePageList = new LinkedList<>(inkSpacePageMap.values());
        Collections.sort(inkSpacePageList, new Comparator<InkSpacePage>() {
            @Override
            public int compare(InkSpacePage page1, InkSpacePage page2)
            {
                int result = 0;
                try{
                    // If getIndex throws, the pair counts as equal. Collections.sort is stable, so
                    // such pages keep the map's insertion order.
                    result = Double.compare(page1.getIndex(), page2.getIndex());
                }catch (CloudError e){
                    // theoretically no exception should come
                }
                return result;
            }
        });

        return new ArrayList<>(inkSpacePageList);
    }
}
