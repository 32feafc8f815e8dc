/*
 * Drives a single in-app purchase from the fragment's arguments through Google Play Billing.
 * initData reads "order_id" and "product_id", builds the BillingClient with purchaseListener and
 * connects with BillingSetupListener. configListener, a Volley callback, checks the product
 * against the parsed config and calls queryProducts, which launches the billing flow. A bought
 * item is consumed through ConsumeResultListener, while paymentListener and errorListener handle
 * the server replies. Most failure paths go through finishWithError, which broadcasts the outcome
 * and ends the host activity; onDestroy closes the billing connection.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.volley.Response
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.splay.R
import org.json.JSONObject

/**
 * Runs one Google Play Billing in-app purchase for the "product_id" argument and reports the
 * outcome through a "com.brileren.purchase.finished" local broadcast before finishing the host
 * activity.
 */
class PurchaseFragment : BaseFragment() {

    private var args: Bundle? = null
    var config: GameCurrencyInfo? = null
        private set
    private var sdkConfig: SdkConfig? = null
    var productId: String? = null
        private set
    var selectedItem: InAppProduct? = null
        private set
    private var billingClient: BillingClient? = null
    private var productDetails: ProductDetails? = null
    /**
     * Stays empty unless the arguments contain "order_id"; the !! in initData needs a non-null
     * value for that key.
     */
    var orderId = ""
        private set
    /**
     * Receives productId for every matching item configListener finds, so duplicate items in one
     * group add it more than once.
     */
    private val pendingProducts = ArrayList<String?>()

