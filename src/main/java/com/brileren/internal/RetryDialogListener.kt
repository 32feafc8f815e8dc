package com.brileren.internal

import android.view.View
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * A button of the locked-account dialog (check-device error -48), which closes itself first. The
 * stored session is already cleared, so the login is tried again from the device check.
 */
class RetryDialogListener(private val sdk: SplayGameSDK) : ClickCallback {
    override fun onClick(v: View) {
        sdk.showLoginForm()
    }
}
