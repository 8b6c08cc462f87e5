// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.path;

public class PathUtils {

    /** Where a point lies in the stroke being drawn. */
    public enum Phase {
        BEGIN,
        MOVE,
        END
    }
}
