package com.brileren.internal

import android.text.TextUtils
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession

/**
 * The user-info request behind UserInfoListener failed to reach the server: the loading dialog
 * closes and the failure is tracked. As with a failed answer there, nothing else is shown.
 */
class UserInfoErrorListener internal constructor(private val gameSdk: SplayGameSDK, private val session: SplaySession) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        gameSdk.closeDialog()
        val cause = error.cause
        if (cause != null && !TextUtils.isEmpty(cause.message)) {
            AnalyticsLogger.trackCategoryEvent("api_user_info", "connection_error", SdkUtils.formatErrorMessage(cause.message)!!, 0L)
        } else {
            AnalyticsLogger.trackCategoryEvent("api_user_info", "connection_error", "connection_error", 0L)
        }
    }
}
