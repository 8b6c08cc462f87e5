/*
 * Image element that holds no fields of its own: building from an ElementEntity, writing to a
 * parcel and reading back all go through InkSpaceElement, while CREATOR makes unparceling return
 * an ImageElement.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Class which represents image element.
 *
 */
public class ImageElement extends InkSpaceElement {
	
	public ImageElement(ElementEntity elementEntity) {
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

	/**
	 * Reads back through the base class exactly what writeToParcel wrote, so both must change
	 * together.
	 */
	private ImageElement(Parcel in) {
		super(in);
	}

	/**
	 * Lets unparceling rebuild an ImageElement rather than the base type.
	 */
	public static final Parcelable.Creator<ImageElement> CREATOR = new Parcelable.Creator<ImageElement>() {
		@Override
		public ImageElement createFromParcel(Parcel source) {
			return new ImageElement(source);
		}

		@Override
		public ImageElement[] newArray(int size) {
			return new ImageElement[size];
		}
	};
}
