package com.brileren.internal

import com.android.volley.Response

/**
 * Error listener of SplayApi.updatePlayTime.
 */
interface TimeUpdateErrorListener : Response.ErrorListener
