/*
 * Shows a paged popup of banner items fetched over the network, with a row of bullet indicators
 * and timed automatic sliding. onCreateView starts the banner request and wires the buttons, check
 * box and pager to separate listener classes that read this fragment's internal fields. A
 * successful response is parsed for the fragment's type and filtered by per-item daily flags kept
 * in preferences; an error is treated as an empty list. updateViewPager either closes the host
 * when given an empty list or builds the adapter and dots. onResume and onPause start and stop one
 * delayed slide callback on the handler.
 */
package com.brileren.internal

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.splay.R
import org.json.JSONObject
import java.util.ArrayList

class ImagePopupFragment : Fragment() {
    /**
     * Set in onAttach; onCreateView passes it to PreferenceHelper, so attach must come first.
     */
    private lateinit var hostActivity: FragmentActivity
    private lateinit var rootView: View
    internal lateinit var viewPager: ViewPager
    private lateinit var layoutDot: LinearLayout
    private lateinit var btnClose: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var btnNext: ImageButton
    private lateinit var rlShowImage: RelativeLayout
    private lateinit var dots: Array<TextView?>
    private lateinit var adapter: CustomPagerAdapter
    /**
     * Page index shared with the slide runnable and the button and page listeners.
     */
    internal var currentPage = 0
    internal lateinit var handler: Handler
    /**
     * Delay in milliseconds (10 s) before the slide runnable fires after a resume.
     */
    internal val delayMillis = 10000
    private lateinit var cbCheckShowImage: CheckBox
    private var settings: PreferenceHelper? = null
    /**
     * Assigned only when the parsed list is non-empty; as a lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var listItem: ArrayList<BannerItem>
    /**
     * Passed to the parser to choose which items to show; replaced by the "type" argument in
     * onCreate.
     */
    private var type = "popup"

