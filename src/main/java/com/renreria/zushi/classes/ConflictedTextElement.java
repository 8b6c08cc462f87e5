/*
 * Wraps a text-content ElementEntity as a conflicted element. All state and parcelling live in
 * ConflictedInkSpaceElement, and this subclass adds only its own type, so callers such as
 * ConflictedInkSpacePage.getElements can tell text elements apart.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Class which represents text element.
 *
 */
public class ConflictedTextElement extends ConflictedInkSpaceElement {

    public ConflictedTextElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private ConflictedTextElement(Parcel in) {
        super(in);
    }

    /**
     * The parcel holds only superclass fields, so it is this Creator that decides the concrete
     * type when the object is rebuilt.
     */
    public static final Parcelable.Creator<ConflictedTextElement> CREATOR = new Parcelable.Creator<ConflictedTextElement>() {
        @Override
        public ConflictedTextElement createFromParcel(Parcel source) {
            return new ConflictedTextElement(source);
        }

        @Override
        public ConflictedTextElement[] newArray(int size) {
            return new ConflictedTextElement[size];
        }
    };
}
