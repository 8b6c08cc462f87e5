/*
 * Shared billing constants: subscription SKU ids, user tier labels and store identifiers.
 */
package com.renreria.cloud.billing

import java.util.Arrays

object BillingConstants {
    // SKUs
    const val SKU_PLUS_MONTHLY_SUB = "com.renreria.inkspace.subscriptions.plus.test"
    const val SKU_BASIC_SUB = "com.renreria.inkspace.subscriptions.basic"

    private val SUBSCRIPTIONS_SKUS = arrayOf(
            SKU_PLUS_MONTHLY_SUB
    )

    /**
     * Builds a new fixed-size list on each read; it holds only the plus SKU, not the basic one.
     */
    val skuList: List<String>
        get() = Arrays.asList(*SUBSCRIPTIONS_SKUS)

    const val PLUS_USER = "plus"
    const val BASIC_USER = "basic"

    const val RENRERIA_STORE = "wacomstore"
    const val APPLE_STORE = "applestore"
    const val GOOGLE_STORE = "playstore"


}
