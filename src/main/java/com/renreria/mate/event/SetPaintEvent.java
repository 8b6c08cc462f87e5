/*
 * Event class with only private static constants and no instance data.
 */
package com.renreria.mate.event;

public class SetPaintEvent {

  private final static boolean DEBUG = false;
  private static final String TAG = SetPaintEvent.class.getSimpleName();

}
