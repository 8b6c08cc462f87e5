// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** The kind of pen a path was written with. */
public enum PenType {
    PENCIL,
    GEL_PEN
}
