package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.AsyncTask

/**
 * Calls OneSignalUser.tagLevel off the main thread. Errors are swallowed, the result is
 * always an empty string, and the activity is held as the context for the task's whole lifetime.
 */
class LevelTagTask(activity: Activity, private val level: Int) : AsyncTask<Void?, Void?, String>() {

    private val context: Context

    override fun doInBackground(vararg params: Void?): String {
        tagLevel(*params)
        return ""
    }

    private fun tagLevel(vararg params: Void?) {
        try {
            OneSignalUser.tagLevel(context, level)
        } catch (exception: Exception) {
        }
    }

    override fun onPostExecute(result: String) {
    }

    init {
        context = activity
    }
}
