package com.brileren.internal

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * A logout request that failed: the loading dialog closes, the failure is tracked, and the game
 * gets "com.brileren.logout.error", as for a logout answer that cannot be read. The session stays
 * stored.
 */
class LogoutCallback(private val sdk: SplayGameSDK) : LogoutErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        sdk.closeDialog()
        val cause = error.cause
        if (cause != null && !TextUtils.isEmpty(cause.message)) {
            AnalyticsLogger.trackApiResult("api_log_out", "connection_error", SdkUtils.truncateTo100(cause.message)!!)
        } else {
            AnalyticsLogger.trackApiResult("api_log_out", "connection_error", "connection_error")
        }
        val context = SplayGameSDK.currentActivity ?: return
        val intent = Intent("com.brileren.logout.error")
        val bundle = Bundle()
        bundle.putString("com.brileren.gamesdk.error", "Server_Error: " + error.message)
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
