package com.brileren.internal

/**
 * Moves BannerFragment's pager to the next banner, back to the first after the last, and posts
 * itself again after delayMillis. BannerFragment removes it in onPause.
 */
class AutoScrollTask(private val owner: BannerFragment) : Runnable {

    override fun run() {
        val count = owner.pagerAdapter?.count ?: 0
        if (count > 0) {
            owner.viewPager.currentItem = (owner.currentPage + 1) % count
        }
        owner.handler.postDelayed(this, owner.delayMillis.toLong())
    }
}
