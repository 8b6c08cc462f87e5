package com.renreria.mate.uicommon.utils

import android.os.SystemClock
import android.view.View

/** Passes a click on unless it follows the previous one within MIN_INTERVAL_MS (a double tap). */
class SingleClickListener(private val onSingleClick: (View) -> Unit) : View.OnClickListener {
    private var lastClick = Long.MIN_VALUE / 2

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        if (now - lastClick < MIN_INTERVAL_MS) return
        lastClick = now
        onSingleClick(v)
    }

    companion object {
        const val MIN_INTERVAL_MS = 500L
    }
}
