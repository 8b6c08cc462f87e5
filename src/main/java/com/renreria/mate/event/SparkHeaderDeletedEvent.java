package com.renreria.mate.event;

/**
 * Empty event class signaling that the Spark header has been deleted.
 * 
 */
public class SparkHeaderDeletedEvent {

}
