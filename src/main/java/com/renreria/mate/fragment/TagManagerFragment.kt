/*
 * Shows the tag manager screen while a TagManagerController does the work on the inflated view.
 * The click delegate must be set through newInstance before the view is created, because init
 * passes it to the controller. Visibility changes and back handling are forwarded between the host
 * and the controller.
 */
package com.renreria.mate.fragment

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renreria.mate.R
import com.renreria.mate.adapter.TagManagerAdapter
import com.renreria.mate.controller.TagManagerController

class TagManagerFragment : Fragment(), TagManagerController.TagFragmentNavigator {
    companion object {
        fun newInstance(tagManagerClickDelegate: TagManagerAdapter.TagManagerClickDelegate): TagManagerFragment {
            val fragment = TagManagerFragment()
            fragment.tagManagerClickDelegate = tagManagerClickDelegate
            return fragment
        }
    }

    /**
     * Assigned only in newInstance; reading it before then throws.
     */
    private lateinit var tagManagerClickDelegate: TagManagerAdapter.TagManagerClickDelegate
    /**
     * Created in init, so onHiddenChanged and onBackConsumed need onCreateView to have run first.
     */
    private lateinit var tagManagerController: TagManagerController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_tag_manager, container, false)
        if (contentView != null) {
            init(contentView)
        }
        return contentView
    }

    /**
     * Each time the fragment is shown again its tags are reloaded, so changes made while hidden
     * appear.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            tagManagerController.loadTags()
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Navigator callback from the controller, passed on to the activity's back handling.
     */
    override fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    fun onBackConsumed(): Boolean {
        return tagManagerController.onBackConsumed()
    }

    private fun init(contentView: View) {
        tagManagerController = TagManagerController(activity as Context, this, tagManagerClickDelegate, contentView)
    }

    /**
     * Hiding keeps the fragment and its controller alive; fragmentManager!! throws if it is
     * detached.
     */
    private fun hideFragment() {
        fragmentManager!!.beginTransaction().hide(this).commit()
    }
}
