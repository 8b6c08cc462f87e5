/*
 * Shows a full-screen detail page for one subscription plan, whose id comes from the PLAN_TO_SHOW
 * argument. onCreateView inflates the layout and passes it to init, which wires the back button
 * and calls createPlanInfo. That method picks the basic or plus title and description by exact id
 * match. It then fills the feature list with a MoreInfoAdapter for the same id.
 */
package com.renreria.cloud.purchases

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.renreria.cloud.R

class FragmentMoreInfo : Fragment() {
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val parentView = inflater?.inflate(R.layout.fragment_more_info, container, false)
    // The argument must be set before the fragment is shown, as createMoreItemsFragment does; a
    // missing bundle throws here, and a non-String value fails the cast.
    val planToShow = arguments!![PLAN_TO_SHOW] as String
    parentView?.let {
      init(it, planToShow)
    }

    return parentView

  }

  private fun init(parentView: View, planToShow: String) {
    // Consume all touches so they don't reach the views underneath
    parentView.setOnTouchListener { _, _ -> true }

    parentView.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
      // Popping reverses the add transaction that showFragment put on the back stack, removing
      // this page.
      fragmentManager!!.popBackStack()
    }
    createPlanInfo(parentView, planToShow)
  }

  private fun createPlanInfo(parentView: View, planToShow: String) {
    // Any id other than the basic one, including an unknown id, gets the plus texts.
    if (planToShow == "com.renreria.inkspace.subscriptions.basic") {
      parentView.findViewById<TextView>(R.id.more_info_title).text = resources.getString(R.string.basic_plan_title)
      parentView.findViewById<TextView>(R.id.more_info_description).text = resources.getString(R.string.basic_plan_description)
    } else {
      parentView.findViewById<TextView>(R.id.more_info_title).text = resources.getString(R.string.plus_plan_title)
      parentView.findViewById<TextView>(R.id.more_info_description).text = resources.getString(R.string.plus_plan_description)
    }

    parentView.findViewById<ListView>(R.id.more_info_features).adapter = MoreInfoAdapter(context!!, planToShow)
  }

  companion object {
    /**
     * Bundle key that PurchaseActivity writes the plan id under.
     */
    const val PLAN_TO_SHOW = "plan_to_show"
    val TAG = FragmentMoreInfo::class.java.simpleName
  }
}
