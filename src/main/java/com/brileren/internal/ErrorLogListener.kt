package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError

class ErrorLogListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The messages are built but not logged anywhere
        try {
            // Both error and its cause must be non-null, or the exception branch is taken instead.
            val logString = "error = " + error!!.cause!!.message

            val errorString = "error = " + error.message

        } catch (e: Exception) {
            val exceptionString = "onFailedRequestIngameButton - Exception = " + e.message
        }

    }
}
