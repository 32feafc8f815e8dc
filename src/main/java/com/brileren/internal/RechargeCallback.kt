package com.brileren.internal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.models.SplayTransResult

/**
 * OK of the congratulation dialog after the server has logged the purchase. Like
 * PurchaseFragment.finishWithError it ends the purchase with a "com.brileren.purchase.finished"
 * broadcast and RESULT_OK, but the broadcast carries the transaction instead of an error.
 */
class RechargeCallback(
    private val transResult: SplayTransResult,
    private val fragment: PurchaseFragment
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val resultIntent = Intent("com.brileren.purchase.finished")
        val args = Bundle()
        args.putParcelable("com.valraren.gamesdk.transaction", transResult)
        resultIntent.putExtras(args)
        LocalBroadcastManager.getInstance(fragment.hostContext).sendBroadcast(resultIntent)

        (fragment.hostContext as Activity).setResult(Activity.RESULT_OK)
        (fragment.hostContext as Activity).finish()
    }
}
