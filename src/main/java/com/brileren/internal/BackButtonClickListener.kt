package com.brileren.internal

import android.view.View

/**
 * Shows the previous banner; on the first one the pager stays where it is.
 */
class BackButtonClickListener(private val owner: ImagePopupFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        owner.viewPager.currentItem = owner.viewPager.currentItem - 1
    }
}
