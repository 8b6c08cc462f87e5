/*
 * Strokes take points one by one; Factory creates new empty strokes.
 */
package com.renreria.discovery.util;

public interface DiscoveryStroke {

    public interface Factory<T extends DiscoveryStroke> {
        T createStroke();
    }

    public void addPoint(int x, int y, int pressure);
}
