package com.brileren.internal

import android.widget.CompoundButton

/**
 * The "don't show again today" checkbox of ImagePopupFragment.
 */
internal class ShowImageCheckChangeListener(private val owner: ImagePopupFragment) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        try {
            // The current page's item is stored under "prefix_id", the key ImagePopupFragment reads,
            // as 1 when checked and 0 when unchecked.
            if (checked) {
                PreferencesHelper.putInt(1, owner.mContext, owner.mSettings!!.prefix + "_" + owner.listItem[owner.mCurrentPage].getId())
            } else {
                PreferencesHelper.putInt(0, owner.mContext, owner.mSettings!!.prefix + "_" + owner.listItem[owner.mCurrentPage].getId())
            }
        } catch (e: Exception) {
        }

    }
}
