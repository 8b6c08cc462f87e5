/*
 * Lists the features of one plan on the purchase screen, one row per entry in the plan's
 * available-items array. The plan id picks the arrays once, at construction: basic gets full and
 * locked arrays, any other id gets the plus array and no locked items. getView styles each row by
 * string match. A locked entry gets a lock icon. The entry equal to the plan_view_more string
 * becomes a coloured link that asks the activity to open FragmentMoreInfo. Every other entry gets
 * a checkmark.
 */
package com.renreria.cloud.purchases

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.renreria.cloud.R

class InkspaceFeatureAdapter(private val purchaseActivity: PurchaseActivity, private val planName: String) : BaseAdapter() {

  private val isBasic = planName == "com.renreria.inkspace.subscriptions.basic"

  private val mAvailableItems: Array<out String>
  /**
   * Locked entries are matched against available ones by text, so a locked string only has an
   * effect if it also appears in the available array; the row count comes from the available array
   * alone.
   */
  private val mLockedItems: Array<out String>

  init {
    if (isBasic) {
      mAvailableItems = purchaseActivity.resources.getStringArray(R.array.basic_plan_items_full)
      mLockedItems = purchaseActivity.resources.getStringArray(R.array.basic_plan_items_locked)
    } else {
      mAvailableItems = purchaseActivity.resources.getStringArray(R.array.plus_plan_items_full)
      mLockedItems = arrayOf()
    }

  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    var convertView = convertView
    // Position must be below getCount, or the array access throws.
    val planText = mAvailableItems[position]

    if (convertView == null) {
      convertView = LayoutInflater.from(purchaseActivity).inflate(R.layout.purchase_plan_features, parent, false)
    }
    val purchasePlanTitle = convertView!!.findViewById<TextView>(R.id.feature_text)
    purchasePlanTitle.text = planText

    // For example, a basic entry found in the locked array never reaches the view-more check, even
    // if its text equals plan_view_more.
    if (!mLockedItems.contains(planText)) {
      if (planText == purchaseActivity.resources?.getString(R.string.plan_view_more)) {
        // Blue for basic, green for any other plan, matching the plan passed on to the detail
        // page.
        val colorId = if (isBasic) R.color.billing_basic_blue else R.color.billing_plus_green
        purchasePlanTitle.setTextColor(purchaseActivity.resources.getColor(colorId))
        convertView.findViewById<ImageView>(R.id.feature_icon).setImageResource(R.drawable.img_more_billing)
        convertView.setOnClickListener {
          purchaseActivity.createMoreItemsFragment(planName)
        }
      } else {
        convertView.findViewById<ImageView>(R.id.feature_icon).setImageResource(R.drawable.img_checkmark_billing)
        purchasePlanTitle.setTextColor(purchaseActivity.resources.getColor(R.color.billing_mild_black))
      }
    } else {
      convertView.findViewById<ImageView>(R.id.feature_icon).setImageResource(R.drawable.img_locked)
    }

    return convertView
  }

  override fun getItem(position: Int): Any {
    return mAvailableItems[position]
  }

  override fun getItemId(position: Int): Long {
    // The id is the text's hash, so two rows with the same text share an id.
    return mAvailableItems[position].hashCode().toLong()
  }

  override fun getCount(): Int {
    return mAvailableItems.size
  }
}
