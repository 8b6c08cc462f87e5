// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.rasterization;

/** How a particle brush turns its shapes. */
public enum RotationMode {
    RANDOM
}
