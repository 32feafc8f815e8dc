package com.valraren.gamesdk.testing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test stand-in for the Play Store behind Play Billing 8's client (BillingClientImpl, what
 * BillingClient.newBuilder(...).build() returns): a store that is present but where nothing has been
 * paid. The connection comes up OK, product details are answered from [products] (store JSON that
 * the test gives, by product id; unknown ids are left out), and a billing flow is accepted and noted
 * in [launched] without any purchase following. It never makes a purchase: a paid purchase reaches
 * the SDK only through a test's own call. Apply with `@Config(shadows = [ShadowBillingClient::class])`.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
class ShadowBillingClient {

    private var ready = false

    @Implementation
    fun startConnection(listener: BillingClientStateListener) {
        ready = true
        Handler(Looper.getMainLooper()).post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    @Implementation
    fun isReady(): Boolean = ready

    @Implementation
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // zza() is the requested product list, Product.zza() its id (Play Billing 8 keeps no public getters).
        val details = params.zza().mapNotNull { products[(it as QueryProductDetailsParams.Product).zza()] }
            .map { detailsOf.newInstance(it) }
        Handler(Looper.getMainLooper()).post {
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(details, emptyList()))
        }
    }

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launched.add(activity.javaClass.simpleName)
        return result(BillingResponseCode.OK)
    }

    @Implementation
    fun endConnection() {
        ready = false
    }

    companion object {
        /** The store's product details JSON by product id; set by each test. */
        var products: Map<String, String> = emptyMap()
            set(value) { field = value; launched.clear() }

        /** The activities a billing flow was launched from, in order. */
        val launched = ArrayList<String>()

        private val detailsOf = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

        /** Store JSON of an in-app product, as Play answers it. */
        fun inAppProduct(id: String, priceVnd: Long) = """{"productId":"$id","type":"inapp","title":"$id","name":"$id",
            "oneTimePurchaseOfferDetails":{"formattedPrice":"$priceVnd ₫","priceAmountMicros":${priceVnd * 1_000_000},
            "priceCurrencyCode":"VND","offerIdToken":"offer-$id"}}"""
    }
}
