package com.brileren.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.adapter.ViewPagerAdapter
import com.valraren.splay.R

/**
 * The menu's news tab: events and news in two pages (ViewPagerAdapter: EventFragment, NewsFragment)
 * under tabs with count badges. The badges show the counts the pages stored on their last load and
 * change when a page has loaded again.
 */
class TinTucFragment : Fragment() {

    lateinit var rootView: View
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var pagerAdapter: ViewPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_tintuc, container, false)
        tabLayout = rootView.findViewById(R.id.tabs)
        viewPager = rootView.findViewById(R.id.viewpager)

        pagerAdapter = ViewPagerAdapter(childFragmentManager, requireActivity())
        // The tab views come first: the adapter colours their labels when it makes a page.
        val suKienTab = pagerAdapter.getTabViewSuKien(0)
        val tinTucTab = pagerAdapter.getTabViewTinTuc(1)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.getTabAt(0)?.customView = suKienTab
        tabLayout.getTabAt(1)?.customView = tinTucTab
        ViewPagerAdapter.showTintucSuKien(requireActivity())
        ViewPagerAdapter.showTintucGame(requireActivity())

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) pagerAdapter.setTextColorSuKien() else pagerAdapter.setTextColorTinTuc()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        return rootView
    }
}
