package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.AsyncTask

/**
 * Calls OneSignalUser.tagTotalMoney off the main thread. The result is always "" and onPostExecute
 * does nothing.
 */
internal class TotalMoneyTagTask(
    activity: Activity?,
    private val totalMoney: Long,
    private val time: Long
) : AsyncTask<Void, Void, String>() {

    private val context: Context? = activity


    private fun tagTotalMoney(vararg params: Void?) {
        try {
            // A null activity makes context!! throw, and the catch swallows it, so nothing is
            // requested.
            OneSignalUser.tagTotalMoney(context!!, totalMoney, time)
        } catch (ex: Exception) {
            // Request failures are ignored
        }
    }

    override fun doInBackground(vararg params: Void?): String {
        tagTotalMoney(*params)
        return ""
    }

    override fun onPostExecute(result: String) {
    }
}
