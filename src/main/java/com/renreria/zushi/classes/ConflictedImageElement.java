/*
 * Wraps a conflicted element whose content type is image, adding nothing to the base element
 * state. Parceling simply delegates to the superclass, so the parcel layout matches the base class
 * field for field. Android uses CREATOR to recreate it from a Parcel.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

public class ConflictedImageElement extends ConflictedInkSpaceElement implements Parcelable {

    public ConflictedImageElement(ElementEntity conflictedInkSpaceElement) {
        super(conflictedInkSpaceElement);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private ConflictedImageElement(Parcel in) {
        super(in);
    }

    public static final Creator<ConflictedImageElement> CREATOR = new Creator<ConflictedImageElement>() {
        @Override
        public ConflictedImageElement createFromParcel(Parcel in) {
            return new ConflictedImageElement(in);
        }

        @Override
        public ConflictedImageElement[] newArray(int size) {
            return new ConflictedImageElement[size];
        }
    };

}
