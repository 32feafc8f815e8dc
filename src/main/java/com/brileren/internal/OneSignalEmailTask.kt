/*
 * Runs OneSignalUser.addStoredEmail on a background thread with the context, retry count and
 * request type passed to the constructor. Any exception from that call is swallowed, and the task
 * returns an empty string.
 */
package com.brileren.internal

import android.content.Context
import android.os.AsyncTask

class OneSignalEmailTask : AsyncTask<Void, Void, String> {

    val appContext: Context?
    val retryCount: Int
    val requestType: Int

    constructor(context: Context?, retry: Int, requestType: Int) {
        appContext = context
        retryCount = retry
        this.requestType = requestType
    }


    override fun doInBackground(vararg voids: Void): String? {
        requestOneSignalForEmail()
        return ""
    }

    override fun onPostExecute(result: String) {
    }

    private fun requestOneSignalForEmail() {
        try {
            OneSignalUser.addStoredEmail(appContext!!, retryCount, requestType)

        } catch (e: Exception) {
        }

    }
}
