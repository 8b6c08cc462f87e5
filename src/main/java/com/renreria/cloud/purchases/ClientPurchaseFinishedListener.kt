/*
 * Callback for a finished purchase flow: success, or failure with a PurchaseActivity.Error value.
 */
package com.renreria.cloud.purchases

interface ClientPurchaseFinishedListener {
  fun onSuccess()

  fun onError(error: PurchaseActivity.Error)
}
