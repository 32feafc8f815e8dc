package com.brileren.internal

import android.content.Context
import android.os.AsyncTask

class AdsIdTask(val context: Context?) : AsyncTask<Void, Void, String>() {

    fun requestAccessToken(vararg params: Void?) {
        try {
            AccessTokenRequester.requestToken(context!!)
        } catch (e: Exception) {
        }

    }

    /**
     * Runs the token request off the main thread. The result is always an empty string, and
     * failures are caught inside requestAccessToken.
     */
    override fun doInBackground(vararg params: Void?): String? {
        requestAccessToken(*params)
        return ""
    }

    override fun onPostExecute(result: String) {
    }
}
