/*
 * Swaps the login or register screen into container_1 as the auth tabs change and records the
 * chosen position on the AuthenFragment host. Selecting and reselecting a tab run the same steps:
 * reuse the fragment found under the tab's tag or build a new one, then replace only if it is not
 * already added. For the register tab, the host's configItems choose between the account and
 * mobile forms when a new fragment is needed.
 */
package com.brileren.internal

import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.valraren.splay.R

class TabChangeListener(
    private val host: AuthenFragment, private val fragmentManager: FragmentManager
) : TabLayout.OnTabSelectedListener {
    /**
     * Reselecting repeats the selection, so tapping the current tab brings back its screen if that
     * screen is no longer added.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
        val position = tab.position
        host.selectedTab = position

        val ft = fragmentManager.beginTransaction()
        // Positions other than 0 and 1 only update selectedTab, and the transaction is left
        // uncommitted.
        when (position) {
            0 -> {
                var loginFragment = fragmentManager.findFragmentByTag("LoginFragment")
                if (loginFragment == null) {
                    loginFragment = LoginFragment()
                }

                if (!loginFragment.isAdded) {
                    ft.replace(R.id.container_1, loginFragment, "LoginFragment")
                    ft.commit()
                }
            }
            1 -> {
                var registerFragment =
                    fragmentManager.findFragmentByTag("RegisterFragment")
                if (registerFragment == null) {
                    // the config decides which register screen is shown
                    val configItems = host.configItems
                    // Both forms share the RegisterFragment tag, so once one exists it is reused
                    // and later config changes no longer switch the form; null configItems gives
                    // the mobile form.
                    if (configItems != null && configItems.contains("USERNAME")) {
                        registerFragment = RegisterAccountFragment()

                    } else {
                        registerFragment = RegisterMobileFragment()
                    }
                }

                if (!registerFragment.isAdded) {
                    ft.replace(R.id.container_1, registerFragment, "RegisterFragment")
                    ft.commit()
                }
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    /**
     * Runs on the first pick of a tab, with the same steps as onTabReselected.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        val position = tab.position
        host.selectedTab = position

        val ft = fragmentManager.beginTransaction()
        when (position) {
            0 -> {
                var loginFragment = fragmentManager.findFragmentByTag("LoginFragment")
                if (loginFragment == null) {
                    loginFragment = LoginFragment()
                }

                if (!loginFragment.isAdded) {
                    ft.replace(R.id.container_1, loginFragment, "LoginFragment")
                    ft.commit()
                }
            }
            1 -> {
                var registerFragment =
                    fragmentManager.findFragmentByTag("RegisterFragment")
                if (registerFragment == null) {
                    // the config decides which register screen is shown
                    val configItems = host.configItems
                    if (configItems != null && configItems.contains("USERNAME")) {
                        registerFragment = RegisterAccountFragment()

                    } else {
                        registerFragment = RegisterMobileFragment()
                    }
                }

                if (!registerFragment.isAdded) {
                    ft.replace(R.id.container_1, registerFragment, "RegisterFragment")
                    ft.commit()
                }
            }
        }
    }
}
