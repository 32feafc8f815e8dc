/*
 * On click, closes the fragment's activity with RESULT_OK, then logs the SDK session out; any
 * exception along the way is swallowed.
 */
package com.brileren.internal

import android.app.Activity
import android.view.View
import com.valraren.gamesdk.core.SplayGameSDK

class DeleteAccountConfirmListener(val fragment: RemoveUserStep1Fragment) : ClickCallback {
    override fun onClick(v: View) {
        try {
            fragment.requireActivity().setResult(Activity.RESULT_OK)
            fragment.requireActivity().finish()

            // Logout session
            SplayGameSDK.getInstance().logout(true)
        } catch (e: Exception) {
        }
    }
}
