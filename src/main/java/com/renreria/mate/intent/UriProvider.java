package com.renreria.mate.intent;

import android.net.Uri;

import java.io.File;

/**
 * Is responsible to transform a {@link File} into an {@link Uri}.
 * 
 */
public interface UriProvider {
	/**
	 * Returns an external {@link Uri}.
	 * 
	 * @param dir
	 * @param fileName
	 * @param header
	 * @return
	 */
	public Uri getExternalUri(final File dir, final String fileName, final boolean header);

	/**
	 * Returns an internal {@link Uri}.
	 * 
	 * @param dir
	 * @param fileName
	 * @return
	 */
	public Uri getInternalUri(final File dir, final String fileName);
}
