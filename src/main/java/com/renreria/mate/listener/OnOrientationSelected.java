/*
 * Receives a selected orientation as an int value.
 */
package com.renreria.mate.listener;

public interface OnOrientationSelected {
	void onOrientationSelected(int orientation);
}
