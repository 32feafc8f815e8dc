package com.brileren.internal

import android.app.AlertDialog
import android.view.View

/**
 * Callback of the list and input dialogs in DialogUtils: the server id picked from the server list,
 * or the code typed into the KOL dialog, together with the dialog, which the callback may dismiss.
 */
fun interface ServerSelectCallback {
    fun onSelected(view: View, value: String, dialog: AlertDialog)
}
