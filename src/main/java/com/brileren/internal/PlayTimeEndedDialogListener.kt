package com.brileren.internal

import android.content.DialogInterface
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * OK on the "play time ended" notice: the player is logged out and the login screen opens.
 */
class PlayTimeEndedDialogListener(private val sdk: SplayGameSDK) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        sdk.logout(true)
    }
}
