package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.AsyncTask

/**
 * Calls AccessTokenRequester.request off the main thread. Errors are swallowed, the result is
 * always an empty string, and the activity is held as the context for the task's whole lifetime.
 */
class AccessTokenTask(activity: Activity, private val level: Int) : AsyncTask<Void?, Void?, String>() {

    private val context: Context

    override fun doInBackground(vararg params: Void?): String {
        requestAccessToken(*params)
        return ""
    }

    private fun requestAccessToken(vararg params: Void?) {
        try {
            AccessTokenRequester.request(context, level)
        } catch (exception: Exception) {
        }
    }

    override fun onPostExecute(result: String) {
    }

    init {
        context = activity
    }
}
