package com.renreria.zushi.classes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.entity.MetaDataEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that represents between local and server conflicted page.
 *
 */
public class ConflictedInkSpacePage implements Parcelable {
    /**
     * Fields are copied once from the entity, so this object does not follow later database
     * changes.
     */
    private int documentId;      //< document id
    private int id;              //< page id
    private int index;           //< page index
    private int version;         //< page version
    private long createDate;     //< page create date
    private long lastModifiedDate;  //< page last modified date
    private long lastSyncDate;      //< page last sync date
    private boolean isDeleted;  //< flag - page is deleted

    /**
     * Simple data constructor
     * @param pageEntity
     */
    public ConflictedInkSpacePage(PageEntity pageEntity) {
        // The id is the local id, not a server id; the metadata and element lookups below all
        // query the conflicted tables with it.
        this.id = pageEntity.getLocalId();
        this.documentId = pageEntity.getDocumentId();
        this.index = pageEntity.getPageIndex();
        this.version = pageEntity.getVersion();
        this.createDate = pageEntity.getCreatedDate();
        this.lastModifiedDate = pageEntity.getLastModifiedDate();
        this.lastSyncDate = pageEntity.getLastSyncDate();
        // Only a delete status of exactly 1 counts as deleted; any other value reads as false.
        this.isDeleted = pageEntity.getDeleteStatus() == 1;
    }

    /**
     * Gets the ConflictedInkSpacePage id.
     *
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the document id of ConflictedInkSpacePage.
     *
     * @return the document id
     */
    public int getDocumentId() {
        return documentId;
    }

    /**
     * Gets the ConflictedInkSpacePage index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Gets the ConflictedInkSpacePage version.
     *
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * Gets date when conflicted page was created.
     *
     * @return
     *      The date when page was created (current device locale) in timestamp.
     */
    public long getCreateDate() {
        return createDate;
    }

    /**
     * Date of last modification.
     *
     * @return
     *      The date of last modification (current device locale) in timestamp.
     */
    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * Date of last sync.
     *
     * @return
     *      The date of last sync (current device locale) in timestamp.
     */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    /**
     * Determines whether the page is deleted or not.
     * @return true, if the page is deleted.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Gets the ConflictedInkSpacePage MetaData.
     *
     * @param key the key
     *
     * @return the MetaData
     *
     * @throws CloudError if not successful
     *
     * @see {@link com.renreria.zushi.api.CloudError}
     */
    public String getMetaData(String key) throws CloudError {
        try {
            Context context = CloudInkSpace.getCloudInkSpaceContext();
            PageDao pageDao = PageDao.getInstance(context);

            // Looks the key up against this page's local id and returns null, not an error, when
            // no entry exists.
            MetaDataEntity metaData = pageDao.getConflictedMetadata(getId(), key);
            return (metaData != null) ? metaData.getValue() : null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            // Any failure, including a DAO or context error, is logged and rethrown as
            // INTERNAL_ERROR, so the original cause is only in the log.
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get all the MetaData for the ConflictedInkSpacePage.
     *
     * @throws CloudError if not successful
     *
     * @see {@link com.renreria.zushi.api.CloudError}
     */
    public HashMap<String, String> getMetaDataList(String packageName) throws CloudError {
        try {
            Context context = CloudInkSpace.getCloudInkSpaceContext();
            PageDao pageDao = PageDao.getInstance(context);
            List<MetaDataEntity> metaData = pageDao.getMetaDataListConflicted(getId());
            // The list is copied before conversion; a null list from the DAO would throw here and
            // surface as INTERNAL_ERROR.
            return MetaDataEntity.convertAsMap(new ArrayList<>(metaData));
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Get element list of the page
     * @return ArrayList of ConflictedInkSpaceElement
     * @throws CloudError -> See {@link com.renreria.zushi.api.CloudError}
     */
    public ArrayList<ConflictedInkSpaceElement> getElements() throws CloudError {
        try {
            Context context = CloudInkSpace.getCloudInkSpaceContext();
            ElementDao elementDao = ElementDao.getInstance(context);

            ArrayList<ElementEntity> elementEntityList = elementDao
                    .getConflictedElementList(getDocumentId(), getId());
            // Starts empty, so the caller gets an empty list, never null, when the page has no
            // conflicted elements.
            ArrayList<ConflictedInkSpaceElement> elementList = new ArrayList<>();

            // Elements with a content type not listed below are skipped, so the result can be
            // shorter than the stored list.
            for (ElementEntity elementEntity : elementEntityList) {
                switch (elementEntity.getContentType()) {
                    case INK_CONTENT:
                        elementList.add(new ConflictedInkElement(elementEntity));
                        break;
                    case IMAGE_CONTENT:
                        elementList.add(new ConflictedImageElement(elementEntity));
                        break;
                    case TEXT_CONTENT:
                        elementList.add(new ConflictedTextElement(elementEntity));
                        break;
                    case GENERIC_CONTENT:
                        elementList.add(new ConflictedGenericElement(elementEntity));
                        break;
                    default:
                        break;
                }
            }
            return elementList;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Gets the conflicted element of the page.
     *
     *
     * @param elementId the element id
     *
     * @return the element
     *
     * @throws CloudError if not successful
     *
     * @see {@link com.renreria.zushi.api.CloudError}
     */
    public ConflictedInkSpaceElement getElement(int elementId) throws CloudError {
        try {
            ConflictedInkSpaceElement element = null;

            Context context = CloudInkSpace.getCloudInkSpaceContext();
            ElementDao elementDao = ElementDao.getInstance(context);

            // If the lookup yields null, the getContentType call throws and the caller receives
            // INTERNAL_ERROR.
            ElementEntity elementEntity = elementDao.getConflictedElement(elementId);

            // An unlisted content type leaves element null, and null is returned rather than an
            // error.
            switch (elementEntity.getContentType()) {
                case INK_CONTENT:
                    element = new ConflictedInkElement(elementEntity);
                    break;
                case IMAGE_CONTENT:
                    element = new ConflictedImageElement(elementEntity);
                    break;
                case TEXT_CONTENT:
                    element = new ConflictedTextElement(elementEntity);
                    break;
                case GENERIC_CONTENT:
                    element = new ConflictedGenericElement(elementEntity);
                    break;
                default:
                    break;
            }
            return element;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor field for field;
        // changing one side only shifts and corrupts every later value.
        dest.writeInt(this.id);
        dest.writeInt(this.documentId);
        dest.writeInt(this.index);
        dest.writeInt(this.version);
        dest.writeLong(this.createDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        // The flag travels as an int, 1 or 0, and is read back with == 1.
        dest.writeInt(this.isDeleted ? 1:0);
    }

    protected ConflictedInkSpacePage(Parcel in) {
        this.id = in.readInt();
        this.documentId = in.readInt();
        this.index = in.readInt();
        this.version = in.readInt();
        this.createDate = in.readLong();
        this.lastModifiedDate = in.readLong();
        this.lastSyncDate = in.readLong();
        this.isDeleted = in.readInt() == 1;
    }

    /**
     * Required by Parcelable so that unparceling rebuilds a ConflictedInkSpacePage.
     */
    public static final Creator<ConflictedInkSpacePage> CREATOR = new Creator<ConflictedInkSpacePage>() {
        @Override
        public ConflictedInkSpacePage createFromParcel(Parcel source) {
            return new ConflictedInkSpacePage(source);
        }

        @Override
        public ConflictedInkSpacePage[] newArray(int size) {
            return new ConflictedInkSpacePage[size];
        }
    };
}
