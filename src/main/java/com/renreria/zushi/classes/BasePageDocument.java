package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.PageDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.PageEntity;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;

/**
 * Page document, a lightweight representation of an Ink Space document, used to get its pages.
 * */
public class BasePageDocument extends BaseInkSpaceDocument implements Parcelable
{
    /*
    * Ink Space Page document indicator, should document constists of preview image or not.
    * */
    private boolean isPreviewImageRequired;

    /*
    * Creates document with given parameters.
    * @param documentEntity an argument, which used to create document.
    * */
    public BasePageDocument(DocumentEntity documentEntity)
    {
        super(documentEntity);
        // Only a preview image status of exactly 1 means a preview image is required.
        isPreviewImageRequired =  (documentEntity.getPreviewImageStatus() == 1);
    }

    /**
     * Returns all available pages from document
     * @see BaseInkSpacePage
     * @see CloudError#INTERNAL_ERROR if any internal error occurred
     * @return ArrayList<BaseInkSpacePage> list of Base pages, which are belong to this document
     * */
    public ArrayList<BaseInkSpacePage> getPageList() throws CloudError
    {
        try
        {
            ArrayList<BaseInkSpacePage> baseInkSpacePageList = new ArrayList<>();
            // Returns an empty list, never null, when the document has no pages; a null from the
            // DAO would throw and become INTERNAL_ERROR.
            ArrayList<PageEntity> pageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBasePageList(this.getId());
            if (pageEntityList.size() > 0)
            {
                for (PageEntity pageEntity : pageEntityList)
                {
                    baseInkSpacePageList.add(new BaseInkSpacePage(pageEntity));
                }
            }
            return baseInkSpacePageList;
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
    * Returns pages in a specific range
    * @param startIndex page index to start
    * @param pageCount number of pages requested from given start index
    * @see CloudError#INTERNAL_ERROR if any internal error occurred
    * @return ArrayList<BaseInkSpacePage> requested pages
    * */
    public ArrayList<BaseInkSpacePage> getPageList(int startIndex, int pageCount) throws CloudError
    {
        try
        {
            ArrayList<BaseInkSpacePage> baseInkSpacePageList = new ArrayList<>();
            // startIndex and pageCount are passed on unchecked; their bounds and meaning are
            // decided by the DAO.
            ArrayList<PageEntity> pageEntityList = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getBasePageList(this.getId(), startIndex, pageCount);
            if (pageEntityList.size() > 0)
            {
                for (PageEntity pageEntity : pageEntityList)
                {
                    baseInkSpacePageList.add(new BaseInkSpacePage(pageEntity));
                }
            }
            return baseInkSpacePageList;
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Returns page from document with specified page Id
     * @param pageId Id of the page, which should be returned
     * @throws CloudError#INTERNAL_ERROR if any internal error occurred
     * @return InkSpacePage page, with provided page Id
    * */
    public InkSpacePage getPage(int pageId) throws CloudError
    {
        try
        {
            InkSpaceSyncDBHelper dbHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            PageDao helper = PageDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            // The lookup is keyed by pageId alone; this document's id is not passed.
            PageEntity entity =  helper.getBasePage(pageId, dbHelper);
            // An InkSpacePage, not a BaseInkSpacePage, is built from the entity.
            return new InkSpacePage(entity);
        }
        catch(Exception exception)
        {
            InkLog.printStackTrace(exception);
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
    * Returns whether a preview image is required.
    * @return boolean true, if preview image should be included in document
    * */
    public boolean isPreviewImageRequired()
    {
        return isPreviewImageRequired;
    }

    public static final Creator<BasePageDocument> CREATOR = new Creator<BasePageDocument>()
    {
        @Override
        public BasePageDocument createFromParcel(Parcel source)
        {
            return new BasePageDocument(source);
        }

        @Override
        public BasePageDocument[] newArray(int size)
        {
            return new BasePageDocument[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The base document's fields go first and the flag last; the Parcel constructor reads in
        // the same order, so super(in) must stay first there.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.isPreviewImageRequired ? 1 : 0);
    }

    /**
     * Private, so only CREATOR can rebuild this type from a Parcel.
     */
    private BasePageDocument(Parcel in)
    {
        super(in);
        this.isPreviewImageRequired = in.readInt() == 1;
    }
}
