package com.brileren.internal

import androidx.viewpager.widget.ViewPager

/**
 * Keeps ImagePopupFragment's current page and its dots in step with the pager, clamping the
 * position into the list as BannerFragment does. It works on the selected page, not on every scroll
 * step: refreshing the dots unticks "hide today", which then stores 0 for the page it names, and
 * while a swipe is under way that would still be the page just ticked.
 */
class PageChangeListener2(
    private val owner: ImagePopupFragment,
    private val list: ArrayList<BannerItem>
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        var i = position
        if (i < 0) {
            i = list.size - 1
        }
        if (i > list.size - 1) {
            i = 0
        }
        owner.currentPage = i
        owner.updateDots(i, list)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
