package com.valraren.gamesdk.callback

/**
 * Told the outcome of SplayGameSDK.inviteFacebook's Facebook login.
 */
interface OnInviteFacebookListener {
    fun onSuccess(message: String)

    fun onError(message: String)
}
