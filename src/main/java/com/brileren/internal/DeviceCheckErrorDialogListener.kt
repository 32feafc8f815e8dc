package com.brileren.internal

import android.content.DialogInterface
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * OK on the check-device error 234 notice: the dialog closes and, the stored session being cleared,
 * the login starts again from the device check.
 */
class DeviceCheckErrorDialogListener(private val sdk: SplayGameSDK) : DialogClickListener() {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        sdk.showLoginForm()
    }
}
