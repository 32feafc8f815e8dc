package com.brileren.internal

/**
 * The shared PreferenceHelper, or null before anything created it.
 */
object PreferenceHolder {
    val preferenceHelper: PreferenceHelper?
        get() = PreferenceHelper.instance
}
