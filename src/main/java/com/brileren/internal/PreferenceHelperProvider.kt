package com.brileren.internal

import android.content.Context

/**
 * Gives the SDK its shared PreferenceHelper.
 */
object PreferenceHelperProvider {
    fun getInstance(context: Context?): PreferenceHelper? = PreferenceHelper.getInstance(context)
}
