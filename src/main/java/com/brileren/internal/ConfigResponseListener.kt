/*
 * Handles the config API response as a Volley listener and, on success, stores and applies it to
 * the SDK before reporting that loading finished. A successful response (status true and
 * error_code 0) is encrypted to "config.sdk" and parsed into SdkConfig. It then supplies the API
 * keys, log flag, service id, client ip, tracking and in-game button state, and a default language
 * when none is stored. Any other response is tracked with its truncated message and reported as a
 * load error. Order matters: configuration is assigned before the later steps read it with !!, and
 * completion is reported before a pending login form is shown.
 */
package com.brileren.internal

import android.text.TextUtils
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayGameSDK
import org.json.JSONObject
import java.util.Locale

/**
 * ConfigResponseListener - Handles the response from config API
 */
class ConfigResponseListener(private val sdk: SplayGameSDK) : Response.Listener<JSONObject> {

    /**
     * Delegates so the same handling can also be called directly, outside Volley.
     */
    override fun onResponse(response: JSONObject) {        handleConfigResponse(response)
    }

    fun handleConfigResponse(response: JSONObject) {
        sdk.logger!!.log(response.toString())
        sdk.closeDialog()
        // optBoolean and optInt return false and 0 for missing keys, so a response without
        // "status" takes the error branch.
        val status = response.optBoolean("status")
        val errorCode = response.optInt("error_code")
        if (status && errorCode == 0) {
            if (!TextUtils.isEmpty(response.toString())) {
                SdkUtils.encryptAndSave(SdkBootstrap.getActivity(), response.toString() ,"config.sdk")
                AnalyticsLogger.instance.trackCategoryEvent("api_get_config", "success", "success")
                ConfigParser.parseConfiguration(SdkBootstrap.getActivity()!!, response)
                // Must come before the next steps, which all read sdk.configuration with !!.
                sdk.configuration = SdkConfig.instance

                // Save api key to preference
                sdk.setApiKeyPreference(sdk.apiKey)
                sdk.setSandboxApiKeyPreference(sdk.sandboxApiKey)

                sdk.setEnableLog(sdk.configuration!!.getEnableLog())

                // Save service id to preference
                sdk.setServiceIDPreference(sdk.configuration!!.getServiceId())

                // Set client ip
                sdk.setClientIp(sdk.configuration!!.getClientIp())

                sdk.setBadWord()

                // Check support thinking data

                if(SdkUtils.hasThinkingDataChannel(SdkBootstrap.getActivity()!!)){
                    sdk.trackingInfo()
                }
                SplayGameSDK.setStatusIngameButton(sdk)
                // set language default after get config
                if (TextUtils.isEmpty(SplayGameSDK.instance!!.preferenceHelper!!.getLanguage())) {
                    SplayGameSDK.instance!!.preferenceHelper!!.initLanguage()
                    // Languages come as a "|"-separated list. With "vi|en" and device language
                    // "fr", the result is "en"; with "vi|th" and "fr", it is the first entry "vi".
                    val languages: List<String> = sdk.configuration!!.getLanguages().split("|")
                    var defaultLanguage = Locale.getDefault().language
                    val fallbackLanguage = if (languages.isNotEmpty()) languages[0] else "en"
                    // The empty branch keeps the device language when the config lists it.
                    if (languages.contains(defaultLanguage)) {

                    }else if(languages.contains("en")){
                        defaultLanguage = "en"
                    } else {
                        defaultLanguage = fallbackLanguage
                    }


                    LocaleHelper.setLanguage(SdkBootstrap.getActivity()!!, defaultLanguage)
                    SdkBootstrap.applyLanguage()

                }
                SdkBootstrap.reportLoadSdkComplete()

                // Login sdk
                if (sdk.loginFormPending) {
                    sdk.showLoginForm()
                }
            } else {
                SdkBootstrap.reportLoadSdkError()

            }
        } else {
            // The message is truncated to fit the analytics label before tracking.
            val message = response.optString("message")
            AnalyticsLogger.instance.trackCategoryEvent("api_get_config", "error", SdkUtils.truncateTo100(message)!!)
            SdkBootstrap.reportLoadSdkError()
        }
    }
}
