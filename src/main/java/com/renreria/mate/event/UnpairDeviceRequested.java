/*
 * Empty class with no fields or methods, carrying no data of its own.
 */
package com.renreria.mate.event;

public class UnpairDeviceRequested {}
