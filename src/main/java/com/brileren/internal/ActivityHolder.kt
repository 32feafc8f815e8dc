package com.brileren.internal

import android.app.Activity
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * The game's activity the SDK was last started from.
 */
object ActivityHolder {
    fun getCurrentActivity(): Activity? = SplayGameSDK.currentActivity
}
