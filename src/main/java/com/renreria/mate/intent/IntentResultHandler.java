package com.renreria.mate.intent;

import android.content.Intent;

/**
 * Can be registered with {@link IntentHandler#addResultHandler(int, IntentResultHandler)}.
 */
public interface IntentResultHandler {
	/**
	 * Method called when a result is received.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void onIntentResult(final int requestCode, final int resultCode, final Intent data);
}
