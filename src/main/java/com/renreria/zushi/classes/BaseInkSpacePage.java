package com.renreria.zushi.classes;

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
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base Ink Space Page. Represents all pages without the possibility to change content information.
 */
public class  BaseInkSpacePage implements Parcelable
{
    /*
    * Ink Space Page Id
    * */
    private int id;

    /*
    * Ink Space Page Document Id
    * */
    private int documentId;

    /*
    * Ink Space Page Index
    * */
    private int index;

    /*
    * Ink Space Page Version
    * */
    private int version;

    /*
    * Ink Space Page Create Date
    * */
    private long createDate;

    /*
    * Ink Space Page last Modified Date
    * */
    private long lastModifiedDate;

    /*
    * Ink Space Page last Sync Date
    * */
    private long lastSyncDate;

    /*
    * Ink Space Page Delete Status
    * */
    private boolean isDeleted;

    /*
    * Create Page with the given Parameters
    */
    public BaseInkSpacePage(PageEntity pageEntity)
    {
        // Copies every field from the entity once; with no setters here, this page does not track
        // later changes to the stored row.
        this.id = pageEntity.getLocalId();
        this.documentId = pageEntity.getDocumentId();
        this.index = pageEntity.getPageIndex();
        this.version = pageEntity.getVersion();
        this.createDate = pageEntity.getCreatedDate();
        this.lastModifiedDate = pageEntity.getLastModifiedDate();
        this.lastSyncDate = pageEntity.getLastSyncDate();
        // Only a delete status of exactly 1 marks the page deleted; 0 or any other value reads as
        // not deleted.
        this.isDeleted = (pageEntity.getDeleteStatus() == 1);
    }

    /*
    * Get Page Id
    * @return int Page Id
    * */
    public int getId()
    {
        return id;
    }

    /*
    * Returns the Id of the document, to which this page belongs.
    * @return int Page Document Id
    * */
    public int getDocumentId()
    {
        return documentId;
    }

    /*
    * Get Page Index
    * @return int Page Index
    * */
    public int getIndex()
    {
        return index;
    }

    /*
    * Returns the version of the page locally.
    * @return int locally version
    * */
    public int getVersion()
    {
        return version;
    }

    /*
    * Returns the timestamp of creating the page.
    * @return long creating timestamp
    * */
    public long getCreateDate()
    {
        return createDate;
    }

    /*
    * Returns the last timestamp of modification of the page.
    * @return long last modified date timestamp
    * */
    public long getLastModifiedDate()
    {
        return lastModifiedDate;
    }

    /*
    * Returns the last timestamp, when the page changes were successfully synchronized with the server
    * @return long last sync date timestamp
    * */
    public long getLastSyncDate()
    {
        return lastSyncDate;
    }

    /*
    * Returns the delete status of the page.
    * @return boolean delete status of the page.
    * */
    public boolean isDeleted()
    {
        return isDeleted;
    }

