/*
 * Lets callers query and switch a selection mode on or off.
 */
package com.renreria.mate.controller;

public interface SelectionHelper {

    public boolean isSelectionMode();

    public void setSelectionMode(boolean enable);

}
