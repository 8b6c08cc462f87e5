/*
 * Marks an InkSpaceElement that holds ink content. It adds no fields, and both construction from
 * an ElementEntity and parcelling are delegated to InkSpaceElement.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Class which represents ink element.
 *
 */
public class InkElement extends InkSpaceElement {
	
	public InkElement(ElementEntity elementEntity) {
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

	private InkElement(Parcel in) {
		super(in);
	}

	/**
	 * Lets a Parcel rebuild an InkElement through the private constructor, which reads only
	 * superclass fields.
	 */
	public static final Parcelable.Creator<InkElement> CREATOR = new Parcelable.Creator<InkElement>() {
		@Override
		public InkElement createFromParcel(Parcel source) {
			return new InkElement(source);
		}

		@Override
		public InkElement[] newArray(int size) {
			return new InkElement[size];
		}
	};
}
