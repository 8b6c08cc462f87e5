package com.renreria.mate.view.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A panel at the bottom of the screen that is hidden, shown in part (peek: half its height) or
 * shown in full. Hiding it tells the dismiss listener; each state change tells the slide listener
 * the shown fraction.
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
        onSlideListener?.onSlide(this, 0f)
        onDismissListener?.onDismiss(this)
    }

    fun peek() = show(0.5f)

    fun expand() = show(1f)

    private fun show(fraction: Float) {
        visibility = View.VISIBLE
        post { translationY = height * (1 - fraction) }
        onSlideListener?.onSlide(this, fraction)
    }
}
