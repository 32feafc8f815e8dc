package com.brileren.internal

import com.appsflyer.AppsFlyerConversionListener

/**
 * Conversion and attribution callbacks of the AppsFlyer start in SdkBootstrap. The SDK keeps
 * nothing from them: the install source it uses comes from the install referrer.
 */
class AppsFlyerListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
    }

    override fun onConversionDataFail(error: String?) {
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
    }

    override fun onAttributionFailure(error: String?) {
    }
}
