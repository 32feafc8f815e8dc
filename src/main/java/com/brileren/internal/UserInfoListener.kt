/*
 * Handles the user-info response during login. On success it checks that the account has a mobile
 * number and at least one email. If so, it broadcasts a local login-success intent carrying the
 * session and calls SdkUtils.onLoginSuccess. If not, it asks the SDK to show its dialog for the
 * session. Failed responses and exceptions are logged to analytics.
 */
package com.brileren.internal

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import org.json.JSONObject

class UserInfoListener internal constructor(private val gameSdk: SplayGameSDK, private val session: SplaySession) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        gameSdk.logger!!.log(response.toString())
        // The SDK dialog is closed before parsing, so it closes on every outcome.
        gameSdk.closeDialog()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsLogger.instance.trackEventWithValue("api_user_info", "success",
                    "success", 0)
                val data = response.optJSONObject("data")
                // optString yields an empty string for absent keys, so a missing field counts as
                // not linked.
                val mobile = data.optString("mobile")
                val email = data.optString("email")
                val facebookEmail = data.optString("facebook_email")
                val googleEmail = data.optString("google_email")
                // Login completes only when a mobile number and at least one email are linked
                if (!TextUtils.isEmpty(mobile) && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(facebookEmail) || !TextUtils.isEmpty(googleEmail))) {
                    val i = Intent("com.brileren.login.success")
                    val bundle = Bundle()
                    // The session's email is blanked before it is parcelled into the broadcast.
                    session.email = ""
                    bundle.putParcelable("com.valraren.gamesdk.user", session)
                    i.putExtras(bundle)

                    // The local broadcast is delivered only to receivers in this app, and
                    // currentActivity must be non-null.
                    LocalBroadcastManager.getInstance(SplayGameSDK.currentActivity!!).sendBroadcast(i)
                    SdkUtils.onLoginSuccess(SplayGameSDK.currentActivity, session.userName)
                } else {
                    gameSdk.showDialog(session)
                }
            } else {
                // Error code -2 is not logged; no failure path shows a dialog here.
                if (errorCode != -2) {
                    val msg = response.optString("message")
                    AnalyticsLogger.instance.trackEventWithValue("api_user_info", "error", SdkUtils.truncateTo100(msg)!!, 0)
                }
            }
        } catch (e: Exception) {
            // An exception is logged only when it has a non-empty message.
            if (!TextUtils.isEmpty(e.message)) AnalyticsLogger.instance.trackEventWithValue("api_user_info", "error",
                SdkUtils.truncateTo100(e.message)!!, 0)
            e.printStackTrace()
        }
    }

}
