/*
 * Runs a subscription purchase screen: it creates a BillingManager whose setup callback queries
 * subscription SKU details, then fills a ViewPager and a TabLayout with a free basic plan followed
 * by the returned SKUs. A tap on a purchase button reads the product id and type from the view's
 * tags, logs a user in first if none is active, and starts the billing flow. Purchase updates for
 * the one recognised SKU become an ORDER asset registered with the user manager. The
 * purchaseClicked flag blocks further taps until a purchase, consume or registration callback
 * clears it.
 */
package com.renreria.cloud.purchases

import com.google.android.material.tabs.TabLayout
import androidx.viewpager.widget.ViewPager
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.renreria.cloud.R
import com.renreria.cloud.RenreriaCloudClient
import com.renreria.cloud.authentication.Asset
import com.renreria.cloud.authentication.BuildUserListener
import com.renreria.cloud.authentication.UserAuthenticationListener
import com.renreria.cloud.authentication.UserManager
import com.renreria.cloud.authentication.RenreriaUser
import com.renreria.cloud.billing.BillingConstants
import com.renreria.cloud.billing.BillingManager

/**
 * The constructor looks up btn_back in mActivity, so the activity's layout must already be set
 * when this is created.
 */
class PurchaseController(private val mActivity: PurchaseActivity) {
    /**
     * Blocks double taps: set on the first click and cleared only by clientListener,
     * onConsumeFinished or onPurchasesUpdated, so clicks in between are ignored.
     */
    private var purchaseClicked: Boolean = false

    private val mUserManager: UserManager = RenreriaCloudClient.getInstance(mActivity).userManager

