/*
 * Wraps a stored element of GENERIC_CONTENT type, as BaseCanvasDocument builds it, and makes it
 * Parcelable; it holds no state of its own, so all fields come from BaseInkSpaceElement.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/** @hide */
public class BaseGenericElement extends BaseInkSpaceElement {

    public BaseGenericElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<BaseGenericElement> CREATOR = new Parcelable.Creator<BaseGenericElement>() {
        public BaseGenericElement createFromParcel(Parcel in) {
            return new BaseGenericElement(in);
        }

        public BaseGenericElement[] newArray(int size) {
            return new BaseGenericElement[size];
        }
    };

    /**
     * Only CREATOR calls this; super reads fields in the same order that writeToParcel wrote them.
     */
    private BaseGenericElement(Parcel in) {
        super(in);
    }
}
