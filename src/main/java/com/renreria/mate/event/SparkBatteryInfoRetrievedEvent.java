/*
 * Immutable battery reading of level and charging flag, stamped with the wall-clock milliseconds
 * at which the event was built.
 */
package com.renreria.mate.event;

public class SparkBatteryInfoRetrievedEvent {
  public final int level;
  public final boolean charging;
  public final long timestamp;

  public SparkBatteryInfoRetrievedEvent(final int level, final boolean charging) {
    this.level = level;
    this.charging = charging;
    this.timestamp = System.currentTimeMillis();
  }
}
