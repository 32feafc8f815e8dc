package com.brileren.internal

import androidx.viewpager.widget.ViewPager

/**
 * Keeps ImagePopupFragment's current page and its dots in step with the pager, clamping the
 * position into the list as BannerFragment does. It works on the selected page, not on every scroll
 * step: refreshing the dots unticks "hide today", which then stores 0 for the page it names, and
 * while a swipe is under way that would still be the page just ticked.
 */
class BannerPageChangeListener(
    private val owner: ImagePopupFragment,
    private val list: ArrayList<BannerItem>
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        var page = position
        if (page < 0) {
            page = list.size - 1
        }
        if (page > list.size - 1) {
            page = 0
        }
        owner.currentPage = page
        owner.updateDots(page, list)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
