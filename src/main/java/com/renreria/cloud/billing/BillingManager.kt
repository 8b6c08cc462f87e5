/*
 * Wraps one BillingClient that is built with this object as its purchase listener. Every public
 * request goes through executeServiceRequest, which runs it at once while connected, or otherwise
 * reconnects first and runs it from the setup callback. Once the first connection succeeds, the
 * listener hears that setup finished and a subscription query follows; its result flows through
 * onPurchasesUpdated just as a purchase flow's does. destroy ends the connection and drops the
 * client, after which the requests do nothing.
 */
package com.renreria.cloud.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Talks to the store's billing client for one screen: connects, then tells the listener, and
 * hands it the purchases the store holds after each query or purchase flow.
 */
class BillingManager(private val activity: Activity, private val updatesListener: BillingUpdatesListener) : PurchasesUpdatedListener {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(token: String, result: Int)
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * Nullable so destroy can drop it; every use goes through a safe call.
     */
    private var billingClient: BillingClient? = BillingClient.newBuilder(activity).setListener(this).build()
    private var serviceConnected = false
    private val purchases = ArrayList<Purchase>()

    /** The client's answer to the connection, BILLING_MANAGER_NOT_INITIALIZED until it comes. */
    var billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED
        private set

    init {
        // Runs only after a successful first connection; a failed setup just stores its code in
        // billingClientResponseCode.
        startServiceConnection(Runnable {
            updatesListener.onBillingClientSetupFinished()
            queryPurchases()
        })
    }

    private fun startServiceConnection(whenConnected: Runnable) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                billingClientResponseCode = responseCode
                // A non-OK code leaves serviceConnected false, so the next request starts another
                // connection attempt.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    serviceConnected = true
                    whenConnected.run()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only marks the client as down; the next request through executeServiceRequest
                // reconnects before running.
                serviceConnected = false
            }
        })
    }

    private fun executeServiceRequest(request: Runnable) {
        // Each call made while disconnected starts its own connection, and its request runs only
        // if that setup returns OK; otherwise the request is dropped.
        if (serviceConnected) request.run() else startServiceConnection(request)
    }

    fun queryPurchases() = executeServiceRequest(Runnable {
        // Only subscription purchases are asked for; a destroyed client ends the runnable here.
        val result = billingClient?.queryPurchases(BillingClient.SkuType.SUBS) ?: return@Runnable
        if (result.responseCode == BillingClient.BillingResponse.OK) {
            // A successful query reuses the purchase-flow path; a failed query tells the listener
            // nothing.
            onPurchasesUpdated(result.responseCode, result.purchasesList)
        }
    })

    fun querySkuDetailsAsync(skuType: String, skus: List<String>, listener: SkuDetailsResponseListener) = executeServiceRequest(Runnable {
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build()
        billingClient?.querySkuDetailsAsync(params, listener)
    })

    fun initiatePurchaseFlow(skuId: String, skuType: String) = executeServiceRequest(Runnable {
        val params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build()
        billingClient?.launchBillingFlow(activity, params)
    })

    /**
     * Any outcome ends the flow: the listener gets the store's purchases, none when it failed.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // The list is rebuilt on each call, so it mirrors only the last outcome: a cancelled flow
        // leaves it empty even if purchases were held before.
        this.purchases.clear()
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            this.purchases.addAll(purchases)
        }
        // A copy is handed out, so the listener cannot change the held list.
        updatesListener.onPurchasesUpdated(ArrayList(this.purchases))
    }

    fun destroy() {
        billingClient?.endConnection()
        billingClient = null
    }

    companion object {
        const val BILLING_MANAGER_NOT_INITIALIZED = -1
    }
}
