/*
 * Shows a ranked list with three tabs (power, level and guild) and a server spinner, filled from
 * JSON answers to network requests. onCreateView binds the views, hides each tab button whose
 * preference flag is not true, opens the first visible tab and wires the click handlers. Every tab
 * or server choice goes through loadRanking, which sends a role or guild ranking request and, once
 * per created view, the server list request. The listeners parse each answer and install a new
 * list adapter or fill the spinner, reading currentTab and serverId, which the handlers update.
 */
package com.brileren.internal

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.android.volley.Response
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Holds the state the asynchronous answers read when they arrive: currentTab decides how
 * RankingAdapter draws rows, serverId scopes each request, and loaded limits the server list
 * fetch.
 */
class RankingFragment : Fragment() {

    /**
     * Marks the power button as the active tab and the other two as inactive, restores the
     * character headings and reloads for the current server. currentTab is set after loadRanking
     * returns but before the answer arrives, because Volley delivers responses on the main thread
     * after this handler ends, so roleRankingListener builds RankingAdapter with RANK_POWER.
     */
    private fun onPowerClick(view: View?) {
        powerButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_click)
        guildButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_normal)
        levelButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_normal)
        levelButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
        powerButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_focus))
        guildButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
        nameText.text = "Tên nhân vật"
        vipText.text = "Vip"
        loadRanking(RANK_POWER, serverId)
        currentTab = RANK_POWER
    }

    /**
     * Follows the same pattern as onPowerClick with the level button active. The request still
     * goes through requestRoleRanking, and tabType 2 rather than 1 is what makes it a level
     * ranking.
     */
    private fun onLevelClick(view: View?) {
        powerButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_normal)
        guildButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_normal)
        levelButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_click)
        levelButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_focus))
        powerButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
        guildButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
        nameText.text = "Tên nhân vật"
        vipText.text = "Vip"
        loadRanking(RANK_LEVEL, serverId)
        currentTab = RANK_LEVEL
    }

    /**
     * Swaps the headings to the guild labels and sends loadRanking down the group request, whose
     * answer goes to guildRankingListener instead of the role listener.
     */
    private fun onGuildClick(view: View?) {
        powerButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_normal)
        guildButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_click)
        levelButton.background = requireActivity().resources.getDrawable(R.drawable.button_default_normal)
        levelButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
        powerButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_unfocus))
        guildButton.setTextColor(requireActivity().resources.getColor(R.color.txt_color_focus))
        nameText.text = "Bang chủ"
        vipText.text = "Tên bang"
        loadRanking(RANK_GUILD, serverId)
        currentTab = RANK_GUILD
    }

    /**
     * A getter, so each access builds a new listener, which reads currentTab only when the answer
     * arrives. An empty parsed list leaves the adapter the list already had, and a parse failure
     * is only logged.
     */
    private val roleRankingListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            Log.d(TAG, "onSuccessTinTuc = $response")
            try {
                val rankingData = JsonDataParser.parseRankList(response!!)
                if (rankingData.size > 0) {
                    val adapter = RankingAdapter(mContext, rankingData, currentTab)
                    rankList.adapter = adapter
                }
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessTinTuc - Exception " + e.message)
            }
        }

    /**
     * Replaces the list adapter with whatever parseGuildRankList returns, even when that list is
     * empty.
     */
    private val guildRankingListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            Log.d(TAG, "onSuccessBXHBangHoi = $response")
            val guildList = JsonDataParser.parseGuildRankList(response!!)
            // The activity kept from onAttach, as a late answer comes after the fragment has left it
            val adapter = LeaderboardAdapter(mContext, guildList)
            rankList.adapter = adapter
        }

    /**
     * Builds the spinner entries from the server list, then installs a selection listener that
     * reloads the current tab for the chosen server.
     */
    private val serverListListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            Log.d(TAG, "onSuccessBXHListServer = $response")
            try {
                val serverList = JsonDataParser.parseServerListWithAll(response!!)
                val serverNames: MutableList<String> = ArrayList()
                for (item in serverList) {
                    serverNames.add(item.name)
                }
                // The spinner adapter needs a live activity, so it is set only while the fragment
                // is attached. The selection listener below is installed either way.
                if (getActivity() != null) {
                    val dataAdapterServer = ArrayAdapter(
                        requireActivity(),
                        android.R.layout.simple_spinner_item, serverNames
                    )
                    dataAdapterServer.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
                    serverSpinner.setAdapter(dataAdapterServer)
                }
                serverSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        Log.e(TAG, "onItemSelected: $serverNames")
                        // serverNames was filled from serverList in the same order, so the spinner
                        // position indexes serverList directly. The selected entry's id becomes
                        // serverId for every later load.
                        serverId = serverList[position].id
                        // Example: choosing position 2 while currentTab is RANK_GUILD sends
                        // requestGroupRanking with serverList[2].id. Because loaded is already
                        // true, the server list is not fetched again.
                        loadRanking(currentTab, serverId)
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                })
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessBXHListServer - Exception = " + e.message)
            }
        }

    /**
     * Shared by all three requests. A failure is only logged, so the list and spinner keep their
     * previous contents.
     */
    private val errorListener: Response.ErrorListener
        get() = Response.ErrorListener { error -> Log.d(TAG, "onFailedTinTuc = $error") }

    private val TAG = "q1"
    private var rootView: View? = null
    private var sessionManager: PreferenceHelper? = null
    lateinit var mContext: FragmentActivity
    private lateinit var networkHelper: SplayApi
    lateinit var powerButton: Button
    lateinit var guildButton: Button
    private lateinit var levelButton: Button
    private lateinit var rankList: ListView
    private lateinit var itemLayout: LinearLayout
    lateinit var nameText: TextView
    lateinit var vipText: TextView
    lateinit var serverSpinner: Spinner
    lateinit var spinnerImage: ImageView
    lateinit var spinnerLayout: RelativeLayout
    /**
     * Stays 0 until a spinner item is chosen, and is passed to every ranking request.
     */
    private var serverId = 0
    /**
     * Set after the first loadRanking, so the server list is fetched once per created view, whose
     * new spinner it fills.
     */
    private var loaded = false
    /**
     * The last tab loaded. It is set by onCreateView and the click handlers, and read by the
     * listeners and the spinner callback.
     */
    private var currentTab = RANK_POWER

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // requireActivity is valid once the fragment is attached. onCreateView then reads colours
        // and drawables through mContext, and the list listeners build their adapters with it.
        mContext = requireActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_bxh, container, false)
        // Reset so that this new view's spinner gets its own server list on the first loadRanking
        // below.
        loaded = false

        // Lazily create the shared session manager
        // The second check inside the lock stops two threads that both saw null from each creating
        // a helper.
        if (PreferenceHelper.instance == null) {
            synchronized(PreferenceHelper::class.java) {
                if (PreferenceHelper.instance == null) {
                    val helper = PreferenceHelper()
                    PreferenceHelper.instance = helper
                    if (helper.store == null) {
                        helper.store = EncryptedSharedPreferences(mContext)
                    }
                    if (helper.editor == null) {
                        helper.editor = EncryptedSharedPreferences.Editor()
                    }
                }
            }
        }
        // loadRanking reads getServiceId through this on every request, so it must be set before
        // the first tab is loaded further down.
        sessionManager = PreferenceHelper.instance

        NetworkHelperProvider.getApi()!!
        powerButton = rootView!!.findViewById(R.id.btnLucChien)
        guildButton = rootView!!.findViewById(R.id.btnBangHoi)
        levelButton = rootView!!.findViewById(R.id.btnCapDo)
        rankList = rootView!!.findViewById(R.id.lvBXH)
        itemLayout = rootView!!.findViewById(R.id.llItemBXH)
        nameText = rootView!!.findViewById(R.id.tvTenNhanVat)
        vipText = rootView!!.findViewById(R.id.tvVip)
        serverSpinner = rootView!!.findViewById(R.id.spServer)
        spinnerImage = rootView!!.findViewById(R.id.ivImageSpinner)
        spinnerLayout = rootView!!.findViewById(R.id.rlSpinner)
        spinnerImage.setClipToOutline(true)
        spinnerLayout.setClipToOutline(true)

        // A tab is shown only when its flag is stored as true. A missing flag counts as false and
        // hides the button.
        if (!PreferencesHelper.getPrefs(getActivity())
                .getBoolean("rankPower", false)
        ) powerButton.setVisibility(
            View.GONE
        )
        if (!PreferencesHelper.getPrefs(getActivity())
                .getBoolean("rankGroup", false)
        ) guildButton.setVisibility(
            View.GONE
        )
        if (!PreferencesHelper.getPrefs(getActivity())
                .getBoolean("rankLevel", false)
        ) levelButton.setVisibility(
            View.GONE
        )
        // Opens the first visible tab in power, guild, level order. The power path paints no
        // button, while the guild and level paths set the active colour and background here. If no
        // button is visible, the level tab is loaded anyway.
        if (powerButton.visibility == View.VISIBLE) {
            powerButton.requestFocus()
            loadRanking(RANK_POWER, serverId)
            currentTab = RANK_POWER
        } else if (guildButton.visibility == View.VISIBLE) {
            guildButton.requestFocus()
            guildButton.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
            guildButton.background =
                mContext.resources.getDrawable(R.drawable.button_default_click)
            nameText.text = "Bang chủ"
            vipText.text = "Tên bang"
            loadRanking(RANK_GUILD, serverId)
            currentTab = RANK_GUILD
        } else {
            levelButton.requestFocus()
            levelButton.setTextColor(mContext.resources.getColor(R.color.txt_color_focus))
            levelButton.background =
                mContext.resources.getDrawable(R.drawable.button_default_click)
            loadRanking(RANK_LEVEL, serverId)
            currentTab = RANK_LEVEL
        }
        // The handlers are wired after the first load, so currentTab already matches the tab that
        // was opened.
        powerButton.setOnClickListener(View.OnClickListener { v: View? -> onPowerClick(v) })
        levelButton.setOnClickListener(View.OnClickListener { v: View? -> onLevelClick(v) })
        guildButton.setOnClickListener(View.OnClickListener { v: View? -> onGuildClick(v) })
        return rootView
    }

    /**
     * tabType is one of RANK_POWER, RANK_LEVEL or RANK_GUILD. serverId is an id from the server
     * list, or 0 before any server has been chosen.
     */
    private fun loadRanking(tabType: Int, serverId: Int) {
        // The api is fetched again on each call rather than kept from an earlier one.
        networkHelper = NetworkHelperProvider.getApi()!!
        // itemLayout is shown only in landscape. The check runs on every load, so it follows the
        // orientation at the time of the request.
        if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            itemLayout.visibility = View.VISIBLE
        } else {
            itemLayout.visibility = View.GONE
        }
        // RANK_POWER and RANK_LEVEL share the role request, which receives tabType itself. Any
        // other value, RANK_GUILD included, goes to the group request, which takes no tab.
        when (tabType) {
            RANK_POWER, RANK_LEVEL -> networkHelper.requestRoleRanking(
                tabType, serverId, sessionManager!!.getServiceId(),
                roleRankingListener, errorListener
            )

            else -> networkHelper.requestGroupRanking(
                serverId,
                sessionManager!!.getServiceId(), guildRankingListener,
                errorListener
            )
        }
        // The server list only needs to be requested once
        if (!loaded) {
            // The server list is requested on the first load only. Its listener then installs the
            // spinner that drives serverId.
            networkHelper.requestRankingServers(
                sessionManager!!.getServiceId(), serverListListener,
                errorListener
            )
            // Set right after sending rather than when the answer arrives, so a second load before
            // the reply does not request the server list again.
            loaded = true
        }
    }

    companion object {
        /**
         * The tab values: the click handlers, currentTab and loadRanking's tabType hold these.
         */
        private const val RANK_POWER = 1
        private const val RANK_LEVEL = 2
        private const val RANK_GUILD = 3
    }
}
