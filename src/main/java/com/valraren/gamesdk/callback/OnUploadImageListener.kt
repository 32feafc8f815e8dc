package com.valraren.gamesdk.callback

/**
 * Told the outcome of SplayGameSDK.uploadImage: the server's message on success, or that the
 * upload failed.
 */
interface OnUploadImageListener {
    fun onSuccess(message: String)

    fun onError()
}
