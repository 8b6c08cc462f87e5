/*
 * Callbacks for an export with format and language, a language change, or cancelling.
 */
package com.renreria.mate.listener;

public interface ExportAsTextControllerListener {

	void onExportRequested(String format, String language);

	void onCancel();

	void onExportLanguageChangeRequested(String language);

}
