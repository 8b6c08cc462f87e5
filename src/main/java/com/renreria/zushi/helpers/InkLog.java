/*
 * Thin static wrappers over android.util.Log; each passes the message through String.valueOf, so a
 * null message is logged as the text "null".
 */
package com.renreria.zushi.helpers;

import android.util.Log;

/**
 * The SDK's log. Sensitive values (tokens, signatures) are logged at verbose level only.
 */
public class InkLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void sensitive(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable t) {
        // Always uses the fixed tag "InkSpace", with the whole trace turned into text by
        // Log.getStackTraceString.
        Log.e("InkSpace", Log.getStackTraceString(t));
    }
}
