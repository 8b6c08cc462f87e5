/*
 * Text element that holds no fields of its own: building from an ElementEntity, writing to a
 * parcel and reading back all go through InkSpaceElement, while CREATOR makes unparceling return a
 * TextElement.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Class which represents text element.
 *
 */
public class TextElement extends InkSpaceElement {
	
	public TextElement(ElementEntity elementEntity) {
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
	private TextElement(Parcel in) {
		super(in);
	}

	/**
	 * Lets unparceling rebuild an TextElement rather than the base type.
	 */
	public static final Parcelable.Creator<TextElement> CREATOR = new Parcelable.Creator<TextElement>() {
		@Override
		public TextElement createFromParcel(Parcel source) {
			return new TextElement(source);
		}

		@Override
		public TextElement[] newArray(int size) {
			return new TextElement[size];
		}
	};
}
