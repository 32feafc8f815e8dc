package com.brileren.internal

import com.android.volley.Response

/**
 * Error listener of SplayApi.partnerLogin.
 */
interface PartnerLoginErrorListener : Response.ErrorListener
