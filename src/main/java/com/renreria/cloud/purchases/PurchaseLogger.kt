/*
 * Passes error, info, debug and warning messages to android.util.Log only while isDebugMode is
 * true; it starts false, so nothing is logged until a caller turns it on.
 */
package com.renreria.cloud.purchases

import android.util.Log
import java.io.IOException

object PurchaseLogger {
    var isDebugMode: Boolean = false

    fun error(tag: String, message: String, error: IOException = IOException("Purchase Error!")) {
        if (isDebugMode) {
            Log.e(tag, message, error)
        }
    }

    fun info(tag: String, message: String) {
        if (isDebugMode) {
            Log.i(tag, message)
        }
    }

    fun debug(tag: String, message: String) {
        if (isDebugMode) {
            Log.d(tag, message)
        }
    }

    fun warning(tag: String, message: String) {
        if (isDebugMode) {
            Log.w(tag, message)
        }
    }
}
