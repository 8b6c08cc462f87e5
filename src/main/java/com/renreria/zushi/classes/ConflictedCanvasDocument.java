/*
 * Represents a canvas-type document caught in a sync conflict, adding preview-image fields to the
 * shared conflicted-document state and loading its conflicted elements on demand. The constructor
 * copies values from a DocumentEntity. getElements and getElement query ElementDao on each call
 * and wrap every row in the element subclass that matches its content type. Parcel support writes
 * the base fields first and then the two preview fields, and the private Parcel constructor reads
 * them back in that same order.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.dao.ElementDao;
import com.renreria.zushi.entity.DocumentEntity;
import com.renreria.zushi.entity.ElementEntity;

import java.util.ArrayList;

public class ConflictedCanvasDocument extends ConflictedInkSpaceDocument implements Parcelable {
    private boolean previewImageStatus;
    private String previewImagePath;

    public ConflictedCanvasDocument(DocumentEntity conflictedDocument) {
        super(conflictedDocument);
        // A status of 1 means a preview image is required; 0 or any other value maps to false.
        previewImageStatus = conflictedDocument.getPreviewImageStatus() == 1;
        previewImagePath = conflictedDocument.getPreviewImagePath();
    }

    public boolean isPreviewImageRequired() {
        return previewImageStatus;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    /**
     * Queries conflicted element rows for this document's local id and page id, then wraps each in
     * the matching subclass. A row whose content type fits no case is left out, so the result can
     * be shorter than the DAO list. Any exception is logged and surfaced as INTERNAL_ERROR.
     */
    public ArrayList<ConflictedInkSpaceElement> getElements() throws CloudError {
        try {
            ArrayList<ElementEntity> elementEntityList = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                    .getConflictedElementList(getId(), getPageId());

            ArrayList<ConflictedInkSpaceElement> conflictedInkSpaceElementList = new ArrayList<>();

            for(ElementEntity elementEntity : elementEntityList) {
                switch (elementEntity.getContentType()) {
                    case INK_CONTENT:
                        conflictedInkSpaceElementList.add(new ConflictedInkElement(elementEntity));
                        break;
                    case IMAGE_CONTENT:
                        conflictedInkSpaceElementList.add(new ConflictedImageElement(elementEntity));
                        break;
                    case TEXT_CONTENT:
                        conflictedInkSpaceElementList.add(new ConflictedTextElement(elementEntity));
                        break;
                    case GENERIC_CONTENT:
                        conflictedInkSpaceElementList.add(new ConflictedGenericElement(elementEntity));
                        break;
                }
            }

            return conflictedInkSpaceElementList;
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    /**
     * Looks up one conflicted element by its local id, and returns null if its content type
     * matches no case. Any exception, such as one raised by the DAO or by an element constructor,
     * is reported as INTERNAL_ERROR.
     */
    public ConflictedInkSpaceElement getElement(int elementId) throws CloudError {
        try {
            ElementEntity elementEntity = ElementDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                    .getConflictedElement(elementId);
            ConflictedInkSpaceElement conflictedInkSpaceElement = null;
            switch (elementEntity.getContentType()) {
                case INK_CONTENT:
                    conflictedInkSpaceElement = new ConflictedInkElement(elementEntity);
                    break;
                case IMAGE_CONTENT:
                    conflictedInkSpaceElement = new ConflictedImageElement(elementEntity);
                    break;
                case TEXT_CONTENT:
                    conflictedInkSpaceElement = new ConflictedTextElement(elementEntity);
                    break;
                case GENERIC_CONTENT:
                    conflictedInkSpaceElement = new ConflictedGenericElement(elementEntity);
                    break;
            }
            return conflictedInkSpaceElement;
        } catch (Exception e) {
            e.printStackTrace();
            throw CloudError.INTERNAL_ERROR;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields must come first because the Parcel constructor calls super(in) before it
        // reads the preview fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(previewImageStatus ? 1 : 0);
        dest.writeString(previewImagePath);
    }

    private ConflictedCanvasDocument(Parcel in) {
        super(in);
        previewImageStatus = in.readInt() == 1;
        previewImagePath = in.readString();
    }

    public static final Creator<ConflictedCanvasDocument> CREATOR = new Creator<ConflictedCanvasDocument>() {
        @Override
        public ConflictedCanvasDocument createFromParcel(Parcel in) {
            return new ConflictedCanvasDocument(in);
        }

        @Override
        public ConflictedCanvasDocument[] newArray(int size) {
            return new ConflictedCanvasDocument[size];
        }
    };
}
