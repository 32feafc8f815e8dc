package com.brileren.internal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.valraren.gamesdk.AuthenActivity

/**
 * Dialog button handler that restarts sign-in. It closes the current activity with RESULT_OK and
 * opens AuthenActivity with the fragment's login methods.
 */
class LoginMethodsClickListener(val fragment: ForgotPassStep1Fragment) : DialogInterface.OnClickListener {
    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog the dialog that received the click
     * @param which  the button that was clicked (ex.
     * [DialogInterface.BUTTON_POSITIVE]) or the position
     * of the item clicked
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            fragment.activity!!.setResult(Activity.RESULT_OK)
            fragment.activity!!.finish()

            // finish() only schedules teardown, so the activity can still serve as the context and
            // launcher below.
            val intent = Intent(fragment.activity, AuthenActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing AuthenActivity in the task and clears
            // the activities above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            val bundle = Bundle()
            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", fragment.authMethods)
            intent.putExtras(bundle)

            fragment.activity!!.startActivityForResult(intent, 10024)
        } catch (e: Exception) {
        }
    }
}
