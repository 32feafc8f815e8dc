package com.brileren.internal

/**
 * The shared PreferenceHelper, which holds the SDK's stored settings.
 */
object AppConfig {
    val configStore: PreferenceHelper?
        get() = PreferenceHelper.instance
}
