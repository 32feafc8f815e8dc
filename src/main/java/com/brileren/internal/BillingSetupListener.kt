package com.brileren.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingSetupListener(val owner: PurchaseFragment) : BillingClientStateListener {

    /**
     * Products are requested only after setup reports OK; any other code (e.g. BILLING_UNAVAILABLE
     * without a store) ends the purchase with the error broadcast. A null nwHelper is logged as a
     * warning rather than dereferenced.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (owner.nwHelper != null) {
                owner.nwHelper.getInAppProduct(owner.sdkManager!!.getAccessToken(), owner.configListener, owner.errorListener)
            } else {
                owner.logger!!.logWarning("nwHelper is null")
            }
        } else {
            owner.finishWithError("error_config Problem setting up in-app billing:")
        }
    }

    /**
     * A disconnect is ignored, so no reconnect is attempted here.
     */
    override fun onBillingServiceDisconnected() {
    }
}
