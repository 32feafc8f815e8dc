package com.brileren.internal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.valraren.gamesdk.AuthenActivity

/**
 * On confirmation, closes the host activity with RESULT_OK and opens AuthenActivity with the
 * fragment's login methods.
 */
internal class LoginRedirectListener(
    // Reference to the parent fragment (ForgotPasswordStep3Fragment)
    private val fragment: ForgotPasswordStep3Fragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Dismiss the dialog
        dialog.dismiss()
        // Any exception here is swallowed, for example requireActivity throwing once the fragment
        // is detached. The dialog then just closes with no navigation.
        try {
            // Finish the current activity with a result code
            fragment.requireActivity().setResult(Activity.RESULT_OK)
            (fragment.getHostContext() as Activity?)!!.finish()

            // Create an intent to start the AuthenActivity (for login/authentication)
            val intent = Intent(fragment.getHostContext(), AuthenActivity::class.java)
            // Set the intent to clear the activity stack and create a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Create a bundle to pass the login methods to the new activity
            val bundle = Bundle()
            // The method list is read while holding the fragment's monitor.
            synchronized(fragment) {
                // Add the list of authentication methods to the bundle
                bundle.putStringArrayList(
                    "com.valraren.gamesdk.login.methods",
                    fragment.authMethods
                )
            }
            // Pass the bundle to the intent
            intent.putExtras(bundle)
            // Start the AuthenActivity and expect a result
            (fragment.getHostContext() as Activity?)!!.startActivityForResult(
                intent, 10024
            )
            // Dismiss the dialog again
            dialog.dismiss()
        } catch (e: Exception) {
        }
    }
}
