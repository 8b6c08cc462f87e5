/*
 * Receives the login URL as a Uri once it is generated.
 */
package com.renreria.mate.listener;

import android.net.Uri;

public interface LoginURLListener {
	void onURLGenerated(Uri url);
}
