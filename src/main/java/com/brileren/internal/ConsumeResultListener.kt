package com.brileren.internal

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase

/**
 * Receives the Play Billing consume result for one purchase. On success it reports the purchase to
 * the server; otherwise it reports the error.
 */
class ConsumeResultListener(val manager: PurchaseFragment, val purchase: Purchase) : ConsumeResponseListener {
    override fun onConsumeResponse(p0: BillingResult, p1: String) {
        // 0 is the billing OK code. Only a consumed purchase is sent to the server.
        if (p0.responseCode == 0) {
            manager.tag
            val consumed = "==== ${purchase.originalJson}"
            manager.tag
            val transactionDumped = "partnerInfo = ${manager.orderId}"
            // Throws if config or its value is null, which stops the server call.
            manager.config!!.value!!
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
            manager.tag
            val errorMessage = "p0.responseCode = ${p0.responseCode}"

            // The reported text carries the billing code, e.g. "error_config 7".
            manager.finishWithError("error_config ${p0.responseCode}")
            AnalyticsLogger.trackCategoryEvent("consume_iap", "error", "error: ${p0.debugMessage}")
            manager.tag
            val exception = p0.debugMessage
        }
    }
}
