/*
 * Graph API callback run after a Facebook login. It reads the profile fields from the returned
 * JSON and passes them, with the login's access token, to the login fragment's network helper.
 * That helper performs the server login and reports back through listeners the fragment creates.
 * Without a network connection or any user data, a network-error toast is shown instead.
 */
package com.brileren.internal

import android.widget.Toast

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import com.valraren.splay.R

import org.json.JSONObject

internal class FacebookUserInfoCallback(
    private val loginHandler: LoginFragment,
    private val loginResult: LoginResult
) : GraphRequest.GraphJSONObjectCallback {

    override fun onCompleted(user: JSONObject?, response: GraphResponse?) {
        try {
            // Falls back to the raw response body when the parsed user object is null. If both are
            // null, the else branch shows the network-error toast even when the network is up.
            val userData = user ?: response?.jsonObject

            // A Graph error does not stop the login when userData is present.

            if (SdkUtils.isNetworkConnected(loginHandler.getHostContext()) && userData != null) {
                val api = loginHandler.nwHelper
                val mode = loginHandler.requestTag
                // optString yields an empty string for a missing key instead of throwing, so
                // absent fields are still sent.
                val fbUser = userData.optString("id")
                val fbMail = userData.optString("email")
                val fbName = userData.optString("name")
                // Reads the same "name" key as fbName, so both arguments carry the same value.
                val fbFullName = userData.optString("name")
                val fbGender = userData.optString("gender")
                val tokenForBusiness = userData.optString("token_for_business")
                val token = loginResult.accessToken.token
                val callbackListener = loginHandler.createLoginListener()
                val errorListener = loginHandler.createLoginErrorListener()
                api.loginFacebook(
                    mode,
                    fbUser, fbMail, fbName, fbFullName, fbGender, tokenForBusiness, token,
                    callbackListener, errorListener)
            } else {
                Toast.makeText(
                    loginHandler.getHostContext(),
                    loginHandler.getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
        }
    }
}
