/*
 * Enum whose single constant names the completed request, a memory format.
 */
package com.renreria.mate.event;

public enum SparkRequestCompletedEvent {
  MEMORY_FORMAT;
}
