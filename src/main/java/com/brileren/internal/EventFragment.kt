package com.brileren.internal

import android.content.Context
import com.valraren.gamesdk.adapter.ViewPagerAdapter
import org.json.JSONObject

/**
 * The events page of the menu's news tab: NewsFragment for the service's events, counted in
 * "count_sukien".
 */
class EventFragment : NewsFragment() {

    override val countKey = "count_sukien"

    override fun parseNews(response: JSONObject): ArrayList<NewsItem> = JsonDataParser.parseEventNewsList(response)

    override fun showBadge(context: Context) {
        ViewPagerAdapter.showTintucSuKien(context)
    }
}
