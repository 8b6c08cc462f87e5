package com.renreria.mate.view.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A panel at the bottom of the screen that is hidden, shown in part (peek: half its height) or
 * shown in full; a finger dragged up over a peeking panel shows it in full. Hiding it tells the
 * dismiss listener; each state change tells the slide listener its offset, as a bottom sheet does:
 * -1 hidden, 0 peeking, 1 in full.
 */
class BottomSheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun interface OnDismissListener {
        fun onDismiss(sheet: BottomSheetView)
    }

    fun interface OnSlideListener {
        fun onSlide(view: View, slideOffset: Float)
    }

    private var onDismissListener: OnDismissListener? = null
    private var onSlideListener: OnSlideListener? = null
    private var peeking = false
    private var downY = 0f

    init {
        visibility = View.GONE
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        onDismissListener = listener
    }

    fun setOnSlideListener(listener: OnSlideListener) {
        onSlideListener = listener
    }

    fun hide() {
        if (visibility == View.GONE) return
        visibility = View.GONE
        onSlideListener?.onSlide(this, -1f)
        onDismissListener?.onDismiss(this)
    }

    fun peek() = show(0.5f)

    fun expand() = show(1f)

    private fun show(fraction: Float) {
        visibility = View.VISIBLE
        peeking = fraction < 1
        post { translationY = height * (1 - fraction) }
        onSlideListener?.onSlide(this, 2 * fraction - 1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downY = ev.y
        val up = peeking && ev.actionMasked == MotionEvent.ACTION_MOVE && downY - ev.y > ViewConfiguration.get(context).scaledTouchSlop
        if (up) expand()
        return up
    }

    // The panel takes the touches on it, so they don't reach the page under it.
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        onInterceptTouchEvent(ev)
        return true
    }
}
