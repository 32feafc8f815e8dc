package com.brileren.internal

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import com.valraren.splay.R

/**
 * Countdown of the account-removed dialog. Once a second the OK button shows the seconds left;
 * at zero the dialog taps its own OK (DialogUtils' listener: dismiss, then the callback). The
 * view work is posted to the main thread. A dialog already closed by OK is left alone.
 */
class RemoveUserDialogThread(
    private val btnOk: Button,
    private val context: Context,
    callback: ClickCallback?,
    private val dialog: AlertDialog,
    layout: View
) : Thread() {

    override fun run() {
        val handler = Handler(Looper.getMainLooper())
        val label = context.getString(R.string.ok)
        try {
            for (secondsLeft in COUNTDOWN_SECONDS downTo 1) {
                handler.post {
                    if (dialog.isShowing) btnOk.text = "$label ($secondsLeft)"
                }
                sleep(1000L)
            }
        } catch (e: InterruptedException) {
            return
        }
        handler.post { if (dialog.isShowing) btnOk.performClick() }
    }

    companion object {
        const val COUNTDOWN_SECONDS = 5
    }
}
