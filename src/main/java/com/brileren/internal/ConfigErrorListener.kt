/*
 * Handles a failed configuration request by recording the failure, closing the SDK dialog and
 * falling back to a configuration stored in the encrypted "config.sdk" file. The error is reported
 * to SdkBootstrap and logged as an "api_get_config" connection_error event. The event label is the
 * cause's message cut by truncateTo100, or the text "connection_error" when there is no cause or
 * its message is empty. The stored file is decrypted, parsed by ConfigParser and assigned to the
 * SDK; otherwise applyDefaultConfiguration builds a fresh SdkConfig. Both paths end by writing the
 * SDK's live and sandbox API keys to preferences.
 */
package com.brileren.internal

import android.text.TextUtils
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayGameSDK
import org.json.JSONObject

class ConfigErrorListener(private val sdk: SplayGameSDK) : Response.ErrorListener{


    override fun onErrorResponse(error: VolleyError) {
        SdkBootstrap.reportLoadSdkError()

        if (error.cause != null) {
            if (!TextUtils.isEmpty(error.cause?.message)) {
                AnalyticsLogger.trackCategoryEvent(
                    "api_get_config", "connection_error",
                    ("" + error.cause?.message).truncateTo100()!!
                )
            } else {
                AnalyticsLogger.trackCategoryEvent(
                    "api_get_config", "connection_error",
                    "connection_error"
                )
            }
        } else {
            AnalyticsLogger.trackCategoryEvent(
                "api_get_config", "connection_error",
                "connection_error"
            )
        }

        sdk.closeDialog()

        try {
            val sdkConfigFile = SdkUtils.decryptPbkdf2Text(SdkBootstrap.getActivity(), "config.sdk")
            // An empty, unreadable or malformed file gives a default configuration whose only login
            // method is LOGIN_SCOIN.
            if (!TextUtils.isEmpty(sdkConfigFile)) {
                val json = JSONObject(sdkConfigFile)
                ConfigParser.parseConfiguration(SdkBootstrap.getActivity()!!, json)
                sdk.configuration = SdkConfig.instance
                sdk.setApiKeyPreference(sdk.apiKey)
                sdk.setSandboxApiKeyPreference(sdk.sandboxApiKey)
            } else {
                applyDefaultConfiguration()
            }
        } catch (ex: Exception) {
            // A stored file that does not parse gives the default configuration too
            applyDefaultConfiguration()
        }
    }

    private fun applyDefaultConfiguration() {
        sdk.configuration = (SdkConfig())
        val loginMethods = ArrayList<String>()
        loginMethods.add("LOGIN_SCOIN")
        sdk.configuration!!.setLoginMethods(loginMethods)
        sdk.setApiKeyPreference(sdk.apiKey)
        sdk.setSandboxApiKeyPreference(sdk.sandboxApiKey)
    }
}
