package com.brileren.internal

import android.content.Context

/**
 * The config parsers reach the shared PreferenceHelper under this name.
 */
object InGameButtonConfigStore {
    fun getInstance(context: Context?): PreferenceHelper? = PreferenceHelper.getInstance(context)
}
