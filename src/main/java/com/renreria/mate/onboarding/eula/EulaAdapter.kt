/*
 * Supplies ViewPager2 with one EulaFragment per EulaType, in the order of the given list.
 */
package com.renreria.mate.onboarding.eula

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class EulaAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, private val pages: List<EulaType>) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = pages.size

    override fun createFragment(position: Int): Fragment = EulaFragment.newInstance(pages[position])

    /**
     * Lets the tab mediator label each tab with the same EulaType the page at that position shows.
     */
    fun getTitleResForPosition(position: Int): Int = pages[position].titleRes
}
