package com.brileren.internal

import com.android.volley.Response

/**
 * Error listener of SplayApi.logout.
 */
interface LogoutErrorListener : Response.ErrorListener
