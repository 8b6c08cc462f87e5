/*
 * Exposes the pages of a document that is in conflict between the local store and the server, plus
 * a flag telling whether a preview image is required. Page reads use the PageDao singleton
 * obtained from the CloudInkSpace context, keyed by the id this class inherits. Each returned
 * PageEntity is wrapped in a snapshot page object. Every read logs any exception it catches and
 * throws CloudError.INTERNAL_ERROR in its place. Parcelling appends the flag after the superclass
 * fields, so the write order and the read order must stay in step.
 */
package com.renreria.zushi.classes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;

import java.util.ArrayList;

public class ConflictedPageDocument extends ConflictedInkSpaceDocument implements Parcelable {
    /**
     * True only when the entity's preview image status is exactly 1; any other value gives false.
     * It is set once, in a constructor, and has no setter.
     */
    private boolean isPreviewImageRequired; //< preview image required status flag

    /**
     * Simple data constructor
     * @param documentEntity
     */
    public ConflictedPageDocument(DocumentEntity documentEntity) {
        // The superclass is built first because getId(), which the page queries use, comes from
        // it.
        super(documentEntity);

        this.isPreviewImageRequired = documentEntity.getPreviewImageStatus() == 1;
    }

    /**
     * Gets the conflicted pages list
     *
     *
     * @return the page list
     *
     * @throws CloudError if not successful
     *
     * @see {@link com.renreria.zushi.api.CloudError}
     */
    public ArrayList<ConflictedInkSpacePage> getPageList() throws CloudError {
        // A null list from the DAO makes size() throw, and that also ends in
        // CloudError.INTERNAL_ERROR after logging.
        try {
            Context context = CloudInkSpace.getCloudInkSpaceContext();
            ArrayList<ConflictedInkSpacePage> conflictedInkSpacePageList = new ArrayList<>();

            PageDao pageDao = PageDao.getInstance(context);
            ArrayList<PageEntity> ConflictedPageEntity_List =
                    pageDao.getConflictedPageList(getId());

            // With no conflicted pages the loop is skipped and an empty, non-null list is
            // returned.
            if (ConflictedPageEntity_List.size() > 0){
                for (PageEntity pageEntity : ConflictedPageEntity_List) {
                    // Each page copies the entity's primitive fields at this moment, so later
                    // changes in the store do not show up in it.
                    conflictedInkSpacePageList.add(new ConflictedInkSpacePage(pageEntity));
                }
            }
            return conflictedInkSpacePageList;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Gets the conflicted pages list from document.
     *
     * @param page_startIndex the starting index
     * @param page_count the number of pages
     *
     * @return the conflicted pages from document.
     *
     * @throws CloudError if not successful
     *
     * @see {@link com.renreria.zushi.api.CloudError}
     */
    public ArrayList<ConflictedInkSpacePage> getPageList(int page_startIndex, int page_count) throws CloudError {
        try {
            Context context = CloudInkSpace.getCloudInkSpaceContext();
            ArrayList<ConflictedInkSpacePage> conflictedInkSpacePageList = new ArrayList<>();

            PageDao pageDao = PageDao.getInstance(context);
            // The start index and count go to the DAO unchanged, with no range check here, so the
            // DAO decides what out-of-range values do.
            ArrayList<PageEntity> ConflictedPageEntity_List =
                    pageDao.getConflictedPageList(getId(), page_startIndex, page_count);
            if ( ConflictedPageEntity_List.size() > 0){
                for (PageEntity pageEntity : ConflictedPageEntity_List) {
                    conflictedInkSpacePageList.add(new ConflictedInkSpacePage(pageEntity));
                }
            }
            return conflictedInkSpacePageList;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }


    /**
     * Looks the conflicted page up by its own id, without this document's id, and returns it as an
     * InkSpacePage rather than a ConflictedInkSpacePage.
     */
    public InkSpacePage getPage(int pageId) throws CloudError {
        try {
            Context context = CloudInkSpace.getCloudInkSpaceContext();
            PageDao pageDao = PageDao.getInstance(context);
            PageEntity pageEntity = pageDao.getConflictedPage(pageId);

            return new InkSpacePage(pageEntity);
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Determines whether is preview image required.
     * @return true, if preview image is required
     */
    public boolean isPreviewImageRequired() {
        return isPreviewImageRequired;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first. The flag is written as 1 or 0 so that the reader's == 1 test
        // restores it.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.isPreviewImageRequired ? 1:0);
    }

    /**
     * Reads in the order writeToParcel wrote: first the superclass fields, then the flag int.
     */
    private ConflictedPageDocument(Parcel in) {
        super(in);
        this.isPreviewImageRequired = in.readInt() == 1;
    }

    /**
     * Lets the Parcelable machinery rebuild ConflictedPageDocument instances, and arrays of them,
     * from a Parcel.
     */
    public static final Creator<ConflictedPageDocument> CREATOR = new Creator<ConflictedPageDocument>() {
        @Override
        public ConflictedPageDocument createFromParcel(Parcel source) {
            return new ConflictedPageDocument(source);
        }

        @Override
        public ConflictedPageDocument[] newArray(int size) {
            return new ConflictedPageDocument[size];
        }
    };
}
