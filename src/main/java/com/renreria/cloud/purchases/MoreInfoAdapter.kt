/*
 * Feeds FragmentMoreInfo's list with a title and a description for each feature of one plan. The
 * constructor picks the basic or plus header and description arrays, which getView pairs by index.
 * The description array must therefore be at least as long as the header array. Each row is reused
 * or inflated, given a lock icon when its header is in basic_plan_items_locked and a checkmark
 * otherwise, then filled with both texts.
 */
package com.renreria.cloud.purchases

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.renreria.cloud.R

class MoreInfoAdapter(context: Context, planName: String) : BaseAdapter() {
  private val isBasic = planName == "com.renreria.inkspace.subscriptions.basic"
  private val mAvailableItems = context.resources.getStringArray(if (isBasic) R.array.more_info_item_headers_basic else R.array.more_info_item_headers_plus)
  private val mItemsDescriptions = context.resources.getStringArray(if (isBasic) R.array.more_info_item_descriptions_basic else R.array.more_info_item_descriptions_plus)
  /**
   * Plus has no locked items, so every plus row shows a checkmark.
   */
  private val mLockedItems: Array<out String> = if (isBasic) context.resources.getStringArray(R.array.basic_plan_items_locked) else arrayOf()

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val context = parent?.context
    val planText = mAvailableItems[position]
    val planDescription = mItemsDescriptions[position]
    var parentView = convertView

    if (parentView == null) {
      parentView = LayoutInflater.from(context).inflate(R.layout.fragment_more_info_features, parent, false)
    }

    // Matching is by exact text, so a header only shows as locked if it is spelled the same as the
    // entry in basic_plan_items_locked.
    if (mLockedItems.contains(planText)) {
      parentView?.findViewById<ImageView>(R.id.feature_icon)?.setImageResource(R.drawable.img_locked)
    } else {
      parentView?.findViewById<ImageView>(R.id.feature_icon)?.setImageResource(R.drawable.img_checkmark_billing)
    }
    parentView!!.findViewById<TextView>(R.id.feature_title).text = planText
    parentView.findViewById<TextView>(R.id.feature_description).text = planDescription

    return parentView
  }

  override fun getItem(position: Int): Any {
    return mAvailableItems[position]
  }

  override fun getItemId(position: Int): Long {
    return mAvailableItems[position].hashCode().toLong()
  }

  override fun getCount(): Int {
    return mAvailableItems.size
  }
}
