package com.brileren.internal

import android.util.Log

/**
 * The SDK's debug log: written to logcat only while the "enablelog" setting of the SDK
 * configuration is on.
 */
object Logger {
    const val TAG = "SplaySDK"

    private const val KEY_ENABLE_LOG = "com.valraren.gamesdk.pref.enablelog"

    val isEnabled: Boolean
        get() = PreferenceHelper.instance?.store?.getBoolean(KEY_ENABLE_LOG, false) ?: false

    fun log(message: String) = d(TAG, message)

    fun d(tag: String, message: String) {
        if (isEnabled) Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        if (isEnabled) Log.e(tag, message)
    }
}
