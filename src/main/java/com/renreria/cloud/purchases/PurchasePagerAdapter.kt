/*
 * Builds one ViewPager page for each SkuDetails item, filling in its title, description and a
 * per-product feature list. The sku string decides the styling: the basic subscription gets the
 * subscribe label, and every other product gets a green theme with a price flag. The purchase
 * button of every page shares one click listener, and each button carries its product id and type
 * as view tags. Each page view is added to the container and returned as its own key, and
 * destroyItem later removes it by that key.
 */
package com.renreria.cloud.purchases

import android.content.res.ColorStateList
import android.os.Build
import androidx.viewpager.widget.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.android.billingclient.api.SkuDetails
import com.renreria.cloud.R

class PurchasePagerAdapter(private val purchaseActivity: PurchaseActivity, private val items: List<SkuDetails>, private val btnClickListener:View.OnClickListener): PagerAdapter() {

    private val layoutInflater = LayoutInflater.from(purchaseActivity)
    /**
     * Read once from a boolean resource, so the value follows whichever resource qualifier matches
     * the device.
     */
    private val isTablet = purchaseActivity.resources.getBoolean(R.bool.isTablet)

    init {
        notifyDataSetChanged()
    }

    override fun getCount() = items.count()

    /**
     * The key returned by instantiateItem is the page view itself, so identity decides the match.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // Inflate page layout
        val item = layoutInflater.inflate(R.layout.purchase_page, container, false) as ViewGroup

        val featuresListView = item.findViewById<ListView>(R.id.inkspace_plan_features)

        val purchaseBtn = item.findViewById<TextView>(R.id.btn_purchase)

        val itemDetails = items[position]
        val productId = itemDetails.sku

        // Only this exact sku counts as basic; any other sku, including an unknown one, falls
        // through to the Plus styling.
        val isBasic = productId.equals("com.renreria.inkspace.subscriptions.basic")

        // Only tablets get the artwork image set; on other devices that view is left as inflated.
        if (isTablet) {
            val purchaseImage = item.findViewById<ImageView>(R.id.img_purchase)
            val imageRes = if (isBasic) R.drawable.img_artwork_basic else R.drawable.img_artwork_plus
            purchaseImage.setImageResource(imageRes)

        }

        val purchaseTitle = item.findViewById<TextView>(R.id.txt_title_purchase)
        purchaseTitle.text = itemDetails.title

        val purchaseDescription = item.findViewById<TextView>(R.id.txt_description_purchase)
        purchaseDescription.text = itemDetails.description

        if (isBasic) {
            purchaseBtn.setText(R.string.txt_btn_subscribe )
        } else {
            setPlusTheme(item, itemDetails)
        }

        // The shared listener cannot tell pages apart, so it reads the sku and product type back
        // from these tags on the clicked view.
        purchaseBtn.setTag(R.id.product_id_key, itemDetails.sku)
        purchaseBtn.setTag(R.id.product_type_key, itemDetails.type)

        purchaseBtn.setOnClickListener(btnClickListener)

        featuresListView.adapter = InkspaceFeatureAdapter(purchaseActivity, productId)

        // Add to container
        container.addView(item)

        // This view becomes the page key compared in isViewFromObject and removed in destroyItem.
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    @Suppress("DEPRECATION")
    private fun setPlusTheme(item: View, itemDetails: SkuDetails) {
        val color: Int
        val btnTextColorStateList: ColorStateList

        // From API 23 the theme-aware overloads are used; older devices get the deprecated calls,
        // which is why the warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = purchaseActivity.resources.getColor(R.color.billing_plus_green, purchaseActivity.theme)
            btnTextColorStateList = purchaseActivity.resources.getColorStateList(R.color.btn_green_text, purchaseActivity.theme)

        } else {
            color = purchaseActivity.resources.getColor(R.color.billing_plus_green)
            btnTextColorStateList = purchaseActivity.resources.getColorStateList(R.color.btn_green_text)
        }
        // The flag text is a format pattern, and the product's formatted price is inserted into it
        // below.
        val flag = purchaseActivity.resources.getString(R.string.inkspace_plus_flag)


        val purchaseFlagLeft = item.findViewById<ImageView>(R.id.purchase_flag_left)
        purchaseFlagLeft.setImageResource(R.drawable.img_flag_green_left_side)

        val purchaseFlagText = item.findViewById<TextView>(R.id.purchase_flag_text)
        purchaseFlagText.setBackgroundColor(color)

        val purchaseFlagRight = item.findViewById<ImageView>(R.id.purchase_flag_right)
        purchaseFlagRight.setImageResource(R.drawable.img_flag_green)

        val flagTextView = item.findViewById<TextView>(R.id.purchase_flag_text)

        flagTextView.text = String.format(flag,itemDetails.price)

        item.findViewById<TextView>(R.id.btn_purchase).setBackgroundResource(R.drawable.rounded_button_green)
        item.findViewById<TextView>(R.id.btn_purchase).setTextColor(btnTextColorStateList)
    }
}
