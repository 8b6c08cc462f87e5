package com.renreria.mate.intent;

import android.content.Intent;

/**
 * Handles {@link Intent}s and finish requests on behalf of its callers.
 * 
 */
public interface IntentHandler {

	/**
	 * Starts an {@link Intent} for a result. The given request code will be
	 * used whenever a corresponding result is received.
	 * 
	 * @param intent
	 * @param requestCode
	 */
	 void handleIntentForResult(final Intent intent, final int requestCode);

	/**
	 * Starts an {@link Intent} - no result expected.
	 * 
	 * @param intent
	 */
	 void handleIntent(final Intent intent);

	/**
	 * Starts an {@link Intent} - no result expected.
	 * 
	 * @param intent
	 * @param enterResId
	 * @param exitResId
	 */
	 void handleIntent(final Intent intent, final int enterResId, final int exitResId);

	/**
	 * Starts an {@link Intent} - no result expected - and then, immediately
	 * after, calls {@link Activity#finish()}.
	 * 
	 * @param intent
	 */
	 void handleIntentAndExit(final Intent intent);

	/**
	 * Starts an {@link Intent} - no result expected - and then, immediately
	 * after, calls {@link Activity#finish()}.
	 * 
	 * @param intent
	 * @param enterResId
	 * @param exitResId
	 */
	 void handleIntentAndExit(final Intent intent, final int enterResId, final int exitResId);

	/**
	 * Calls {@link Activity#finish()}.
	 */
	 void handleFinishRequest();

	/**
	 * Calls {@link Activity#finish()}.
	 * 
	 * @param enterResId
	 * @param exitResId
	 */
	 void handleFinishRequest(final int enterResId, final int exitResId);

	/**
	 * Removes an {@link IntentResultHandler} for the given request code.
	 * 
	 * @param requestCode
	 */
	 void removeResultHandler(final int requestCode);

	/**
	 * Adds an {@link IntentResultHandler}. It will be called whenever a result
	 * is received for the given request code.
	 * 
	 * @param requestCode
	 * @param handler
	 */
	 void addResultHandler(final int requestCode, IntentResultHandler handler);
}
