// Stand-in for the ink rendering SDK (com.renreria.ink), which has no public artifact: only the members the app calls.
package com.renreria.ink.path;

/** A builder whose properties follow the pen speed; the app only configures it. */
public class SpeedPathBuilder extends PathBuilder {
}
