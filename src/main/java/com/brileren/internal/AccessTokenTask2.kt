package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.AsyncTask

/**
 * Requests an access token off the main thread. The result is always "" and onPostExecute does
 * nothing.
 */
internal class AccessTokenTask2(
    activity: Activity?,
    private val totalMoney: Long,
    private val time: Long
) : AsyncTask<Void, Void, String>() {

    private val context: Context? = activity


    private fun requestAccessToken(vararg params: Void?) {
        try {
            // A null activity makes context!! throw, and the catch swallows it, so nothing is
            // requested.
            AccessTokenRequester.requestAccessToken(context!!, totalMoney, time)
        } catch (ex: Exception) {
            // Request failures are ignored
        }
    }

    override fun doInBackground(vararg params: Void?): String {
        requestAccessToken(*params)
        return ""
    }

    override fun onPostExecute(result: String) {
    }
}
