// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** Where a point lies in its stroke. */
public enum PathPointPhase {
    BEGIN,
    MOVE,
    END
}
