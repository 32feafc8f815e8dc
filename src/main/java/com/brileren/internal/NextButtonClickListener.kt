package com.brileren.internal

import android.view.View

/**
 * Shows the next banner; on the last one the pager stays where it is.
 */
class NextButtonClickListener(private val owner: ImagePopupFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        owner.viewPager.currentItem = owner.viewPager.currentItem + 1
    }
}
