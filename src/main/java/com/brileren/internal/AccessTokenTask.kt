package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * Calls AccessTokenRequester.request off the main thread. Errors are swallowed, the result is
 * always an empty string, and the activity is held as the context for the task's whole lifetime.
 */
class AccessTokenTask(activity: Activity, private val requestCode: Int) : AsyncTask<Void?, Void?, String>() {

    private val context: Context

    override fun doInBackground(vararg params: Void?): String {
        requestAccessToken(*params)
        return ""
    }

    private fun requestAccessToken(vararg params: Void?) {
        try {
            val prefsManager = PreferenceHolder.preferenceHelper
            AccessTokenRequester.request(context, requestCode)
        } catch (exception: Exception) {
            val logTag = SplayGameSDK.TAG
            val errorMessage = StringBuilder("requestAccessToken - Exception = ")
            errorMessage.append(exception.message)
        }
    }

    override fun onPostExecute(adsId: String) {
        val logTag = SplayGameSDK.TAG
    }

    init {
        context = activity
    }
}
