/*
 * Wraps a stored element of IMAGE_CONTENT type, as BaseCanvasDocument builds it, and makes it
 * Parcelable; data, metadata and all fields are inherited from BaseInkSpaceElement.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/** @hide */
public class BaseImageElement extends BaseInkSpaceElement {

    public BaseImageElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    /**
     * Android uses this to rebuild the element from a parcel through the private constructor
     * below.
     */
    public static final Parcelable.Creator<BaseImageElement> CREATOR = new Parcelable.Creator<BaseImageElement>() {
        public BaseImageElement createFromParcel(Parcel in) {
            return new BaseImageElement(in);
        }

        public BaseImageElement[] newArray(int size) {
            return new BaseImageElement[size];
        }
    };

    private BaseImageElement(Parcel in) {
        super(in);
    }
}
