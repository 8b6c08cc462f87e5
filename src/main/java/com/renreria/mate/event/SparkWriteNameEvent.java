/*
 * Wraps a name string in the Holder base for the event's receivers.
 */
package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

public class SparkWriteNameEvent extends Holder<String> {

  public SparkWriteNameEvent(String name) {
    super(name);
  }
  
}
