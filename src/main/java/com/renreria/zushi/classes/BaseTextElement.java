/*
 * Lightweight text element that keeps no state of its own: building it from an ElementEntity or a
 * Parcel, and writing it to a Parcel, all defer to BaseInkSpaceElement, so its parcel layout is
 * the superclass layout.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Text element (lightweight representation).
 * */
public class BaseTextElement extends BaseInkSpaceElement
{
    public BaseTextElement(ElementEntity elementEntity)
    {
        super(elementEntity);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
    }

    /**
     * A CREATOR in this class makes unparcelling return a BaseTextElement rather than the
     * superclass type.
     */
    public static final Parcelable.Creator<BaseTextElement> CREATOR = new Parcelable.Creator<BaseTextElement>()
    {
        @Override
        public BaseTextElement createFromParcel(Parcel source)
        {
            return new BaseTextElement(source);
        }

        @Override
        public BaseTextElement[] newArray(int size)
        {
            return new BaseTextElement[size];
        }
    };

    /**
     * Private, so only CREATOR builds from a Parcel; the superclass must read the fields in the
     * order its writeToParcel wrote them.
     */
    private BaseTextElement(Parcel in)
    {
        super(in);
    }
}
