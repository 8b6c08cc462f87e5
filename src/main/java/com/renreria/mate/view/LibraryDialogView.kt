/*
 * Wraps a pager, a "current / total" page label and a close button. The child views are found in
 * onFinishInflate, so every method that touches them may run only after inflation; an earlier call
 * throws because the lateinit fields are not yet set. Swiping is off until
 * setPageSwipeEnabled(true), and the label updates whenever a page is selected or a new adapter is
 * set.
 */
package com.renreria.mate.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renreria.mate.R

/** The library dialog: a pager of pages, a page indicator and a close button. */
class LibraryDialogView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnDismissListener {
        fun onDismiss()
    }

    /**
     * The setter is private, so only onFinishInflate assigns the pager.
     */
    lateinit var viewPager: ExtendedViewPager
        private set
    private lateinit var closeButton: View
    private lateinit var indicator: TextView
    private var onDismissListener: OnDismissListener? = null
    /**
     * Read on each touch, so changing it takes effect on the next gesture.
     */
    private var pageSwipeEnabled = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        viewPager = findViewById(R.id.library_dialog_pager)
        closeButton = findViewById(R.id.btn_library_dialog_close)
        indicator = findViewById(R.id.library_dialog_page_indicator)
        // With no dismiss listener set, the close button does nothing.
        closeButton.setOnClickListener { onDismissListener?.onDismiss() }
        // Without page swipes the pages change only through their own buttons.
        viewPager.setOnTouchListener { _, _ -> !pageSwipeEnabled }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Changing pages updates the label; setting an adapter raises no page-selected event,
            // so setPagerAdapter updates it itself.
            override fun onPageSelected(position: Int) = updateIndicator()
        })
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        onDismissListener = listener
    }

    fun setPagerAdapter(adapter: PagerAdapter) {
        viewPager.adapter = adapter
        updateIndicator()
    }

    /**
     * Adds a listener rather than replacing one, so each call keeps the earlier listeners and the
     * indicator listener.
     */
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) = viewPager.addOnPageChangeListener(listener)

    fun setOffscreenPageLimit(limit: Int) {
        viewPager.offscreenPageLimit = limit
    }

    fun setPageSwipeEnabled(enabled: Boolean) {
        pageSwipeEnabled = enabled
    }

    fun setPagerIndicatorVisible(visible: Boolean) {
        indicator.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showNextPage(smoothScroll: Boolean) {
        // ViewPager clamps the index, so on the last page this stays on that page.
        viewPager.setCurrentItem(viewPager.currentItem + 1, smoothScroll)
    }

    fun hideCloseButton() {
        closeButton.visibility = View.GONE
    }

    private fun updateIndicator() {
        // The position is zero-based and shown one-based: page 0 of 3 reads "1 / 3", and with no
        // adapter the label reads "1 / 0".
        indicator.text = "${viewPager.currentItem + 1} / ${viewPager.adapter?.count ?: 0}"
    }
}
