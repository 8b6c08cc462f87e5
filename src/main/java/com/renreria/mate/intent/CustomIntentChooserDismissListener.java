/*
 * Single callback, onDismiss, taking no arguments and returning nothing.
 */
package com.renreria.mate.intent;

public interface CustomIntentChooserDismissListener {

	public void onDismiss();
}
