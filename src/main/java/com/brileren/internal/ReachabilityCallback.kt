package com.brileren.internal

import com.android.volley.NoConnectionError

/**
 * Receives the domain that ReachabilityTask found. A domain that answered becomes the API base URL
 * and the SDK configuration is requested from it. When no domain answered, the error listener is
 * told at once, and ConfigErrorListener falls back to the stored configuration.
 */
class ReachabilityCallback(
    private val api: SplayApi,
    private val listener: ConfigResponseListener,
    private val errorListener: ConfigErrorListener?
) {
    fun onDomainResolved(domain: String?) {
        if (domain.isNullOrEmpty()) {
            errorListener?.onErrorResponse(NoConnectionError())
            return
        }
        SplayApi.setBaseUrl(api, domain)
        api.getConfig(listener, errorListener)
    }
}
