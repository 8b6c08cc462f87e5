/*
 * Enum whose constants are posted directly as connection status events.
 */
package com.renreria.mate.event;

public enum SparkConnectionStatusEvent {
  DISCONNECTED,
  INITIALIZED,
  CONNECTION_FAILED,
  CONNECTION_CONFIRMED,
  BLUETOOTH_ERROR, 
  CONNECTION_CONNECTED;

}
