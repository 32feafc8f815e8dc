/*
 * Shows a paged banner carousel with a row of dot indicators under it. onCreateView sets up the
 * shared PreferenceHelper, requests banner data for the stored service id and binds the pager and
 * dot views. The Volley success or error listener then calls setupViewPager, which builds the
 * adapter and dots; only the success path posts autoScrollTask on the handler. A page-change
 * listener keeps currentPage and the highlighted dot in step with scrolling, while onPause removes
 * the pending task and onResume posts it again once an adapter exists.
 */
package com.brileren.internal

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.splay.R
import org.json.JSONObject

class BannerFragment : Fragment() {

    var rootView: View? = null
    lateinit var viewPager: ViewPager
    lateinit var layoutDot: LinearLayout
    lateinit var dots: Array<TextView?>

    var pagerAdapter: CustomPagerAdapter? = null

    var dataManager: PreferenceHelper? = null
    lateinit var hostActivity: FragmentActivity

    var currentPage: Int = 0
    lateinit var handler: Handler
    val delayMillis: Int = 3000
    /**
     * Created along with the fragment and used for every post and removal, so removeCallbacks in
     * onPause finds the same instance that was posted.
     */
    val autoScrollTask = AutoScrollTask(this)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept here so onCreateView has a context for the EncryptedSharedPreferences.
        hostActivity = requireActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_thongbao, container, false)

        val context = this.hostActivity

        // Create the shared PreferenceHelper once
        if (PreferenceHelper.instance == null) {
            // The second null check inside the lock covers another thread creating the helper
            // between the first check and taking the lock; without it two helpers could be built
            // and one overwritten.
            synchronized(PreferenceHelper::class.java) {
                if (PreferenceHelper.instance == null) {
                    val helper = PreferenceHelper()
                    PreferenceHelper.instance = helper
                    // The new helper gets its store, built on the host activity, and its editor
                    // before it is used below.
                    if (helper.store == null) {
                        helper.store = EncryptedSharedPreferences(context)
                    }
                    if (helper.editor == null) {
                        helper.editor = EncryptedSharedPreferences.Editor()
                    }
                }
            }
        }
        this.dataManager = PreferenceHelper.instance

        // The !! throws if no API object is returned, so the view is never built. Volley delivers
        // responses on the main thread by default, so the listeners run only after this method has
        // assigned viewPager and handler below.
        val networkHelper = NetworkHelperProvider.getApi()!!
        networkHelper.requestBannerData(
            dataManager!!.getServiceId(), successListener(), errorListener()
        )

        viewPager = rootView!!.findViewById<View>(R.id.viewpager) as ViewPager
        layoutDot = rootView!!.findViewById<View>(R.id.layout_dot) as LinearLayout
        viewPager.clipToOutline = true

        handler = Handler()

        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Pending auto-scroll is dropped while paused. onResume posts it again once banners are set.
        handler.removeCallbacks(autoScrollTask)
    }

    override fun onResume() {
        super.onResume()
        if (pagerAdapter != null) handler.postDelayed(autoScrollTask, delayMillis.toLong())
    }

    fun successListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            val arrayListNews = JsonDataParser.parseInGameButtonPopups(response)
            setupViewPager(arrayListNews)

            // Auto-scroll starts here only after real data arrives; the error path sets up the
            // placeholder without posting, so there scrolling starts only from a later onResume.
            handler.postDelayed(autoScrollTask, delayMillis.toLong())
        }
    }

    fun errorListener(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            val arrayListNews = ArrayList<BannerItem>()
            setupViewPager(arrayListNews)
        }
    }

    fun setupViewPager(arrayList: ArrayList<BannerItem>) {
        try {
            // Size is read when the response arrives; if the pager has not been laid out yet, both
            // values are 0 and the adapter gets 0 by 0.
            val width = viewPager.width
            val height = viewPager.height

            val arrayListBanner = ArrayList<BannerItem>()
            for (item in arrayList) {
                arrayListBanner.add(item)
            }

            // With no items, the pager shows this placeholder banner and one dot
            if (arrayListBanner.size == 0) {
                arrayListBanner.add(
                    BannerItem(
                        100,
                        1,
                        "",
                        "https://i.imgur.com/SHA3xHZ.jpeg",
                        "",
                        "browser"))
            }

            pagerAdapter = CustomPagerAdapter(
                requireActivity(), arrayListBanner, childFragmentManager, width, height
            )
            viewPager.adapter = pagerAdapter

            setupDots(0, arrayListBanner)

            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                   position: Int,
                   positionOffset: Float,
                   positionOffsetPixels: Int
                ) {
                    // Wraps the position into range, for example with 3 banners -1 becomes 2 and 3
                    // becomes 0, then records it and redraws the dots; this runs on every scroll
                    // frame.
                    var i = position
                    if (i < 0) {
                        i = arrayListBanner.size - 1
                    }
                    if (i > arrayListBanner.size - 1) {
                        i = 0
                    }
                    currentPage = i
                    setupDots(i, arrayListBanner)
                }

                override fun onPageSelected(position: Int) {}

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds the whole dot row, one gray dot per item, then recolors the dot at position. A null
     * list or an out-of-range position throws inside the try and is dropped, leaving the row as
     * far as it got.
     */
    fun setupDots(position: Int, list: ArrayList<BannerItem>?) {
        try {
            dots = Array<TextView?>(list!!.size) { TextView(activity) }

            layoutDot.removeAllViews()
            for (i in dots.indices) {
                // Dots are added only while the fragment has an activity; otherwise the row stays
                // empty.
                if (activity != null) {
                    dots[i] = TextView(activity)
                    dots[i]!!.text = Html.fromHtml("&#8226;")
                    dots[i]!!.textSize = 45f
                    dots[i]!!.setTextColor(resources.getColor(R.color.gray))
                    layoutDot.addView(dots[i])
                }
            }

            if (activity != null) dots[position]!!.setTextColor(
                resources.getColor(R.color.tintuc_unselect))
        } catch (e: Exception) {
        }
    }
}
