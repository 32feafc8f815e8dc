package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError

class ErrorLogListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // The error is not logged anywhere
    }
}
