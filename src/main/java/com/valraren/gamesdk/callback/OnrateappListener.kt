package com.valraren.gamesdk.callback

/**
 * Told when SplayGameSDK.rateApp's review flow has finished, or that it could not start.
 */
interface OnrateappListener {
    fun onSuccess(message: String)

    fun onError(message: String)
}
