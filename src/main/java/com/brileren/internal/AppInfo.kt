package com.brileren.internal

import android.content.Context
import android.os.Build

/**
 * The device and app as the requests report them.
 */
object AppInfo {
    @JvmField
    val OS_VERSION: String = Build.VERSION.RELEASE ?: ""

    fun getOSVersion(): String = OS_VERSION

    /** App, version and device in one line, written to the debug log. */
    fun describe(context: Context): String {
        val text = context.packageName + " " + SdkUtils.getAppVersionName(context) + " on " +
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + OS_VERSION
        Logger.log(text)
        return text
    }
}
