/*
 * Wraps a conflicted ink-content element without extra state, so construction from an
 * ElementEntity and both parcel directions just delegate to the base element class. The static
 * CREATOR is what Android calls to rebuild it, or an array of it, from a Parcel.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

public class ConflictedInkElement extends ConflictedInkSpaceElement implements Parcelable {

    public ConflictedInkElement(ElementEntity conflictedInkSpaceElement) {
        super(conflictedInkSpaceElement);
    }

    /**
     * No file descriptors are written, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private ConflictedInkElement(Parcel in) {
        super(in);
    }

    public static final Creator<ConflictedInkElement> CREATOR = new Creator<ConflictedInkElement>() {
        @Override
        public ConflictedInkElement createFromParcel(Parcel in) {
            return new ConflictedInkElement(in);
        }

        @Override
        public ConflictedInkElement[] newArray(int size) {
            return new ConflictedInkElement[size];
        }
    };

}
