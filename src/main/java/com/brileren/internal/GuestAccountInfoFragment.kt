/*
 * Shows a guest account's user id and username, taken from fragment arguments, with mobile and
 * email fixed to the not-set text. Finish replaces the container's content with
 * RegisterGuestAccountFragment, throttled through BaseFragment's shared timeMillis field. Close
 * ends the host activity with RESULT_OK. BaseFragment's initViews and initData hooks set the title
 * and log a screen view, and they cast hostContext to Activity, so the host must be an Activity.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.valraren.splay.R

class GuestAccountInfoFragment : BaseFragment(), View.OnClickListener {

    /**
     * This holds the arguments bundle captured in onCreateView. It stays null when the fragment
     * was created without arguments.
     */
    var args: Bundle? = null


    lateinit var userIdView: TextView
    lateinit var usernameView: TextView
    lateinit var mobileView: TextView
    lateinit var emailView: TextView
    lateinit var finishButton: Button
    lateinit var closeButton: ImageButton

    var username: String? = null
    var userId: String? = null

    override fun initViews() {
        showTitle(getString(R.string.lbl_account_info))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(
            hostContext as Activity, "guest_account_info"
        )
    }

    override fun onClick(v: View) {
        val id = v.id

        if (id == R.id.btn_finish) {
            // Ignore clicks that follow the previous one within a second
            if (SystemClock.elapsedRealtime() - timeMillis >= 1000) {
                // Only accepted clicks move the timestamp. For example, taps at 0, 500 and 1200 ms
                // give a navigation, a toast and then a navigation, because 1200 - 0 >= 1000.
                timeMillis = SystemClock.elapsedRealtime()

                val fragmentManager = requireActivity().supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                val fragment = RegisterGuestAccountFragment()

                // Nothing here calls addToBackStack, so Back does not return to this info screen
                // after the switch.
                transaction.replace(R.id.container, fragment).commit()
            } else {
                ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
            }
        } else if (id == R.id.btn_close) {
            // Closing reports RESULT_OK to whatever started the host activity and finishes it
            // without opening the register screen.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView belongs to BaseFragment and must be assigned before the findViewById lookups
        // below.
        rootView = inflater.inflate(R.layout.fragment_guest_login_info, container, false)

        // Either key may be absent. The matching field then stays null, and a TextView given null
        // text shows it as empty.
        if (arguments != null) {
            args = arguments

            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }

            if (args!!.containsKey("com.valraren.gamesdk.user_id"))
                userId = args!!.getString("com.valraren.gamesdk.user_id")
        }

        userIdView = rootView.findViewById<View>(R.id.tv_user_id) as TextView
        usernameView = rootView.findViewById<View>(R.id.tv_username) as TextView
        mobileView = rootView.findViewById<View>(R.id.tv_mobile) as TextView
        emailView = rootView.findViewById<View>(R.id.tv_email) as TextView

        userIdView.text = userId
        usernameView.text = username
        mobileView.text = getText(R.string.field_not_set)
        emailView.text = getText(R.string.field_not_set)

        finishButton = rootView.findViewById<View>(R.id.btn_finish) as Button
        closeButton = rootView.findViewById<View>(R.id.btn_close) as ImageButton

        // One listener serves both buttons, and onClick tells them apart by view id.
        finishButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        return rootView
    }
}
