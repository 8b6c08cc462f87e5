/*
 * Marker event with no fields, signalling by its type alone.
 */
package com.renreria.mate.event.cloud;

public class CloudLogoutEvent {}
