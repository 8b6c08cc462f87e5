// Stand-in for the pen-pad device SDK's log switch (com.renreria.smartpad), which has no public artifact:
// only the member the app sets.
package com.renreria.smartpad.utils;

public final class Logger {

    /** Whether the SDK writes its log; the stand-in SDK writes none. */
    public static boolean LOG_ENABLED = false;

    private Logger() {
    }
}
