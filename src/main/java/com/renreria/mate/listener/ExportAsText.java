/*
 * Callbacks for a text export request with its extras, or no active account.
 */
package com.renreria.mate.listener;

import android.os.Bundle;

public interface ExportAsText {

	void onExportAsTextRequested(Bundle parcelableExtra);

	void onNoActiveAccount();

}
