package com.brileren.internal

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/**
 * OK on the forced-update notice (the installed version is below minVersionAndroid): the game's
 * store page opens, in the Play Store app or else in the browser, and the game closes, since this
 * version may not be played.
 */
class UpdateDialogListener : DialogClickListener() {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val activity = ActivityHolder.getCurrentActivity() ?: return
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
        activity.finish()
    }
}
