/*
 * Callback that reports whether an operation finished successfully or not.
 */
package com.renreria.cloud.inkservice

internal interface InkOperationListener {
    fun onOperationFinished(success: Boolean)
}
