/*
 * Notified after a cloud login succeeds, with a welcome-dialog flag and type.
 */
package com.renreria.mate.listener;

public interface OnCloudSuccessfulLoginLister {
	void onSuccessfulCloudLogin(boolean welcomeDialog, int type);
}
