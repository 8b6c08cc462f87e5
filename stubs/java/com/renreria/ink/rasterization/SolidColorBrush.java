// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.rasterization;

/** Fills a stroke with its paint's colour. */
public class SolidColorBrush extends StrokeBrush {

    public SolidColorBrush() {
    }
}
