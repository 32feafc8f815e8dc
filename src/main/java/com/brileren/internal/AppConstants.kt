package com.brileren.internal

/**
 * Fixed values of the SDK.
 */
object AppConstants {

    /**
     * ThinkingData's auto-track event names and the bit of each in the mask that
     * TDAnalytics.enableAutoTrack takes (TDAutoTrackEventType: start 1, end 2, click 4, view
     * screen 8, crash 16, install 32).
     */
    fun getAutoTrackTypes(): Map<String, Int> = mapOf(
        "ta_app_start" to 1,
        "ta_app_end" to (1 shl 1),
        "ta_app_click" to (1 shl 2),
        "ta_app_view" to (1 shl 3),
        "ta_app_crash" to (1 shl 4),
        "ta_app_install" to (1 shl 5)
    )
}
