/*
 * Wraps a stored element of INK_CONTENT type, as BaseCanvasDocument builds it, and makes it
 * Parcelable; it declares no fields, so its parcel holds only what BaseInkSpaceElement writes.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/** @hide */
public class BaseInkElement extends BaseInkSpaceElement {

    public BaseInkElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * New fields must be written here after super and read back in the same order by the parcel
     * constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<BaseInkElement> CREATOR = new Parcelable.Creator<BaseInkElement>() {
        public BaseInkElement createFromParcel(Parcel in) {
            return new BaseInkElement(in);
        }

        public BaseInkElement[] newArray(int size) {
            return new BaseInkElement[size];
        }
    };

    private BaseInkElement(Parcel in) {
        super(in);
    }
}
