package com.renreria.zushi.classes;

/**
 * One entry of a DeviceList.
 */
public class Device {
}