    private var mViewPager: ViewPager? = ViewPager(mActivity)
    /**
     * Shared by every purchase button the pager adapter builds; each button must carry String tags
     * under product_id_key and product_type_key, or the casts throw.
     */
    private val purchaseClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (purchaseClicked) {
                return
            }
            purchaseClicked = true
            val productId = v.getTag(R.id.product_id_key) as String
            val productType = v.getTag(R.id.product_type_key) as String
            // With no active user, the purchase starts only after login builds one; a login error
            // reports NO_ACTIVE_USER through clientListener, which clears purchaseClicked.
            if (!mUserManager.hasActiveUser()) {
                mUserManager.login(object : UserAuthenticationListener() {
                    override fun onUserBuild(user: RenreriaUser) {
                        mBillingManager!!.initiatePurchaseFlow(productId, productType)
                    }

                    override fun onError(error: UserManager.Error) {
                        clientListener.onError(PurchaseActivity.Error.NO_ACTIVE_USER)
                    }
                })
                return
            }
            mBillingManager!!.initiatePurchaseFlow(productId, productType)
        }
    }
    /**
     * Set in init and nulled by onDestroy; the !! uses elsewhere assume they run before onDestroy.
     */
    private var mBillingManager: BillingManager? = null
    /**
     * Success and error are handled alike here: both only re-enable the purchase buttons.
     */
    private val clientListener = object : ClientPurchaseFinishedListener {
        override fun onSuccess() {
            purchaseClicked = false
        }

        override fun onError(error: PurchaseActivity.Error) {
            purchaseClicked = false
        }
    }
    /**
     * Setup completion triggers the SKU query, and purchase or consume results re-enable the
     * purchase buttons.
     */
    private val billingUpdatesListener = object : BillingManager.BillingUpdatesListener {
        override fun onBillingClientSetupFinished() {
            querySkuDetails()
        }

        override fun onConsumeFinished(token: String, result: Int) {
            purchaseClicked = false
        }

        override fun onPurchasesUpdated(purchases: List<Purchase>) {
            purchaseClicked = false
            for (purchase in purchases) {
                // Only the listed SKU is turned into an asset; a purchase of any other SKU only
                // clears the flag.
                when (purchase.sku) {
                    "com.renreria.inkspace.subscriptions.plus.test" -> {
                        // generatePurchaseAsset throws if no user is active at this point.
                        val purchaseAsset = generatePurchaseAsset(purchase)
                        registerAsset(purchaseAsset, clientListener)
                        PurchaseLogger.info(TAG, "onPurchasesUpdated: ${purchase.sku}")
                    }
                }
            }
        }
    }

    init {
        mBillingManager = BillingManager(mActivity, billingUpdatesListener)
        mActivity.findViewById<View>(R.id.btn_back).setOnClickListener {
            mActivity.onBackPressed()
        }
    }

    fun onResume() {
        // Purchases are queried only while the manager exists and its client reported OK.
        if (mBillingManager != null && mBillingManager!!.billingClientResponseCode == BillingClient.BillingResponse.OK) {
            mBillingManager?.queryPurchases()
        }
    }

    /**
     * Other methods dereference mBillingManager with !!, so the controller must not be used after
     * this.
     */
    fun onDestroy() {
        PurchaseLogger.debug(TAG, "Destroying helper.")
        mBillingManager?.destroy()
        mBillingManager = null
    }

    /**
     * Maps the user manager's BuildUserListener onto ClientPurchaseFinishedListener, turning any
     * error into REGISTER_ASSET.
     */
    private fun registerAsset(purchaseAsset: Asset, clientListener: ClientPurchaseFinishedListener) {
        mUserManager.registerAsset(purchaseAsset, object : BuildUserListener {
            override fun onUserBuild(user: RenreriaUser) {
                clientListener.onSuccess()
            }

            override fun onError(error: UserManager.Error) {
                clientListener.onError(PurchaseActivity.Error.REGISTER_ASSET)
            }
        })
    }

    /**
     * The creation date is in whole seconds: for example, 12345 ms becomes 12.
     */
    private fun generatePurchaseAsset(purchase: Purchase): Asset {
        if (!mUserManager.hasActiveUser()) {
            throw RuntimeException(PurchaseActivity.Error.NO_ACTIVE_USER.name)
        }

        val assetJson = purchase.originalJson

        val user = mUserManager.activeUser
        val uuid = user.id

        return Asset.Builder(Asset.Type.ORDER)
                .setAssetValue(assetJson)
                .setUuid(uuid!!)
                .setIssuer("playstore")
                .setCreationDate(System.currentTimeMillis() / 1000)
                .build()
    }

    /**
     * Called from onBillingClientSetupFinished; if the activity is finishing it skips the query,
     * otherwise it asks for subscription details of BillingConstants.skuList into a fresh list.
     */
    private fun querySkuDetails() {
        val time = System.currentTimeMillis()
        PurchaseLogger.debug(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: ${System.currentTimeMillis() - time}ms")

        var type = BillingClient.SkuType.SUBS
        if (mActivity.isFinishing) {
            return
        }
        val dataList = ArrayList<SkuDetails>()
        addSkuRows(dataList, BillingConstants.skuList,
                type,
                null)
    }

    /**
     * The query is asynchronous. On an OK, non-empty result it appends the basic plan and then
     * each returned SKU to inList and builds the pager. A failed response is only logged, and an
     * empty one adds nothing. executeWhenFinished runs after every response.
     */
    private fun addSkuRows(inList: MutableList<SkuDetails>, skusList: List<String>, billingType: String, executeWhenFinished: Runnable?) {
        mBillingManager!!.querySkuDetailsAsync(billingType, skusList,
                SkuDetailsResponseListener { responseCode, skuDetailsList ->
            if (responseCode != BillingClient.BillingResponse.OK) {
                PurchaseLogger.warning(TAG, "Unsuccessful query for type: $billingType. Error code: $responseCode")

            } else if (skuDetailsList != null && skuDetailsList.size > 0) {
                // The free basic plan is always listed first
                val basicPlan = SkuDetails(BASIC_PLAN_JSON)
                inList.add(basicPlan)
                for (details in skuDetailsList) {
                    PurchaseLogger.info(TAG, "Adding sku: $details")
                    inList.add(details)
                }
                // The pager is built only when inList holds more than the basic plan.
                if (inList.size != 1) {
                    initPagerAdapter(inList)
                }
            }

            executeWhenFinished?.run()
        })
    }

    /**
     * Binds the products to the pager and adds one tab per product, linked both ways: page swipes
     * move the selected tab through TabLayoutOnPageChangeListener, and selecting a tab sets the
     * pager's current item.
     */
    private fun initPagerAdapter(availableProducts: MutableList<SkuDetails>) {
        var iconId: Int
        val tabLayout = mActivity.findViewById<TabLayout>(R.id.tab_items)
        val pagerAdapter = PurchasePagerAdapter(mActivity, availableProducts, purchaseClickListener)
        mViewPager = mActivity.findViewById(R.id.vp_store_items)
        mViewPager!!.adapter = pagerAdapter
        mViewPager!!.pageMargin = mActivity.resources.getDimensionPixelOffset(R.dimen.billing_page_margin)
        mViewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        // The first tab gets the current icon and the rest get the next icon; for example, with
        // the basic plan plus two SKUs, tab 0 is current and tabs 1 and 2 are next.
        for ((index, details) in availableProducts.withIndex()) {
            iconId =
                    if (index == 0)
                        R.drawable.img_current_billing
                    else
                        R.drawable.img_next_billing

            tabLayout.addTab(tabLayout.newTab().setIcon(iconId))
        }

        // Swaps icons as the selection moves so that the selected tab shows the current icon.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.setIcon(R.drawable.img_current_billing)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setIcon(R.drawable.img_next_billing)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                mViewPager!!.currentItem = tab.position
                tab.setIcon(R.drawable.img_current_billing)
            }
        })
    }

    companion object {
        private val TAG = PurchaseController::class.java.simpleName
        private var BASIC_PLAN_TITLE = "Inkspace Basic"
        private var BASIC_PLAN_DESCRIPTION = "Easily access, share and sync your work."

        /**
         * SkuDetails parses this for the free first page; the title and description are filled in
         * from the two fields above when the companion initialises.
         */
        private var BASIC_PLAN_JSON = "{  \n" +
                "   \"productId\":\"com.renreria.inkspace.subscriptions.basic\",\n" +
                "   \"type\":\"subs\",\n" +
                "   \"price\":\"BGN0.00\",\n" +
                "   \"price_amount_micros\":0000000,\n" +
                "   \"price_currency_code\":\"BGN\",\n" +
                "   \"subscriptionPeriod\":\"P0M\",\n" +
                "   \"freeTrialPeriod\":\"P0D\",\n" +
                "   \"title\":\"$BASIC_PLAN_TITLE\",\n" +
                "   \"description\":\"$BASIC_PLAN_DESCRIPTION\"\n" +
                "}"
    }
}
