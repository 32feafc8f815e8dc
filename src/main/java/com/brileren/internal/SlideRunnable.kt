package com.brileren.internal

/**
 * Slides ImagePopupFragment's banners: the next one every delayMillis (10 s), back to the first
 * after the last. Posted in onResume and removed in onPause; it posts itself again while it runs.
 */
class SlideRunnable(private val owner: ImagePopupFragment) : Runnable {

    override fun run() {
        val count = owner.viewPager.adapter?.count ?: 0
        if (count > 0) {
            owner.viewPager.currentItem = (owner.currentPage + 1) % count
        }
        owner.handler.postDelayed(this, owner.delayMillis.toLong())
    }
}
