package com.renreria.mate.uicommon.utils

import android.os.SystemClock
import android.view.View

/**
 * Hands a click on; a second click within [INTERVAL_MS] of the last one handed on is dropped, so
 * a double tap acts once.
 */
class SingleClickListener(private val onSingleClick: (View) -> Unit) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < INTERVAL_MS) return
        lastClickTime = now
        onSingleClick(v)
    }

    companion object {
        private const val INTERVAL_MS = 500L
    }
}
