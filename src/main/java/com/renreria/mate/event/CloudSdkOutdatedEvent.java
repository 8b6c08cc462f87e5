package com.renreria.mate.event;

/**
 * Indicates, that the cloud sdk version is outdated
 */

public class CloudSdkOutdatedEvent {

}
