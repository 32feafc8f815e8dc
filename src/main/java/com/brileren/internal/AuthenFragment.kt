/*
 * Hosts a two-tab authentication screen (login and sign-up) and loads the SDK configuration.
 * onCreateView builds the tabs and attaches TabChangeListener. onActivityCreated then selects the
 * tab at selectedTab. initData decrypts and parses the config so that configItems holds the
 * registered methods.
 */
package com.brileren.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.valraren.splay.R
import org.json.JSONObject

class AuthenFragment : BaseFragment() {

    var tabLayout: TabLayout? = null
    var selectedTab: Int = 0
    /**
     * Set from SdkConfig's registerMethods after loadConfigFile succeeds; stays null if the load
     * throws before this assignment.
     */
    var configItems: ArrayList<*>? = null

    override fun initViews() {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Relies on onCreateView having set tabLayout. selectedTab must be 0 or 1, because only
        // two tabs exist; any other index makes getTabAt return null and the !! throw.
        val tab = tabLayout!!.getTabAt(selectedTab)
        tab!!.select()
    }

    override fun initData() {
        loadConfigFile()
    }

    fun loadConfigFile() {
        try {
            val configContent = SdkUtils.decryptPbkdf2Text(hostContext, "config.sdk")
            val config = JSONObject(configContent)

            // Process configuration file
            ConfigParser.parseConfiguration(hostContext, config)
            configItems = SdkConfig.getInstance().registerMethods
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_authen, container, false)
        tabLayout = rootView.findViewById<TabLayout>(R.id.tabs)
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.title_login)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.title_signup)))
        // Attached after both tabs are added, so the listener sees only later selections, such as
        // the one made in onActivityCreated.
        tabLayout!!.addOnTabSelectedListener(TabChangeListener(this, childFragmentManager))

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }
}
