/*
 * Turns each outcome of a Facebook login into one call on the game's OnInviteFacebookListener:
 * success reports onSuccess, while cancel and error both report onError.
 */
package com.brileren.internal

import android.content.Context
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.valraren.gamesdk.callback.OnInviteFacebookListener

/**
 * Tells the game how the Facebook login of SplayGameSDK.inviteFacebook ended.
 */
class FacebookLoginCallback(context: Context?, private val listener: OnInviteFacebookListener) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) {
        listener.onSuccess("inviteFacebook success")
    }

    override fun onCancel() {
        // Cancel and error reach the same listener method, so the game tells them apart only by
        // the message text.
        listener.onError("inviteFacebook cancel")
    }

    override fun onError(error: FacebookException) {
        listener.onError("inviteFacebook error " + error.message)
    }
}
