package com.brileren.internal

import android.content.Context

/**
 * The debug log as the screens and the SDK hold it. Every method writes one message, and only
 * while the "enablelog" setting is on (see DebugLogger2).
 */
class DebugLogger(context: Context?) {
    fun log(message: String) = DebugLogger2.log(message)

    fun logResponse(message: String) = log(message)

    fun logWarning(message: String) = DebugLogger2.e(DebugLogger2.TAG, message)

    fun handleResponse(message: String) = log(message)

    fun processResponse(message: String) = log(message)

    fun saveResponse(message: String) = log(message)

    fun logConfig(message: String) = log(message)

    fun logPurchase(message: String) = log(message)
}
