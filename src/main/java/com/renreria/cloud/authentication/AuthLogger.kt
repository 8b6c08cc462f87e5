/*
 * Wraps android.util.Log so that every call writes nothing unless the DEBUG flag is true.
 */
package com.renreria.cloud.authentication

import android.util.Log
import java.io.IOException

internal object AuthLogger {

    /**
     * While false, each method here does nothing.
     */
    private val DEBUG = false

    fun error(tag: String, message: String, error: IOException) {
        if (DEBUG) {
            Log.e(tag, message, error)
        }
    }

    fun info(tag: String, message: String) {
        if (DEBUG) {
            Log.i(tag, message)
        }
    }

    fun debug(tag: String, message: String) {
        if (DEBUG) {
            Log.d(tag, message)
        }
    }
}
