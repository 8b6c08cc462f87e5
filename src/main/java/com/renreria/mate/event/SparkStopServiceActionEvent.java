package com.renreria.mate.event;

/**
 * This event gets fired if the Spark service has to be stopped.
 */
public class SparkStopServiceActionEvent {

}
