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

// The screens' error and notice dialogs only need to close, so each of their listeners is this one.
typealias ErrorDialogListener = DialogClickListener
typealias LoginErrorDialogListener = DialogClickListener
typealias RegisterErrorDialogListener = DialogClickListener
typealias DismissListener = DialogClickListener
typealias DialogDismissListener = DialogClickListener
typealias NoticeDismissListener = DialogClickListener
