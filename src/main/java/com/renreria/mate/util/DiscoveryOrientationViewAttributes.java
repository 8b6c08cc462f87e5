/*
 * Subclass of CommonAttributes that adds no fields or behavior; its constructor does nothing.
 */
package com.renreria.mate.util;

public class DiscoveryOrientationViewAttributes extends CommonAttributes {

    public DiscoveryOrientationViewAttributes(){

    }
}
