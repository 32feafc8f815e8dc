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
    private val gameId: Long,
    private val serverId: Long
) : AsyncTask<Void, Void, String>() {

    private val context: Context? = activity


    private fun requestAccessToken(vararg params: Void?) {
        try {
            val configStore = AppConfig.configStore
            // A null activity makes context!! throw, and the catch swallows it, so nothing is
            // requested.
            AccessTokenRequester.requestAccessToken(context!!, gameId, serverId)
        } catch (ex: Exception) {
            // Request failures are ignored
        }
    }

    override fun doInBackground(vararg p0: Void?): String {
        requestAccessToken(*p0)
        return ""
    }

    override fun onPostExecute(adsId: String) {
    }
}
