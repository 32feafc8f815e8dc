package com.brileren.internal

import android.app.Activity
import android.view.View
import com.valraren.gamesdk.core.SplayGameSDK

class LogoutClickListener(private val fragment: OtpConfirmFragment) :
    ClickCallback {

    /**
     * The activity is finished before the SDK logout runs. Any exception is ignored.
     */
    override fun onClick(view: View) {
        try {
            fragment.requireActivity().setResult(Activity.RESULT_OK)
            fragment.requireActivity().finish()
            SplayGameSDK.getInstance().logout(true)
        } catch (ex: Exception) {
        }
    }
}
