package com.brileren.internal

/**
 * Told when the whole app goes to the foreground or the background.
 */
interface AppStateListener {
    fun onForeground()

    fun onBackground()
}
