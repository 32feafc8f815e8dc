/*
 * Handles the Play Billing consume result for one purchase on behalf of a PurchaseFragment. A
 * successful consume sends the purchase for server verification through the fragment's nwHelper,
 * and replies go to its paymentListener. Any other response code ends the purchase flow with an
 * error and records it in analytics.
 */
package com.brileren.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase

class ConsumeResultListener(val manager: PurchaseFragment, val purchase: Purchase) : ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        // Only a consumed purchase is sent to the server.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Throws if config or its value is null, which stops the server call.
            manager.config!!.value!!
            // The last two strings pack the purchase details; for example, package com.game,
            // productId p1 and token abc give com.game|p1|abc.
            manager.nwHelper.verifyInAppPurchase(
                    manager.tag,
                    manager.sdkManager!!.accessToken,
                    manager.orderId,
                    manager.selectedItem!!.productId!!,
                    purchase.orderId.toString(),
                    "${purchase.originalJson},TransID: ${purchase.orderId}",
                    "${purchase.packageName}|${manager.productId}|${purchase.purchaseToken}",
                    manager.paymentListener,
                    manager.createErrorListener(
                            "api_log_iap",
                            ""
                    )
            )
        } else {
            // For example, responseCode 7 finishes with "error_config 7".
            manager.finishWithError("error_config ${billingResult.responseCode}")
            AnalyticsLogger.trackCategoryEvent("consume_iap", "error", "error: ${billingResult.debugMessage}")
        }
    }
}
