package com.brileren.internal

import android.content.Context
import android.os.AsyncTask

class AdsIdTask(val context: Context?) : AsyncTask<Void, Void, String>() {

    fun linkStoredAccount(vararg params: Void?) {
        try {
            OneSignalUser.linkStoredAccount(context!!)
        } catch (e: Exception) {
        }

    }

    /**
     * Runs the token request off the main thread. The result is always an empty string, and
     * failures are caught inside linkStoredAccount.
     */
    override fun doInBackground(vararg params: Void?): String? {
        linkStoredAccount(*params)
        return ""
    }

    override fun onPostExecute(result: String) {
    }
}
