package com.brileren.internal

import android.content.Context

/**
 * The debug log as the screens and the SDK hold it. Every method writes one message, and only
 * while the "enablelog" setting is on (see Logger).
 */
class DebugLogger(context: Context?) {
    fun log(message: String) = Logger.log(message)

    fun logWarning(message: String) = Logger.e(Logger.TAG, message)
}
