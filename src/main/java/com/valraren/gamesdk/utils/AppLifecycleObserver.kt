package com.valraren.gamesdk.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brileren.internal.AppStateListener

/**
 * Follows the process lifecycle: started means some activity of the app is visible.
 */
class AppLifecycleObserver : DefaultLifecycleObserver {
    var listener: AppStateListener? = null

    var isForeground: Boolean = false
        private set

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
        listener?.onForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
        listener?.onBackground()
    }
}
