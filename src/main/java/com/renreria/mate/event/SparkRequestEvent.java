/*
 * Enum of device requests, each constant posted directly as the event.
 */
package com.renreria.mate.event;

public enum SparkRequestEvent {
  REQUEST_DEVICE_INFO,
  REQUEST_MEMORY_FORMAT,
  START_PAGE_TRANSFER;


}
