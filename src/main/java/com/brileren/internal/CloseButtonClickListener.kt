package com.brileren.internal

import android.view.View
import androidx.fragment.app.DialogFragment
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * Close of the popup banners: dismisses the dialog that holds them (PopupImageDialogFragment, which
 * then finishes the activity) and lets the daily KOL popup come next, as when no banner is left.
 */
class CloseButtonClickListener(private val owner: ImagePopupFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        try {
            (owner.requireParentFragment() as DialogFragment).dismiss()
            SplayGameSDK.getInstance().checkShowPopupKOL()
        } catch (e: Exception) {
        }
    }
}
