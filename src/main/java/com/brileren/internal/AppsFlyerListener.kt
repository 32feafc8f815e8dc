package com.brileren.internal

import com.appsflyer.AppsFlyerConversionListener

/**
 * Conversion and attribution callbacks of the AppsFlyer start in SdkBootstrap. The SDK keeps
 * nothing from them: the install source it uses comes from the install referrer.
 */
class AppsFlyerListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        val msg = "onConversionDataSuccess = $conversionData"
    }

    override fun onConversionDataFail(error: String?) {
        val msg = "onConversionDataFail = $error"
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        val msg = "onAppOpenAttribution = $attributionData"
    }

    override fun onAttributionFailure(error: String?) {
        val msg = "onAttributionFailure = $error"
    }
}
