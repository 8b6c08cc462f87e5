// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.rasterization;

/** How a stroke's pixels combine with those under it. */
public enum BlendMode {
    BLENDMODE_NORMAL,
    BLENDMODE_MAX
}
