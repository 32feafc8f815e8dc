package com.brileren.internal

import android.app.AlertDialog
import android.view.View
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * OK in the KOL code dialog, shown when the server answers 1011: the code typed in becomes the
 * stored sponsor code, which requestDataWithCodeKOL sends. On success the SDK closes the dialog and
 * thanks the player; an invalid code is told in a toast and the dialog stays open.
 */
class KolRetryCallback(private val sdk: SplayGameSDK) : ServerSelectCallback {
    override fun onSelected(view: View, value: String, dialog: AlertDialog) {
        sdk.preferenceHelper!!.saveSponsorCode(value)
        sdk.nwHelper!!.requestDataWithCodeKOL(sdk.createKolSuccessListener(dialog), sdk.onSendDataKOLError(dialog))
    }
}
