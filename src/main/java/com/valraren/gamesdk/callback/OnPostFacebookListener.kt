package com.valraren.gamesdk.callback

/**
 * Told the outcome of SplayGameSDK.postFacebook: the link was shared, or why it was not.
 */
interface OnPostFacebookListener {
    fun onSuccess(message: String)

    fun onError(message: String)
}
