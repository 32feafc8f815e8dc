/*
 * Shows the signed-in account's id, username, mobile and email from sdkManager, and drives account
 * deletion. Tapping finish looks up the user by the session username. createUserInfoListener then
 * either calls deleteAccount with the session access token or hands the user to
 * RemoveUserStep2Fragment. createDeleteListener reports the delete outcome, and its success dialog
 * uses DeleteAccountConfirmListener to close the activity and log out. Return goes back one step;
 * close finishes the activity with RESULT_OK.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.valraren.splay.R
import org.json.JSONObject

/**
 * First step of removing an account: the account's info. Finish looks up the account by the session username and deletes it
 * only when no contact fields are linked; otherwise it opens RemoveUserStep2Fragment.
 */
class RemoveUserStep1Fragment : BaseFragment(), View.OnClickListener {

    var finishButton: Button? = null
    var returnButton: Button? = null
    var closeButton: ImageButton? = null

    /**
     * These four views are filled once in onCreateView from sdkManager.
     */
    var userIdText: TextView? = null

    var usernameText: TextView? = null

    var mobileText: TextView? = null

    var emailText: TextView? = null

    override fun initViews() {
        showTitle(getString(R.string.lbl_account_info))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(hostContext as Activity?, "guest_account_info")
    }

    /**
     * Routing after lookup. If userName is empty, nothing follows. If maskedMobile and maskedEmail
     * are both empty, the account is deleted. If either is set, RemoveUserStep2Fragment opens with
     * the user.
     */
    fun createUserInfoListener(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { rs ->
            logger!!.log(rs.toString())
            // Closed before any branch runs; the delete request below is sent without showing the
            // dialog again.
            dismissProgressDialog()

            try {
                val success = rs.optBoolean("status")
                val errorCode = rs.optInt("error_code")
                // Success needs status true and error_code 0, with a missing error_code read as 0;
                // the delete reply uses the same rule.
                if (success && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue("api_user_info", "success", "success", 0)
                    val user = UserInfoParser.parse(rs)!!
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.userName)) {
                            // The choice uses maskedMobile and maskedEmail from the server reply,
                            // not the sdkManager values shown on screen. An account with neither
                            // is deleted at once, with no further step.
                            if (TextUtils.isEmpty(user.maskedMobile) && TextUtils.isEmpty(user.maskedEmail)) {
                                if (SdkUtils.isNetworkConnected(activity)) {
                                    // Deletion is keyed by the session access token, not by the
                                    // looked-up user.
                                    nwHelper.deleteAccount(
                                        tag,
                                        sdkManager!!.accessToken,
                                        createDeleteListener(),
                                        createErrorListener(
                                            "api_user_info",
                                            hostContext.getString(R.string.maintain_error_message)
                                        )
                                    )
                                } else {
                                    dismissProgressDialog()
                                    Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                                        .show()
                                }
                            } else {
                                // The user goes to step two as a parcelable under
                                // com.valraren.gamesdk.user, and the back stack lets return come
                                // back here. The forgot_pw_local tag is the same one the
                                // password-recovery screen uses.
                                val fragment = RemoveUserStep2Fragment()
                                val transaction = requireFragmentManager().beginTransaction()
                                transaction.replace(R.id.container, fragment, "forgot_pw_local")
                                transaction.addToBackStack(null)

                                val bundle = Bundle()
                                bundle.putParcelable("com.valraren.gamesdk.user", user)
                                fragment.arguments = bundle

                                transaction.commit()
                            }
                        }
                    }
                } else {
                    // Reached when status is false or error_code is non-zero, e.g.
                    // {"status":false}.
                    AnalyticsLogger.trackEventWithValue("api_user_info", "error", "Không tồn tại user", 0)
                    Toast.makeText(hostContext, hostContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: Exception) {
                AnalyticsLogger.trackEventWithValue("api_user_info", "error", "error", 0)
                e.printStackTrace()
            }
        }
    }

    fun createDeleteListener(): Response.Listener<JSONObject> {
        // Handles the deleteAccount reply, which is only requested after createUserInfoListener
        // found no linked contact fields.
        return Response.Listener<JSONObject> { rs ->
            logger!!.log(rs.toString())
            dismissProgressDialog()
            try {
                val success = rs.optBoolean("status")
                val errorCode = rs.optInt("error_code")
                // On success, the server message is shown in a dialog whose confirm listener
                // finishes the activity and then calls logout(true).
                if (success && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue("api_delete_user", "success", "success", 0)
                    AnalyticsLogger.trackGenericEvent(hostContext, "vtc_complete_delete_account")

                    val context = hostContext
                    getString(R.string.notice)
                    DialogUtils.showRemoveUserDialog(
                        context,
                        rs.optString("message"),
                        DeleteAccountConfirmListener(this)
                    )
                } else {
                    val message = rs.optString("message")
                    // Analytics gets the message passed through SdkUtils.truncateTo100, while the
                    // toast shows the raw message.
                    AnalyticsLogger.trackEventWithValue("api_delete_user", "error", SdkUtils.truncateTo100(message)!!, 0)
                    Toast.makeText(hostContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Exceptions without a message are only printed, not sent to analytics.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsLogger.trackEventWithValue("api_delete_user", "error", SdkUtils.truncateTo100(e.message)!!, 0)
                }
                e.printStackTrace()
            }
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_finish) {
            // The lookup is sent without calling showLoading first; sdkManager.username!! throws
            // if the session has no username.
            if (SdkUtils.isNetworkConnected(activity)) {
                nwHelper.getUserInfoByName(
                    tag,
                    sdkManager!!.username!!,
                    createUserInfoListener(),
                    createErrorListener("api_user_info", hostContext.getString(R.string.maintain_error_message))
                )
            } else {
                dismissProgressDialog()
                Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } else if (id == R.id.btn_close) {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        } else if (id == R.id.btn_return) {
            // Return is handled as a system back press by the host activity.
            requireActivity().onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_remove_user_s1, container, false)
        userIdText = rootView.findViewById(R.id.tv_user_id)
        usernameText = rootView.findViewById(R.id.tv_username)
        mobileText = rootView.findViewById(R.id.tv_mobile)
        emailText = rootView.findViewById(R.id.tv_email)

        userIdText!!.text = sdkManager!!.userId
        usernameText!!.text = sdkManager!!.username
        // An empty or null mobile or email shows the field_not_set text instead.
        if (TextUtils.isEmpty(sdkManager!!.mobile)) {
            mobileText!!.text = getText(R.string.field_not_set)
        } else {
            mobileText!!.text = sdkManager!!.mobile
        }

        if (TextUtils.isEmpty(sdkManager!!.email)) {
            emailText!!.text = getText(R.string.field_not_set)
        } else {
            emailText!!.text = sdkManager!!.email
        }

        finishButton = rootView.findViewById(R.id.btn_finish)
        closeButton = rootView.findViewById(R.id.btn_close)
        returnButton = rootView.findViewById(R.id.btn_return)

        // All three buttons route to onClick, which tells them apart by view id.
        finishButton!!.setOnClickListener(this)
        closeButton!!.setOnClickListener(this)
        returnButton!!.setOnClickListener(this)

        return rootView
    }
}
