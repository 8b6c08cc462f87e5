/*
 * Wraps an array of export items (Uris, Bitmaps or Files) as a list, together with an extras
 * Bundle. The static factories fix the element type.
 */
package com.renreria.mate.intent;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class IntentExportData<T> {
	private ArrayList<T> data;
	private Bundle extras;

	IntentExportData(T[] data, Bundle extras) {
		// A null array gives an empty list rather than null, so getData callers can iterate
		// without a check. Otherwise the list is sized to the array.
		this.data = (data != null) ? new ArrayList<T>(data.length) : new ArrayList<T>(0);
		if (data != null)
			Collections.addAll(this.data, data);
		this.extras = extras;
	}

	public ArrayList<T> getData() {
		return this.data;
	}

	public Bundle getExtras() {
		return this.extras;
	}

	public static IntentExportData<Uri> getUriExportData(Uri[] data, Bundle extras) {
		return new IntentExportData<Uri>(data, extras);
	}

	public static IntentExportData<Bitmap> getBitmapExportData(Bitmap[] data, Bundle extras) {
		return new IntentExportData<Bitmap>(data, extras);
	}

	public static IntentExportData<File> getFileExportData(File[] data, Bundle extras) {
		return new IntentExportData<File>(data, extras);
	}

}