    // The names the "hide today" listener reads
    internal val mSettings get() = settings
    internal val mCurrentPage get() = currentPage
    internal val mContext get() = hostActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment is attached here, so requireActivity does not throw.
        hostActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle: Bundle? = this.arguments
        if (bundle != null) {
            // The default "popup" is used when the bundle has no "type" key.
            type = bundle.getString("type", "popup")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_show_image, container, false)
        settings = PreferenceHelper.getInstance(hostActivity)
        // The !! throws if no API is provided. The callbacks use views assigned further down, so
        // the response must not arrive before this method returns.
        val nwHelper = NetworkHelperProvider.getApi()!!
        nwHelper.requestBannerData(settings!!.getServiceId(), createSuccessListener(), createErrorListener())
        viewPager = rootView.findViewById<View?>(R.id.viewpager) as ViewPager
        layoutDot = rootView.findViewById<View?>(R.id.layout_dot) as LinearLayout
        btnClose = rootView.findViewById<View?>(R.id.btn_close) as ImageButton
        btnBack = rootView.findViewById<View?>(R.id.btn_back) as ImageButton
        btnNext = rootView.findViewById<View?>(R.id.btn_next) as ImageButton
        cbCheckShowImage = rootView.findViewById<View?>(R.id.cb_check_show_image) as CheckBox
        settings = PreferenceHelper.getInstance(hostActivity)
        rlShowImage = rootView.findViewById<View?>(R.id.rl_show_image) as RelativeLayout
        btnClose.setOnClickListener(CloseButtonClickListener(this))
        btnBack.setOnClickListener(BackButtonClickListener(this))
        btnNext.setOnClickListener(NextButtonClickListener(this))
        cbCheckShowImage.setOnCheckedChangeListener(ShowImageCheckChangeListener(this))
        viewPager.setClipToOutline(true)
        // The no-argument Handler binds to the calling thread's looper, here the UI thread; it
        // must exist before onResume posts to it.
        handler = Handler()
        return rootView
    }

    /**
     * Built during construction and given this fragment, whose fields it reads when it runs.
     */
    private val slideRunnable: Runnable = SlideRunnable(this)

    override fun onPause() {
        super.onPause()
        // Dropping the pending slide stops paging while hidden; each onResume schedules a single
        // new one.
        handler.removeCallbacks(slideRunnable)
    }

    override fun onResume() {
        super.onResume()
        handler.postDelayed(slideRunnable, delayMillis.toLong())
    }

    private fun handleResponse(response: JSONObject) {
        val popupItems: ArrayList<BannerItem> =
            JsonDataParser.parsePopupList(type, response)
        if (popupItems.size > 0) {
            listItem = ArrayList()
            // The last-reset date is stored under the prefix plus "_KEY_TIMER".
            val storedDate: String? = PreferencesHelper.getString(
                hostActivity,
                settings!!.getKeyPrefix() + "_KEY_TIMER",
                ""
            )
            // On a new day, store the date and reset every item's flag to 0
            if (!TextUtils.equals(
                    storedDate,
                    SdkUtils.formatDate(SdkUtils.currentTimeMillisWithOffset())
                )
            ) {
                PreferencesHelper.putString(
                    hostActivity,
                    settings!!.getKeyPrefix() + "_KEY_TIMER",
                    SdkUtils.formatDate(SdkUtils.currentTimeMillisWithOffset())
                )
                // Each flag key is the prefix, an underscore and the item id; prefix "p" and id 7
                // give "p_7".
                for (item in popupItems) {
                    PreferencesHelper.putInt(
                        0,
                        hostActivity,
                        settings!!.getKeyPrefix() + "_" + item.getId()
                    )
                }
            }
            // A non-zero flag hides its item until the stored date next differs from today, since
            // only that branch clears flags.
            for (item in popupItems) {
                if (PreferencesHelper.getInt(
                        hostActivity,
                        settings!!.getKeyPrefix() + "_" + item.getId()
                    ) == 0
                ) {
                    listItem.add(item)
                }
            }
            // Runs even when every item is filtered out, which takes the empty-list path. If the
            // parser returned nothing, neither this nor any close step runs.
            updateViewPager(listItem)
        }
    }

    private fun createSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response -> handleResponse(response) }
    }

    private fun createErrorListener(): Response.ErrorListener {
        return Response.ErrorListener { error -> handleError(error) }
    }

    private fun handleError(error: VolleyError?) {
        // The error itself is ignored; an empty list makes updateViewPager close the host.
        updateViewPager(ArrayList())
    }

    private fun updateViewPager(list: ArrayList<BannerItem>) {
        // Any exception, such as requireActivity on a detached fragment, is caught and discarded.
        try {
            // After finishing the host, an empty list also falls through to the GONE branch below,
            // which may dismiss the "TAG_DIALOG" fragment.
            if (list != null && list.size == 0) {
                if (requireActivity() != null) {
                    requireActivity().finish()
                    SplayGameSDK.getInstance().checkShowPopupKOL()
                }
            } else {
                viewPager.setBackground(
                    requireActivity().getResources()
                        .getDrawable(R.drawable.custom_border_thongbao)
                )
            }
            // These are zero if the pager has not been laid out yet.
            val screenWidth: Int = viewPager.getWidth()
            val screenHeight: Int = viewPager.getHeight()
            // The adapter and page listener get this copy, not the caller's list.
            val arrayListBanner: ArrayList<BannerItem> = ArrayList()
            for (banner in list) {
                arrayListBanner.add(banner)
            }
            if (arrayListBanner.size > 0) {
                rlShowImage.setVisibility(View.VISIBLE)
                adapter = CustomPagerAdapter(
                    requireActivity(), arrayListBanner,
                    childFragmentManager, screenWidth, screenHeight
                )
                viewPager.setAdapter(adapter)
                updateDots(0, arrayListBanner)
                // Each call adds another listener; earlier ones are not removed.
                viewPager.addOnPageChangeListener(BannerPageChangeListener(this, arrayListBanner))
                viewPager.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                    }
                })
            } else {
                rlShowImage.setVisibility(View.GONE)
                val dialog: android.app.Fragment? =
                    requireActivity().getFragmentManager().findFragmentByTag("TAG_DIALOG")
                if (dialog != null) {
                    (dialog as android.app.DialogFragment).dismiss()
                    SplayGameSDK.getInstance().checkShowPopupKOL()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds one gray bullet per item and colors the one at currentIndex; for 3 items and index
     * 1 the second bullet takes tintuc_unselect.
     */
    internal fun updateDots(currentIndex: Int, list: ArrayList<BannerItem>) {
        try {
            // Placeholder views; the loop replaces each one while the activity is present.
            dots = Array<TextView?>(list.size) { TextView(getActivity()) }
            layoutDot.removeAllViews()
            for (i in dots.indices) {
                if (getActivity() != null) {
                    dots[i] = TextView(getActivity())
                    dots[i]?.text = Html.fromHtml("&#8226;")
                    dots[i]?.setTextSize(45f)
                    dots[i]?.setTextColor(getResources().getColor(R.color.gray))
                    layoutDot.addView(dots[i])
                }
            }
            if (getActivity() != null) {
                dots[currentIndex]?.setTextColor(getResources().getColor(R.color.tintuc_unselect))
                // setChecked calls the listener set in onCreateView when the state actually
                // changes.
                cbCheckShowImage.setChecked(false)
            }
        } catch (e: Exception) {
        }
    }
}
