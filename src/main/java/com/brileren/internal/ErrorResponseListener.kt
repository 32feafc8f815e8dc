package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError

class ErrorResponseListener(val owner: PopupImageDialogFragment) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        try {
            PopupImageDialogFragment.logTag(owner)
            // The messages are built but not used
            val causeMessage = "error = ${error!!.cause!!.message}"
            PopupImageDialogFragment.logTag(owner)
            val errorMessage = "error = ${error.message}"
        } catch (ignored: Exception) {
            PopupImageDialogFragment.logTag(owner)
        }

    }
}
