/*
 * Wraps a conflicted element of generic content type. It adds no fields, so its parcel layout is
 * exactly the base element's, and writeToParcel and the private Parcel constructor only delegate
 * to the superclass. CREATOR lets Android rebuild instances from a Parcel.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

public class ConflictedGenericElement extends ConflictedInkSpaceElement implements Parcelable {

    public ConflictedGenericElement(ElementEntity conflictedInkSpaceElement) {
        super(conflictedInkSpaceElement);
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private ConflictedGenericElement(Parcel in) {
        super(in);
    }

    public static final Creator<ConflictedGenericElement> CREATOR = new Creator<ConflictedGenericElement>() {
        @Override
        public ConflictedGenericElement createFromParcel(Parcel in) {
            return new ConflictedGenericElement(in);
        }

        @Override
        public ConflictedGenericElement[] newArray(int size) {
            return new ConflictedGenericElement[size];
        }
    };
}
