package com.brileren.internal

/** The locale helper under the name the activity and application use. */
typealias LocaleUtils = LocaleHelper
