/*
 * Pages are inflated on demand from the layout ids given at construction or added later. Each page
 * view is itself the key object that the pager compares in isViewFromObject. A listener set with
 * delegateClickHandling reaches only pages instantiated afterwards.
 */
package com.renreria.mate.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.viewpager.widget.PagerAdapter

/** The pages of a library dialog, one layout each; their buttons report to one click listener. */
class LibraryDialogAdapter(@LayoutRes vararg pageIds: Int) : PagerAdapter() {

    private val pageIds = pageIds.toMutableList()
    private var clickListener: View.OnClickListener? = null

    fun delegateClickHandling(listener: View.OnClickListener) {
        clickListener = listener
    }

    fun addPageId(@LayoutRes pageId: Int) {
        pageIds.add(pageId)
        // The pager is told the count grew, so the new page can be instantiated.
        notifyDataSetChanged()
    }

    override fun getCount() = pageIds.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(container.context).inflate(pageIds[position], container, false)
        clickListener?.let { delegate(page, it) }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    /**
     * Walks the whole view tree depth first. Only views that are clickable when inflated, such as
     * buttons or views marked clickable in the layout, get the listener; plain containers and text
     * stay without one.
     */
    private fun delegate(view: View, listener: View.OnClickListener) {
        if (view.isClickable) view.setOnClickListener(listener)
        if (view is ViewGroup) for (i in 0 until view.childCount) delegate(view.getChildAt(i), listener)
    }
}
