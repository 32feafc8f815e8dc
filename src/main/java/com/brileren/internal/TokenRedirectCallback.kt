/*
 * Acts as an OkHttp callback that reads the response body as JSON and takes its "token" field.
 * When the token is non-empty, it opens redirectUrl with the token appended, using an ACTION_VIEW
 * intent started from the activity returned by SdkBootstrap.getActivity(). A null body, an empty
 * or missing token, or malformed JSON starts nothing.
 */
package com.brileren.internal

import android.content.Intent
import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class TokenRedirectCallback(
    @JvmField val redirectUrl: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
    }

    override fun onResponse(call: Call, response: Response) {
        val responseBody = response.body?.string()

        if (responseBody != null) {
            try {
                val jsonObject = JSONObject(responseBody)
                val token = jsonObject.optString("token", "")
                if (token.isNotEmpty()) {
                    // For a redirectUrl of r and a token of t, the result is r/?token=t, with the
                    // token inserted exactly as it appears in the response.
                    val fullUrl = "$redirectUrl/?token=$token"
                    val appLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))
                    SdkBootstrap.getActivity()!!.startActivity(appLinkIntent)
                }
            } catch (e: JSONException) {
                // Malformed response body is ignored
            }
        }
    }
}
