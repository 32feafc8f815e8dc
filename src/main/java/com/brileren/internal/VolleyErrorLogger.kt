package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Volley error listener that ignores the error.
 */
class VolleyErrorLogger : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Nothing is done with the error
    }
}
