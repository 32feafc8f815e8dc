package com.brileren.internal

/**
 * Gives the SDK its shared PreferenceHelper.
 */
typealias PreferenceHelperProvider = PreferenceHelper
