package com.brileren.internal

import com.valraren.gamesdk.core.SplayGameSDK

/**
 * Shows the SDK's loading dialog; posted to the UI thread, where dialogs must be shown.
 */
class ShowProgressRunnable(private val sdk: SplayGameSDK) : Runnable {
    override fun run() {
        try {
            sdk.progressDialog?.show()
        } catch (e: Exception) {
            // A dialog that cannot be shown any more is skipped
        }
    }
}
