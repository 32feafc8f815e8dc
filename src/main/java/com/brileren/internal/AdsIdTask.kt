package com.brileren.internal

import android.content.Context
import android.os.AsyncTask

class AdsIdTask(val context: Context?) : AsyncTask<Void, Void, String>() {

    fun requestAccessToken(vararg params: Void) {
        try {
            AccessTokenRequester.requestToken(context!!)
        } catch (e: Exception) {
            val message = "requestAccessToken - Exception = " + e.message
        }

    }

    /**
     * Runs the token request off the main thread. The result is always an empty string, and
     * failures are caught inside requestAccessToken.
     */
    override fun doInBackground(vararg params: Void?): String? {
        requestAccessToken(*params as Array<out Void>)
        return ""
    }

    override fun onPostExecute(adsId: String) {
    }
}
