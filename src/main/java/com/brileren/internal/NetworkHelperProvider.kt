package com.brileren.internal

/**
 * Hands out the one SplayApi instance, kept in SplayApi.sharedInstance. It is made on first use;
 * SdkBootstrap initializes it, and every screen and tracker reaches the same object through getApi.
 */
object NetworkHelperProvider {
    @JvmStatic
    @Synchronized
    fun getApi(): SplayApi? {
        if (SplayApi.sharedInstance == null) {
            SplayApi.sharedInstance = SplayApi()
        }
        return SplayApi.sharedInstance
    }
}
