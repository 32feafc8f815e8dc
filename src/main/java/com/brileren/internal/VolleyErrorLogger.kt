package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Volley error listener that never rethrows. Failures while reading the error's fields are caught.
 */
class VolleyErrorLogger : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Only builds the log texts; nothing is written out
        try {
            val message = "onResponse message" + error.message
            val localizedMessage = "onResponse localizedMessage" + error.localizedMessage
            val networkTime = "onResponse networkTimeMs" + error.networkTimeMs
        } catch (e: Exception) {
            val message = "onErrorResponse#Exception: ${e.message}"
        }

    }
}
