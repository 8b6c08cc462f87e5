/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing 1.x), which no registry here
 * serves: only the members the app calls. There is no store behind it, so it answers UNPAID.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
