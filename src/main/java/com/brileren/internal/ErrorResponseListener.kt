/*
 * Supplies a Volley error listener that silently discards failed requests and holds a
 * dialog-fragment owner.
 */
package com.brileren.internal

import com.android.volley.Response
import com.android.volley.VolleyError

class ErrorResponseListener(val owner: PopupImageDialogFragment) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        // The error is not used
    }
}
