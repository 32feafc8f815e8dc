package com.brileren.internal

import android.view.View

/**
 * Click callback of the custom-layout dialogs in DialogUtils. Every button of a dialog calls the
 * same callback, which tells the buttons apart by the view's id.
 */
fun interface ClickCallback {
    fun onClick(v: View)
}
