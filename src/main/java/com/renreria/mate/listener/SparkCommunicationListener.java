/*
 * Declares no methods, so it can only serve as a type.
 */
package com.renreria.mate.listener;

public interface SparkCommunicationListener {

}
