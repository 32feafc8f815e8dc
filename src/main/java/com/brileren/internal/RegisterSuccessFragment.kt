/*
 * Shows the final screen of registration, with the username taken from arguments and mobile and
 * email fixed to the not-set text. On finish, it saves the session passed in arguments, broadcasts
 * login success carrying that session, calls SdkUtils.onLoginSuccess and finishes the host
 * activity with RESULT_OK. onCreate reads the session through requireArguments, so the fragment
 * must be built with an arguments bundle. One one-second throttle on BaseFragment's timeMillis
 * covers every click, before the clicked view is identified.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R

class RegisterSuccessFragment : BaseFragment(), View.OnClickListener {

    var args: Bundle? = null

    lateinit var usernameView: TextView
    lateinit var mobileView: TextView
    lateinit var emailView: TextView
    lateinit var finishButton: Button
    lateinit var closeButton: ImageButton

    /**
     * The session is filled in onCreate from the arguments parcelable. It is null when that key is
     * missing.
     */
    var session: SplaySession? = null

    var username: String? = null
    override fun initViews() {
        showTitle(getString(R.string.register_account))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(
            hostContext as Activity,
            "register_success"
        )
    }

    override fun onClick(v: View) {
        // Ignore clicks that follow the previous one within a second
        if (SystemClock.elapsedRealtime() - timeMillis < 1000) {
            ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
            return
        } else {
            timeMillis = SystemClock.elapsedRealtime()
        }
        val id = v.id

        if (id == R.id.btn_finish) {

            val intent = Intent("com.brileren.login.success")
            val bundle = Bundle()
            bundle.putParcelable("com.valraren.gamesdk.user", session)
            // If the arguments lacked the user parcelable, session!! throws here, before anything
            // is saved or broadcast.
            sdkManager!!.save(session!!)
            intent.putExtras(bundle)
            // LocalBroadcastManager delivers this intent only to receivers registered in the same
            // process under the login-success action.
            LocalBroadcastManager.getInstance(hostContext).sendBroadcast(intent)

            SdkUtils.onLoginSuccess(hostContext, session!!.userName)

            // The host activity returns RESULT_OK and closes right after the broadcast and the
            // onLoginSuccess call.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        } else if (id == R.id.btn_back) {
            // popBackStack reverses the last transaction recorded on the back stack. If none was
            // recorded, nothing changes.
            requireFragmentManager().popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the session in onCreate makes it available before the view is built.
        // requireArguments throws if the fragment has no arguments at all.
        session = requireArguments().getParcelable("com.valraren.gamesdk.user")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_register_success, container, false)

        // The username key is optional. Without it, the username view shows empty text.
        if (arguments != null)
        {
            args = arguments

            if (args!!.containsKey("com.valraren.gamesdk.user_name"))
                username = args!!.getString("com.valraren.gamesdk.user_name")
        }

        usernameView = rootView!!.findViewById<View>(R.id.tv_username) as TextView
        mobileView = rootView!!.findViewById<View>(R.id.tv_mobile) as TextView
        emailView = rootView!!.findViewById<View>(R.id.tv_email) as TextView

        usernameView.text = username
        mobileView.text = getText(R.string.field_not_set)
        emailView.text = getText(R.string.field_not_set)

        finishButton = rootView!!.findViewById<View>(R.id.btn_finish) as Button
        closeButton = rootView!!.findViewById<View>(R.id.btn_close) as ImageButton
        // The close button is made invisible but still gets the shared click listener below.
        closeButton.visibility = View.INVISIBLE

        finishButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)

        return rootView
    }
}
