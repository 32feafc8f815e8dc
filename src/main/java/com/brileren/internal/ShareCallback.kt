/*
 * Passes the end of a Facebook share dialog to the game's optional listener; a cancel and an error
 * both reach onError, told apart only by the message text.
 */
package com.brileren.internal

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

/**
 * Tells the game how SplayGameSDK.postFacebook's share dialog ended.
 */
class ShareCallback(private val listener: OnPostFacebookListener?) : FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result) {
        listener?.onSuccess("postFacebook success")
    }

    override fun onCancel() {
        listener?.onError("postFacebook cancel")
    }

    override fun onError(error: FacebookException) {
        // A null exception message is appended as the text "null".
        listener?.onError("postFacebook error " + error.message)
    }
}
