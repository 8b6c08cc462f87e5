/*
 * Carries a retrieved name by passing it to the Holder base.
 */
package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

public class SparkNameRetrievedEvent extends Holder<String> {

  public SparkNameRetrievedEvent(String name) {
    super(name);
  }
}
