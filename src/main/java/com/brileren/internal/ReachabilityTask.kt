package com.brileren.internal

import android.os.AsyncTask

/**
 * Probes the API domain off the main thread, since SplayApi.resolveApiDomain blocks for up to two
 * probes, and hands the domain that answered ("" when none did) to the callback on the main thread.
 */
class ReachabilityTask(
    private val api: SplayApi,
    private val callback: ReachabilityCallback,
    private val baseUrl: String?
) : AsyncTask<Void?, Void?, String?>() {

    override fun doInBackground(vararg params: Void?): String? {
        return api.resolveApiDomain(baseUrl)
    }

    override fun onPostExecute(domain: String?) {
        callback.onDomainResolved(domain)
    }
}