    /**
     * Called by BillingClient after a billing flow; each returned purchase shows a loading message
     * and is consumed. Any other outcome, including USER_CANCELED or OK with a null list, finishes
     * with "error_config user_cancel". finishWithError does not toast that text, because it
     * contains "error_config".
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                showLoading(
                    hostContext!!.resources
                        .getString(R.string.inapp_purchase_notify), false
                )
                consumePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            finishWithError("error_config user_cancel")
        } else {
            finishWithError("error_config user_cancel")
        }
    }

    override fun initViews() {
    }

    override fun initData() {
        // The loading view goes up before the billing connection starts, which covers the
        // asynchronous setup wait.
        showLoading("", true)

        val bundle = arguments
        if (bundle != null) {
            args = bundle
            if (bundle.containsKey("order_id")) {
                orderId = bundle.getString("order_id")!!
            }
            if (bundle.containsKey("product_id")) {
                productId = bundle.getString("product_id")
            }
        }

        billingClient = BillingClient.newBuilder(hostContext!!)
            .setListener(purchaseListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // startConnection returns at once; the setup result arrives later in BillingSetupListener,
        // which receives this fragment.
        billingClient?.startConnection(BillingSetupListener(this))

        if (hostContext != null) {
            AnalyticsLogger.trackScreenView(activity, "iap")
        }
    }

    /**
     * Any result delivered to this fragment ends the purchase as a setup error, whatever the
     * request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger!!.log("onActivityResult($requestCode,$resultCode,$data")
        finishWithError("error_config Problem setting up in-app billing:")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (requireActivity().findViewById<View>(R.id.root_view) as LinearLayout)
            .visibility = View.INVISIBLE
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    val configListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            logger?.log(response.toString())
            dismissProgressDialog()

            // Success needs "status" true and "error_code" 0. optInt gives 0 for a missing key, so
            // a reply with only "status": true passes.
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsLogger.trackCategoryEvent("api_get_config", "success", "success")
                SdkConfig.instance
                sdkConfig = ConfigParser.parseInAppProducts(response)
                config = sdkConfig!!.currencyInfo

                // Check if current product is available in the first group that has items
                val inAppProducts = sdkConfig!!.getPaymentMethods()
                var shouldContinue = false

                // Only the first group with a non-empty inAppProducts list is searched. The break
                // after it means later groups are ignored even if they contain productId.
                if (inAppProducts != null) {
                    // Example: groups A (empty), B [p1, p2], C [p3] with productId p3. A is
                    // skipped and B is searched without a match, then the loop breaks.
                    // shouldContinue stays false, so the purchase ends with
                    // wrong_config_or_invalid_item.
                    for (inAppProduct in inAppProducts) {
                        val inAppProducts = inAppProduct.inAppProducts
                        if (inAppProducts == null || inAppProducts.size <= 0) {
                            continue
                        }
                        for (itemIAP in inAppProducts) {
                            if (TextUtils.equals(itemIAP.productId, productId)) {
                                selectedItem = itemIAP
                                shouldContinue = true
                                pendingProducts.add(productId)
                            }
                        }
                        break
                    }

                    if (shouldContinue) {
                        // queryProducts runs only if the billing connection is already ready;
                        // otherwise this listener does nothing more.
                        if (billingClient!!.isReady) {
                            queryProducts()
                        }
                    } else {
                        (hostContext as Activity).setResult(Activity.RESULT_OK)
                        (hostContext as Activity).finish()
                        // finish() only requests the finish, so finishWithError can still send the
                        // broadcast and set the result on the same activity.
                        finishWithError("error_config wrong_config_or_invalid_item")
                    }
                } else {
                    // When there are no payment-method groups, a toast is shown and the activity
                    // finishes without sending the purchase.finished broadcast.
                    Toast.makeText(
                        hostContext,
                        getString(R.string.recharge_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    (hostContext as Activity).setResult(Activity.RESULT_OK)
                    (hostContext as Activity).finish()
                }
            } else {
                // An empty or missing "message" makes finishWithError show the generic
                // recharge_error_message toast.
                val message = response.optString("message")
                finishWithError(message)
            }
        }

    /**
     * Requires a non-null productId, because the !! throws otherwise, and queries it as a one-time
     * INAPP product. The callback stores each returned ProductDetails in the field and launches a
     * billing flow for each entry.
     */
    fun queryProducts() {
        val skuList = listOf(
            QueryProductDetailsParams.Product.newBuilder().setProductId(productId!!)
                .setProductType(BillingClient.ProductType.INAPP).build()
        )
        val params = QueryProductDetailsParams.newBuilder().setProductList(skuList)

        billingClient?.queryProductDetailsAsync(params.build()) { billingResult, queryProductDetailsResult ->
            val productDetailsList = queryProductDetailsResult.productDetailsList
            // An OK response code with an empty details list is handled the same as a failed
            // query.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                for (productDetails in productDetailsList) {
                    this@PurchaseFragment.productDetails = productDetails

                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
                            this@PurchaseFragment.productDetails!!
                        ).build()
                    )
                    if (this@PurchaseFragment.productDetails != null) {
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        if (billingClient != null) {
                            try {
                                // Only an exception thrown by launchBillingFlow ends the purchase
                                // here; the outcome of the flow itself reaches purchaseListener.
                                billingClient!!.launchBillingFlow(
                                    hostContext as Activity,
                                    billingFlowParams
                                ).responseCode
                            } catch (ex: Exception) {
                                finishWithError("error_config Problem setting up in-app billing:")
                            }
                        } else {
                            finishWithError("error_config Problem setting up in-app billing:")
                        }
                    } else {
                        finishWithError("error_config Problem setting up in-app billing:")
                    }
                }
            } else {
                finishWithError("error_config Problem setting up in-app billing:")
            }
        }
    }


    val paymentListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            logger!!.log(response.toString())
            dismissProgressDialog()

            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Same rule as configListener: "status" true and an "error_code" of 0 or absent.
                if (status && errorCode == 0) {
                    AnalyticsLogger.trackCategoryEvent("api_log_iap", "success", "success")
                    // If fromJson returns null, the !! throws, and the catch below finishes with
                    // an "error_config Exception" message.
                    val transResult = SplayTransResult.fromJson(response)!!
                    if (transResult != null) {
                        // The activity is not finished here; the dialog's positive action runs
                        // RechargeCallback with the transaction result and this fragment.
                        DialogUtils.showPositiveDialog(
                            hostContext,
                            hostContext!!.resources.getString(R.string.congrats),
                            hostContext!!.resources.getString(R.string.ggplay_payment_success),
                            RechargeCallback(transResult, this)
                        )
                    }
                } else {
                    val errorMessage = response.optString("message")
                    finishWithError(errorMessage)
                }
            } catch (ex: Exception) {
                // The "error_config" prefix suppresses the toast. The analytics event is sent only
                // when the exception has a message, truncated by truncateTo100.
                finishWithError("error_config Exception " + ex.message)
                if (!TextUtils.isEmpty(ex.message)) {
                    AnalyticsLogger.trackCategoryEvent(
                        "api_log_iap",
                        "error",
                        ex.message.truncateTo100()!!
                    )
                }
                ex.printStackTrace()
            }
        }

    /**
     * Failures are logged under "api_get_config" with value 0 and labelled with the cause's
     * message or "connection_error". The purchase then always ends with "error_config
     * get_config_error", which shows no toast.
     */
    val errorListener: Response.ErrorListener
        get() = Response.ErrorListener { error ->
            dismissProgressDialog()
            if (error != null) {
                if (!TextUtils.isEmpty(error.cause?.message)) {
                    AnalyticsLogger.trackEventWithValue(
                        "api_get_config",
                        "connection_error",
                        error.cause?.message.truncateTo100().toString(),
                        0
                    )
                } else {
                    AnalyticsLogger.trackEventWithValue(
                        "api_get_config",
                        "connection_error",
                        "connection_error",
                        0
                    )
                }
            } else {
                AnalyticsLogger.trackEventWithValue(
                    "api_get_config",
                    "connection_error",
                    "connection_error",
                    0
                )
            }
            finishWithError("error_config get_config_error")
        }

    /**
     * The broadcast is always sent before the activity finishes. RESULT_OK is set even on error,
     * so callers must read the outcome from the "com.valraren.gamesdk.transaction.error" extra.
     */
    fun finishWithError(error: String) {
        val resultIntent = Intent("com.brileren.purchase.finished")
        val args = Bundle()
        args.putString("com.valraren.gamesdk.transaction.error", error)
        resultIntent.putExtras(args)

        // hostContext must be non-null here; the broadcast goes out before any toast or finish.
        LocalBroadcastManager.getInstance(hostContext!!).sendBroadcast(resultIntent)
        // An empty error shows the generic recharge_error_message toast, and an error containing
        // "error_config" anywhere shows none. Any other text is shown as is; for example,
        // "error_config user_cancel" gives only the broadcast.
        if (TextUtils.isEmpty(error)) {
            Toast.makeText(hostContext, hostContext!!.resources.getString(R.string.recharge_error_message), Toast.LENGTH_SHORT)
                .show()
        } else {
            if (!error.contains("error_config")) {
                Toast.makeText(hostContext, error, Toast.LENGTH_SHORT).show()
            }
        }
        (hostContext as Activity).setResult(Activity.RESULT_OK)
        (hostContext as Activity).finish()
    }

    /**
     * Consuming the purchase lets the same one-time product be bought again. The consume result
     * goes to ConsumeResultListener, together with this fragment and the purchase.
     */
    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        val consumeResultListener = ConsumeResultListener(this, purchase)
        billingClient?.consumeAsync(consumeParams, consumeResultListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the billing connection when the fragment is destroyed, whether or not a flow or
        // consume has completed.
        billingClient?.endConnection()
    }

    companion object {

        const val defaultCode = 0
    }
}
