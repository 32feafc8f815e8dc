package com.brileren.internal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.valraren.gamesdk.adapter.ViewPagerAdapter
import com.valraren.splay.R
import org.json.JSONObject

/**
 * The news page of the menu's news tab: the service's normal news, newest first as the server
 * sends them. The number listed is stored as "count_tintuc" for the tab badge. A tap opens the
 * article in the detail dialog. EventFragment is the same page for events.
 */
open class NewsFragment : Fragment() {

    lateinit var rootView: View
    lateinit var listView: ListView
    var newsList = ArrayList<NewsItem>()

    /** The preference the tab badge reads. */
    open val countKey = "count_tintuc"

    open fun parseNews(response: JSONObject): ArrayList<NewsItem> = JsonDataParser.parseNormalNewsList(response)

    open fun showBadge(context: Context) {
        ViewPagerAdapter.showTintucGame(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_tintuc_list, container, false)
        listView = rootView.findViewById(R.id.lvTinTuc)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            SdkUtils.showDetailDialog(newsList[position].id, "", requireActivity(), childFragmentManager)
        }
        val serviceId = PreferenceHelper.getInstance(requireActivity())!!.getServiceId()
        // News and events come in one list; parseNews takes this page's kind from it.
        SplayApi.requestNewsList(serviceId, Response.Listener { response -> showNews(parseNews(response)) }, Response.ErrorListener { })
        return rootView
    }

    private fun showNews(list: ArrayList<NewsItem>) {
        if (!isAdded) return
        newsList = list
        val rows = ArrayList<Map<String, String>>()
        for (item in list) {
            rows.add(mapOf("title" to item.title, "publishDate" to item.publishDate))
        }
        listView.adapter = SimpleAdapter(
            requireActivity(), rows, R.layout.item_tintuc,
            arrayOf("title", "publishDate"), intArrayOf(R.id.txtTitle, R.id.txtDate)
        )
        PreferencesHelper.putInt(list.size, requireActivity(), countKey)
        try {
            showBadge(requireActivity())
        } catch (e: Exception) {
            // No tab views yet: the badge shows the count when the tab is next built.
        }
    }
}
