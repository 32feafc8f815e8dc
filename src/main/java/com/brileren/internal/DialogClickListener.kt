package com.brileren.internal

import android.content.DialogInterface

/**
 * Button listener of the SDK's message dialogs. By default a click only dismisses the dialog;
 * listeners that do more extend this class.
 */
open class DialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

