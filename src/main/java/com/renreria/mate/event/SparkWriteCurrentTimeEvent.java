/*
 * Wraps a Date in the Holder base so the date travels with the event.
 */
package com.renreria.mate.event;

import com.renreria.mate.util.Holder;

import java.util.Date;

public class SparkWriteCurrentTimeEvent extends Holder<Date> {

  public SparkWriteCurrentTimeEvent(Date data) {
    super(data);
  }
}
