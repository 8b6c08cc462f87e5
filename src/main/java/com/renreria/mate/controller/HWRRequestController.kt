/*
 * Base for controllers that run an HWR request on a dedicated background thread and retry it after
 * server errors. init starts a HandlerThread per instance, and onServerError reposts the
 * subclass's request to that thread after a delay until the retry budget is spent. After that, it
 * either shows an error dialog whose button calls onRepeatableError, or calls it directly, as
 * chosen by setShowDialogOnError. Subclasses reset the counter with setRequestHandled and stop the
 * thread with dispose.
 */
package com.renreria.mate.controller

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import com.renreria.mate.R
import com.renreria.mate.cloud.hwr.HWRLanguage
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.CustomDialog

abstract class HWRRequestController {
    private var showDialogOnError = false
    private val onErrorAlertCloseListener = View.OnClickListener {
        onRepeatableError()
    }
    private val handler: Handler
    private var retryCount = 0

    protected abstract val context: Context

    protected abstract val request: Runnable

    protected fun setShowDialogOnError(showDialogOnError: Boolean) {
        this.showDialogOnError = showDialogOnError
    }

    fun setRequestHandled() {
        retryCount = 0
    }

    protected abstract fun onRepeatableError()

    /**
     * A null key reads the stored cloud HWR language from account preferences. Otherwise the given
     * key is resolved directly.
     */
    protected fun getExportLanguage(key: String?): HWRLanguage {
        return if (key == null) {
            val preferences = Preferences.getInkspaceAccountPreferences(context)
            HWRLanguage.getLanguageForKey(preferences.cloudHWRLanguage)
        } else {
            HWRLanguage.getLanguageForKey(key)
        }
    }

    protected fun dispose() {
        // Quitting the looper drops pending delayed retries, and this handler cannot run work
        // afterwards.
        handler.looper.quit()
    }

    protected fun onServerError() {
        // The post-increment compares before counting. Errors 1 to 3 (count 0, 1, 2) each schedule
        // a retry 1000 ms later. Error 4 sees count 3, gives up and resets to 0.
        if (retryCount++ < MAX_RETRY_COUNT) {
            handler.postDelayed(request, RETRY_TIMEOUT.toLong())
        } else {
            retryCount = 0
            if (showDialogOnError) {
                CustomDialog.showAlertDialog(context, R.string.hwr_error_dialog_title, R.string.hwr_error_dialog_message,
                        R.string.custom_dialog_button_ok, onErrorAlertCloseListener)
            } else {
                onRepeatableError()
            }
        }
    }

    companion object {
        private const val MAX_RETRY_COUNT = 3
        private const val RETRY_TIMEOUT = 1000
    }

    init {
        val handlerThread = HandlerThread("HWRRequestHandler")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }
}
