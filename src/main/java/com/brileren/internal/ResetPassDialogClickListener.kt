/*
 * Closes the host fragment's activity with RESULT_OK when the dialog button is pressed; if that
 * throws, it only dismisses the progress dialog.
 */
package com.brileren.internal

import android.app.Activity
import android.content.DialogInterface

class ResetPassDialogClickListener(val host: RemoveUserStep2Fragment) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        try {
            host.activity!!.setResult(Activity.RESULT_OK)
            host.activity!!.finish()
        } catch (e: Exception) {
            host.dismissProgressDialog()
        }
    }
}
