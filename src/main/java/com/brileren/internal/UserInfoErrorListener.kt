package com.brileren.internal

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession

/**
 * The user-info request behind UserInfoListener failed to reach the server: the loading dialog
 * closes, the failure is tracked, and the login goes on without the account-link reminder: the
 * session it was given is broadcast as "com.brileren.login.success".
 */
class UserInfoErrorListener internal constructor(private val gameSdk: SplayGameSDK, private val session: SplaySession) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        gameSdk.closeDialog()
        gameSdk.trackConnectionError("api_user_info", error)
        val context = SplayGameSDK.currentActivity ?: return
        val i = Intent("com.brileren.login.success")
        val bundle = Bundle()
        // As in UserInfoListener, the email is cleared before the session is broadcast.
        session.email = ""
        bundle.putParcelable("com.valraren.gamesdk.user", session)
        i.putExtras(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
        SdkUtils.onLoginSuccess(context, session.userName)
    }
}
