/*
 * Turns server JSON into SDK settings. parseConfiguration reads a settings object that may be
 * wrapped under "data". It passes each key it recognises to a SdkConfig setter, except tracking
 * partners, other config and terms links, which go into the PreferenceHelper store for the given
 * context. parseInAppProducts then reads a product list and attaches it to the payment methods
 * that parseConfiguration stored, so it only takes effect after a config with paymentMethods has
 * been parsed. Both are static companion functions.
 */
package com.brileren.internal

import android.content.Context
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

internal abstract class ConfigParser {

    companion object {

        /**
         * Applies keys in a fixed order and returns nothing. An absent key leaves the value
         * SdkConfig already holds, except registerMethods, which is reset to the defaults below.
         * Keys are read with get* calls, so a value of the wrong type throws JSONException; the
         * keys before it stay applied and the ones after it are skipped.
         */
        @JvmStatic
        fun parseConfiguration(context: Context, jsonObject: JSONObject) {
            val data: JSONObject
            try {
                // Accepts both an envelope {"data": {...}} and the bare settings object. If "data"
                // exists but is not an object, getJSONObject throws and nothing is applied.
                data = if (jsonObject.has("data")) {
                    jsonObject.getJSONObject("data")
                } else {
                    jsonObject
                }
                if (data.has("showLog")) {
                    SdkConfig.setShowLog(data.getBoolean("showLog"))
                }
                if (data.has("serviceId")) {
                    SdkConfig.setServiceId(data.getLong("serviceId"))
                }
                if (data.has("lang")) {
                    // Every "|cn" in the language value becomes "|zh", so "vi|cn" is stored as
                    // "vi|zh". Values without that text pass through unchanged.
                    SdkConfig.setLanguage(data.getString("lang").replace("|cn", "|zh"))
                }
                if (data.has("ip_client")) {
                    SdkConfig.setClientIp(data.getString("ip_client"))
                }
                if (data.has("minVersionAndroid")) {
                    SdkConfig.setMinVersionAndroid(data.getInt("minVersionAndroid"))
                }
                if (data.has("enableITOXI")) {
                    SdkConfig.setEnableItoxi(data.getInt("enableITOXI"))
                }
                if (data.has("enable_play_time")) {
                    SdkConfig.setEnablePlayTime(data.getInt("enable_play_time"))
                }
                if (data.has("loginMethods")) {
                    // The list keeps server order and duplicates. Each element goes through
                    // getString, which in org.json turns a number into its text rather than
                    // rejecting it.
                    val loginMethods = data.getJSONArray("loginMethods")
                    val loginMethodsList = ArrayList<String>()
                    val size = loginMethods.length()
                    for (i in 0 until size) {
                        loginMethodsList.add(loginMethods.getString(i))
                    }
                    SdkConfig.setLoginMethods(loginMethodsList)
                }
                if (data.has("tracking_partners")) {
                    // The array is stored as its JSON text, for example ["a","b"], and is not
                    // parsed into partners here.
                    val tracking_partner_array = data.getJSONArray("tracking_partners")
                    PreferenceHelper.getInstance(context)!!
                            .setTrackingPartners(tracking_partner_array.toString())

                }
                if (data.has("other_config")) {
                    val other_config = data.getString("other_config")
                    PreferenceHelper.getInstance(context)!!
                            .setOtherConfig(other_config)
                }
                // Resolves to null when the key is missing, which selects the defaults in the else
                // branch.
                val registerMethods =
                    if (data.has("registerMethods")) data.getJSONArray("registerMethods") else null
                if (registerMethods != null && registerMethods.length() >= 0) {
                    val registerMethodsList = ArrayList<String>()
                    val size = registerMethods.length()
                    for (i in 0 until size) {
                        registerMethodsList.add(registerMethods.getString(i))
                    }
                    SdkConfig.setRegisterMethods(registerMethodsList)
                } else {
                    // Default register methods when the server sends none
                    SdkConfig.setRegisterMethods(
                        arrayListOf(
                            "USERNAME",
                            "MOBILE"
                        )
                    )
                }
                if (data.has("gameCurrency")) {
                    val gameCurrencyJO = data.getJSONObject("gameCurrency")
                    // optString yields "" when data or type is missing, so a partial gameCurrency
                    // object still replaces the one stored before.
                    val gameCurrency = GameCurrencyInfo()
                    gameCurrency.data = gameCurrencyJO.optString("data")
                    gameCurrency.type = gameCurrencyJO.optString("type")
                    SdkConfig.setGameCurrency(gameCurrency)
                }
                // Each missing URL is stored as "", overwriting any URL saved from an earlier
                // config. WebFragment treats an empty En and Vi pair as having no remote pages and
                // falls back to bundled assets.
                if (data.has("term_info")) {
                    val term_info = data.getJSONObject("term_info")
                    val privacy_url_vi = term_info.optString("privacy_url_vi")
                    val privacy_url_en = term_info.optString("privacy_url_en")
                    val privacy_url_km = term_info.optString("privacy_url_km")

                    val tos_url_vi = term_info.optString("tos_url_vi")
                    val tos_url_en = term_info.optString("tos_url_en")
                    val tos_url_km = term_info.optString("tos_url_km")

                    val store = PreferenceHelper.getInstance(context)!!
                    store.setPrivacyUrlVi(privacy_url_vi)
                    store.setPrivacyUrlEn(privacy_url_en)
                    store.setPrivacyUrlKm(privacy_url_km)

                    store.setTosUrlVi(tos_url_vi)
                    store.setTosUrlEn(tos_url_en)
                    store.setTosUrlKm(tos_url_km)
                }
                // Builds a tree of methods, then options, then amounts. A method without "options"
                // keeps whatever options a new PaymentMethod starts with. The finished list
                // replaces the stored one only after every entry has parsed, so a throw inside
                // leaves the previous payment methods in place.
                if (data.has("paymentMethods")) {
                    val paymentMethods = data.getJSONArray("paymentMethods")
                    val paymentMethodsList = ArrayList<PaymentMethod>()
                    // Reassigning count inside the loop does not change this loop's bound,
                    // because the range is fixed when the loop starts.
                    var count = paymentMethods.length()
                    for (i in 0 until count) {
                        val rootObj = paymentMethods.getJSONObject(i)
                        val paymentMethod = PaymentMethod()
                        paymentMethod.method = rootObj.optString("method")
                        if (rootObj.has("notice")) {
                            paymentMethod.notice = rootObj.getString("notice")
                        }
                        if (rootObj.has("options")) {
                            val options = rootObj.getJSONArray("options")

                            val paymentOptions = ArrayList<PaymentOption>()
                            count = options.length()
                            for (j in 0 until count) {
                                val option = PaymentOption()
                                val optionJson = options.getJSONObject(j)
                                val entries = optionJson.optJSONArray("amounts")
                                val pmEntries = ArrayList<PaymentAmount>()
                                for (k in 0 until entries!!.length()) {
                                    val itemK = entries.getJSONObject(k)
                                    val paymentAmount = PaymentAmount()
                                    // optDouble gives NaN for a missing or non-numeric amount or
                                    // gameCurrency. promotion is set only when present and
                                    // otherwise keeps PaymentAmount's own default.
                                    paymentAmount.amount = itemK.optDouble("amount")
                                    paymentAmount.gameCurrency =
                                        itemK.optDouble("gameCurrency")

                                    if (itemK.has("promotion")) {
                                        paymentAmount.promotion = itemK.getDouble("promotion")
                                    }
                                    pmEntries.add(paymentAmount)
                                }
                                option.entries = pmEntries
                                if (TextUtils.isEmpty("")) {
                                    option.label = optionJson.optString("currency")
                                } else {
                                    option.label = ""
                                }
                                paymentOptions.add(option)
                            }
                            paymentMethod.options = paymentOptions
                        }
                        paymentMethodsList.add(paymentMethod)
                    }
                    SdkConfig.setPaymentMethods(paymentMethodsList)
                }
            } catch (ex: JSONException) {
                // Parsing stops at the first malformed entry
            }
        }

        /**
         * Parses products from a "data" array, merges them into the stored payment methods and
         * returns the SdkConfig object itself, so callers can read the merged state.
         */
        @JvmStatic
        fun parseInAppProducts(jsonObject: JSONObject): SdkConfig {
            val inAppProducts = ArrayList<InAppProduct>()
            // Catches every Exception, not only JSONException. With three entries whose third is
            // not an object, the first two products are still attached below.
            try {
                if (jsonObject.has("data")) {
                    val entries = jsonObject.getJSONArray("data")
                    for (i in 0 until entries.length()) {
                        val item = entries.getJSONObject(i)
                        val product = InAppProduct()
                        // The source key is lowercase "productid". price is kept as text, while
                        // gameCurrency becomes NaN when missing.
                        product.productId = item.optString("productid")
                        product.price = item.optString("price")
                        product.gameCurrency = item.optDouble("gameCurrency")

                        if (item.has("promotion")) {
                            product.promotion = item.getDouble("promotion")
                        }
                        inAppProducts.add(product)
                    }
                }
            } catch (ex: Exception) {
                // Products parsed so far are kept
            }

            // Nothing is attached when parseConfiguration has stored no payment methods (null) or
            // an empty list. A response without a "data" array still attaches an empty product
            // list.
            val paymentMethods = SdkConfig.getPaymentMethods()
            if (paymentMethods != null) {
                if (paymentMethods.isEmpty()) {
                    return SdkConfig
                }
                for (paymentMethod in paymentMethods) {
                    // Every method receives the same list instance, so a change to one method's
                    // products shows up in all of them.
                    paymentMethod.inAppProducts = inAppProducts
                }
                SdkConfig.setPaymentMethods(paymentMethods)
            }
            return SdkConfig
        }
    }
}
