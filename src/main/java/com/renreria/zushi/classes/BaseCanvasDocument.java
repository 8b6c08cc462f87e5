package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;
import com.renreria.zushi.helpers.InkSpaceSyncDBHelper;

import java.util.ArrayList;

/** @hide */
public class BaseCanvasDocument extends BaseInkSpaceDocument {

    // Base-document entity fields
    private boolean previewImageStatus;
    private String previewImagePath;

    /**
     * Copies the shared fields through the superclass, then maps the stored preview status. Only
     * the value 1 counts as true; any other value reads as false.
     */
    public BaseCanvasDocument(DocumentEntity documentEntity) {
        super(documentEntity);
        previewImageStatus = (documentEntity.getPreviewImageStatus() == 1) ? true : false;
        previewImagePath = documentEntity.getPreviewImagePath();
    }

    /**
     * This method returns the status whether the document is requested to have a preview image. 
     * @return true if preview image is required for that document, otherwise false.
     */
    public boolean isPreviewImageRequired() {
        return previewImageStatus;
    }

    /**
     * Retrieves a list of Base-Elements of this document from the local storage.
     * @return list of Base-Elements.
     * @throws CloudError
     */
    public ArrayList<BaseInkSpaceElement> getElements() throws CloudError {
        // Loads the elements that belong to this document id and page id, then wraps each one by
        // its content type. An empty store gives an empty list, not null. Any exception from
        // storage or wrapping is logged and rethrown as CloudError.INTERNAL_ERROR.
        try {
            // Read base-elements from local storage.
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ArrayList<ElementEntity> elementsList = elementDao.getBaseElementList(getId(),  // Document id
                    getPageId());

            // Convert base-elements entity as base-elements.
            ArrayList<BaseInkSpaceElement> elementList = new ArrayList<BaseInkSpaceElement>();
            for (ElementEntity entity : elementsList) {
                // A content type outside these four cases is skipped, so the result can hold fewer
                // items than the stored list.
                switch (entity.getContentType()) {
                    case INK_CONTENT:
                        elementList.add(new BaseInkElement(entity));
                        break;
                    case IMAGE_CONTENT:
                        elementList.add(new BaseImageElement(entity));
                        break;
                    case TEXT_CONTENT:
                        elementList.add(new BaseTextElement(entity));
                        break;
                    case GENERIC_CONTENT:
                        elementList.add(new BaseGenericElement(entity));
                        break;
                }
            }
            return elementList;
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Retrieves a Base-Element of this document from the local storage.
     * @param elementId specifies the element-id.
     * @return Base-Element, or null for an unknown content type.
     * @throws CloudError
     */
    public BaseInkSpaceElement getElement(int elementId) throws CloudError {
        try {
            // Read base-element from local storage.
            InkSpaceSyncDBHelper cloudInkSpaceSyncHelper = InkSpaceSyncDBHelper.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementDao elementDao = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext());
            ElementEntity elementEntity = elementDao.getBaseElement(elementId, cloudInkSpaceSyncHelper);

            //Retrieves base-element from entity.
            BaseInkSpaceElement baseElement = null;
            // If no case matches, baseElement stays null. That is the null return described in the
            // javadoc.
            switch (elementEntity.getContentType()) {
                case INK_CONTENT:
                    baseElement = new BaseInkElement(elementEntity);
                    break;
                case IMAGE_CONTENT:
                    baseElement = new BaseImageElement(elementEntity);
                    break;
                case TEXT_CONTENT:
                    baseElement = new BaseTextElement(elementEntity);
                    break;
                case GENERIC_CONTENT:
                    baseElement = new BaseGenericElement(elementEntity);
                    break;
            }

            return baseElement;
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The superclass fields go first, then the status as 1 or 0, then the path. The Parcel
     * constructor must read them in this same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt((previewImageStatus) ? 1 : 0);
        out.writeString(previewImagePath);
    }

    public static final Parcelable.Creator<BaseCanvasDocument> CREATOR = new Parcelable.Creator<BaseCanvasDocument>() {
        public BaseCanvasDocument createFromParcel(Parcel in) {
            return new BaseCanvasDocument(in);
        }

        public BaseCanvasDocument[] newArray(int size) {
            return new BaseCanvasDocument[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote. Changing either side alone shifts every later field.
     */
    private BaseCanvasDocument(Parcel in) {
        super(in);
        previewImageStatus = (in.readInt() == 1) ? true : false;
        previewImagePath = in.readString();
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }
}