    /*
    * Returns the metadata for the given parameter name for this page.
    * @param name of the metaData
    * @exception CloudError INTERNAL_ERROR
    * @return String metaData String
    * */
    public String getMetaData(String name) throws CloudError
    {
        try
        {
            // Any exception from the lookup is logged and replaced by INTERNAL_ERROR, so callers
            // never see the original cause.
            PageDao helper = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            MetaDataEntity metaDataEntity = helper.getBaseMetadata(getId(), name);
            // A name with no stored entry yields null rather than an error.
            return (metaDataEntity != null) ?  metaDataEntity.getValue() : null;
        }
        catch(Exception exception)
        {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /*
    * Returns all metadata of this page.
    * @exception CloudError INTERNAL_ERROR
    * @return HashMap<String, String> metaData map
    * */
    public HashMap<String, String> getMetaDataList() throws CloudError
    {
        try
        {
            PageDao helper = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The ArrayList copy throws if the DAO returns null, which surfaces as INTERNAL_ERROR
            // instead of an empty map.
            ArrayList<MetaDataEntity> metaDataEntityList = new ArrayList<>(helper.getMetaDataListBase(getId()));

            return MetaDataEntity.convertAsMap(metaDataEntityList);
        }
        catch(Exception exception)
        {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
    * Returns a list of current page synchronized elements. The type of element depends on the element content type.
    * @return ArrayList<BaseInkSpaceElement> list of current page elements.
    * */
    public ArrayList<BaseInkSpaceElement> getElements()  throws CloudError
    {
        try
        {
            ElementDao helper = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The query is scoped by both the document id and this page's id.
            ArrayList<ElementEntity> elementEntityList =   helper.getBaseElementList(getDocumentId(), getId());
            ArrayList<BaseInkSpaceElement> elementList = new ArrayList<>();
            for (ElementEntity elementEntity : elementEntityList)
            {
                // A null content type makes the enum switch throw, turning the whole call into
                // INTERNAL_ERROR.
                switch (elementEntity.getContentType())
                {
                    case INK_CONTENT:
                    {
                        BaseInkElement baseInkElement = new BaseInkElement(elementEntity);
                        elementList.add(baseInkElement);
                        break;
                    }
                    case IMAGE_CONTENT:
                    {
                        BaseImageElement baseImageElement = new BaseImageElement(elementEntity);
                        elementList.add(baseImageElement);
                        break;
                    }
                    case TEXT_CONTENT:
                    {
                        BaseTextElement baseTextElement = new BaseTextElement(elementEntity);
                        elementList.add(baseTextElement);
                        break;
                    }
                    case GENERIC_CONTENT:
                    {
                        BaseGenericElement baseGenericElement = new BaseGenericElement(elementEntity);
                        elementList.add(baseGenericElement);
                        break;
                    }
                    // Unknown content types are dropped silently, so the result can hold fewer
                    // elements than are stored for the page.
                    default:
                        break;
                }
            }
            return elementList;
        }
        catch(Exception exception)
        {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
    * Returns element from current page with specified element Id. The type of element depends on the element content type.
    * @param elementId element Id, which should be requested.
    * @see com.renreria.zushi.api.CloudError#INTERNAL_ERROR If any internal error occurred
    * @return BaseInkSpaceElement Element from document with specified element Id
    * */
    public BaseInkSpaceElement getElement(int elementId) throws CloudError
    {
        try
        {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementDao helper = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The lookup is keyed by elementId alone; this page's id is not passed.
            ElementEntity entity =  helper.getBaseElement(elementId, dbHelper);
            BaseInkSpaceElement element = null;
            // A null entity or null content type throws here and becomes INTERNAL_ERROR.
            switch (entity.getContentType())
            {
                case INK_CONTENT:
                    element = new BaseInkElement(entity);
                    break;
                case IMAGE_CONTENT:
                    element = new BaseImageElement(entity);
                    break;
                case TEXT_CONTENT:
                    element = new BaseTextElement(entity);
                    break;
                case GENERIC_CONTENT:
                    element = new BaseGenericElement(entity);
                    break;
            }
            // With no default branch, an unrecognised content type returns null instead of
            // throwing.
            return element;
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Android needs this static CREATOR to rebuild the page from a Parcel; a subclass without its
     * own would unparcel as this base type.
     */
    public static final Parcelable.Creator<BaseInkSpacePage> CREATOR = new Parcelable.Creator<BaseInkSpacePage>()
    {
        @Override
        public BaseInkSpacePage createFromParcel(Parcel source)
        {
            return new BaseInkSpacePage(source);
        }

        @Override
        public BaseInkSpacePage[] newArray(int size)
        {
            return new BaseInkSpacePage[size];
        }
    };

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the read order in the Parcel constructor exactly; a new field has
        // to go into both at the same position.
        dest.writeInt(this.id);
        dest.writeInt(this.documentId);
        dest.writeInt(this.index);
        dest.writeInt(this.version);
        dest.writeLong(this.createDate);
        dest.writeLong(this.lastModifiedDate);
        dest.writeLong(this.lastSyncDate);
        // The boolean is stored as 1 or 0 and read back as true only for 1.
        dest.writeInt(this.isDeleted ? 1: 0);
    }

    /**
     * Protected so subclasses can read these fields first through super(in), then their own,
     * mirroring their writeToParcel.
     */
    protected BaseInkSpacePage(Parcel in)
    {
        this.id = in.readInt();
        this.documentId = in.readInt();
        this.index = in.readInt();
        this.version = in.readInt();
        this.createDate = in.readLong();
        this.lastModifiedDate = in.readLong();
        this.lastSyncDate = in.readLong();
        this.isDeleted = in.readInt() == 1;
    }
}
