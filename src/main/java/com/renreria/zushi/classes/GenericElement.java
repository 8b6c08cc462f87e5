/*
 * Marks an InkSpaceElement whose content is generic. Construction and parcelling defer entirely to
 * InkSpaceElement, and the class adds no fields of its own.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Class which represents generic element.
 *
 */
public class GenericElement extends InkSpaceElement {

	public GenericElement(ElementEntity elementEntity) {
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

	private GenericElement(Parcel in) {
		super(in);
	}
	
	/**
	 * Rebuilds a GenericElement from a Parcel written by writeToParcel, keeping the concrete
	 * subclass.
	 */
	public static final Parcelable.Creator<GenericElement> CREATOR = new Parcelable.Creator<GenericElement>() {
		@Override
		public GenericElement createFromParcel(Parcel source) {
			return new GenericElement(source);
		}

		@Override
		public GenericElement[] newArray(int size) {
			return new GenericElement[size];
		}
	};
}
