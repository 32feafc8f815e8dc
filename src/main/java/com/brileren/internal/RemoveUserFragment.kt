/*
 * Takes a username and password, logs in through the network helper and, on a successful reply,
 * saves the session and moves on to the next removal step. onCreateView binds the two inputs and
 * the buttons. onClick throttles the next button, shows loading, checks connectivity and sends the
 * login with listeners from createLoginListener and createErrorListener. The login listener judges
 * success from the reply's status and error_code and otherwise shows the server message in a
 * dialog.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.json.JSONObject

/**
 * Logs in with username and password. On success it opens RemoveUserStep1Fragment with the
 * user's name and id.
 */
class RemoveUserFragment : BaseFragment(), View.OnClickListener {

    var usernameInput: TextInputEditText? = null

    var passwordInput: TextInputEditText? = null

    /**
     * Success needs status true and error_code 0; a reply missing both fields reads as false and
     * 0, so it goes to the error dialog.
     */
    fun createLoginListener(action: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.log(response.toString())

            // Dismissed first so the loading dialog closes on every branch, including an
            // exception.
            dismissProgressDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    // A null parse throws here and lands in the catch, which logs and prints it
                    // without showing the user anything.
                    val session = SplaySession.fromJson(response)!!

                    sdkManager!!.saveSession(session)

                    val accountInfoFragment = RemoveUserStep1Fragment()
                    // Added to the back stack so back returns to this login form; the arguments
                    // are set before commit so the next screen can read them when it is created.
                    val ft = requireFragmentManager().beginTransaction()
                    ft.replace(R.id.container, accountInfoFragment, "forgot_pw_local")
                    ft.addToBackStack(null)

                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", session.userName)
                    bundle.putString("com.valraren.gamesdk.user_id", session.userId)

                    accountInfoFragment.arguments = bundle

                    ft.commit()
                } else {
                    val msg = response.optString("message")
                    AnalyticsLogger.logEvent("api_splay_login", "error", SdkUtils.truncateTo100(msg)!!)

                    DialogUtils.showPositiveDialog(hostContext,
                        hostContext.resources.getString(R.string.title_login_err),
                        msg,
                        DialogClickListener())
                }
            } catch (e: Exception) {
                // An exception with no message is only printed, not sent to analytics.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsLogger.logEvent("api_splay_login",
                        "error",
                        SdkUtils.truncateTo100(e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }

    public override fun initViews() {
        usernameInput!!.setText(sdkManager!!.getUsername().toString())

        showTitle(getString(R.string.lbl_title_remove_user))
    }

    override fun initData() {}

    public override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }

            // Clicks within 1000 ms of the last accepted one are rejected with a toast, and
            // timeMillis moves only on accepted clicks: with an accepted tap at 5000, a tap at
            // 5600 is rejected and one at 6100 goes through.
            R.id.btn_next -> if (SystemClock.elapsedRealtime() - timeMillis < 1000L) {
                ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
                return
            } else {
                timeMillis = SystemClock.elapsedRealtime()

                showLoading("", true)

                // The loading shown just above must be dismissed here, since no request will
                // answer it.
                if (!SdkUtils.isNetworkConnected(activity)) {
                    dismissProgressDialog()
                    Toast.makeText(hostContext,
                        getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT).show()
                    return
                }

                // The username loses leading and trailing spaces and control characters; the
                // password is sent as typed.
                nwHelper.login(
                    requestTag,
                    usernameInput!!.text.toString().trim { it <= ' ' },
                    passwordInput!!.text.toString(),
                    createLoginListener("splay_account"),
                    createErrorListener("api_splay_login",
                        getString(R.string.maintain_error_message)))
            }
        }
    }

    /**
     * The inputs are assigned only here, so initViews, which writes into usernameInput, has to run
     * after this.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_remove_user, container, false)

        val btnNext = rootView!!.findViewById<Button>(R.id.btn_next)
        val btnClose = rootView!!.findViewById<ImageButton>(R.id.btn_close)
        usernameInput = rootView!!.findViewById(R.id.edt_username)
        passwordInput = rootView!!.findViewById(R.id.edt_password)

        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        return rootView
    }
}
