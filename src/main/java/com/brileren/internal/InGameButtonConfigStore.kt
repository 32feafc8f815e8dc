package com.brileren.internal

/**
 * The config parsers reach the shared PreferenceHelper under this name.
 */
typealias InGameButtonConfigStore = PreferenceHelper
